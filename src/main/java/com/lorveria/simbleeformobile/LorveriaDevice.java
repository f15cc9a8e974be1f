package com.lorveria.simbleeformobile;

import android.bluetooth.BluetoothDevice;

/**
 * Wraps one scanned BluetoothDevice together with its latest RSSI, advertisement text and active
 * flag. The wrapped device must be non-null, because equals() and hashCode() dereference it.
 */
public class LorveriaDevice {

    /**
     * Service UUID in the standard Bluetooth base UUID form. The scanner filters on it.
     */
    public static final String SIMBLEEUI_SERVICE = "0000FE85-0000-1000-8000-00805f9b34fb";
    /**
     * The read and write characteristics differ in only one hex digit.
     */
    public static final String LORVERIA_READ_CHARACTERISTIC = "2D30C082-F39F-4CE6-923F-3484EA480596";
    public static final String LORVERIA_WRITE_CHARACTERISTIC = "2D30C083-F39F-4CE6-923F-3484EA480596";

    private BluetoothDevice bluetoothDevice;
    private int rssi;
    private long lastRSSIUpdateTime;
    private boolean active;
    private String advertisementData;

    public LorveriaDevice(BluetoothDevice theDevice) {
        bluetoothDevice = theDevice;
        lastRSSIUpdateTime = 0;
        // A new device starts active and with an update time of zero.
        active = true;
    }

    public int getRSSI() {
        return rssi;
    }

    public void setRSSI(int theRSSI) {
        rssi = theRSSI;
        // Stamps the update in milliseconds, as the scanner's timer reads it.
        lastRSSIUpdateTime = System.currentTimeMillis();
    }

    public String getAdvertisementData() {
        return advertisementData;
    }

    public void setAdvertisementData(String advertisementData) {
        this.advertisementData = advertisementData;
    }

    public long getLastRSSIUpdateTime() {
        return lastRSSIUpdateTime;
    }

    public void setLastRSSIUpdateTime(long updateTime) {
        lastRSSIUpdateTime = updateTime;
    }

    public long getTimeSinceLastRSSIUpdate() {
        return System.currentTimeMillis() - lastRSSIUpdateTime;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isActive() { return active; }

    public void setActive(boolean active) { this.active = active; }

    /**
     * The same instance is always equal. Anything that is not a LorveriaDevice, including null, is
     * unequal. Otherwise two devices match when their hardware addresses match.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = true;
        if(this != o) {
            if(!(o instanceof LorveriaDevice)) {
                isEqual = false;
            } else {
                LorveriaDevice testObject = (LorveriaDevice) o;
                if(!testObject.bluetoothDevice.getAddress().equals(this.bluetoothDevice.getAddress()))
                    isEqual = false;
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = result * bluetoothDevice.hashCode();
        return result;
    }
}
