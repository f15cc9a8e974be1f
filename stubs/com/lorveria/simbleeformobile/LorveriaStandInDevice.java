package com.lorveria.simbleeformobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN for a Lorveria device, the Bluetooth LE peripheral that runs the user's sketch and
 * describes its screens; no such device can be had here. It plays the device through Robolectric's
 * Bluetooth shadows: it advertises the Lorveria service, offers the read and write characteristics
 * when the app connects, keeps every message that the app writes, answers Start and ShowScreen,
 * and sends frames to the app as notifications of at most 20 bytes.
 */
public class LorveriaStandInDevice {
    private static final UUID NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final String text;
    public int rssi;

    /** What the start reply says; tests may change them before the app starts. */
    public String domain = "standin";
    public long baseline = 1;
    public int sketchHash = 1234;
    public long sketchTimestamp = 1;
    public int libraryVersion = 0;
    /** When false, the device answers nothing. */
    public boolean answering = true;
    /** When false, the device offers only a battery service, not the Lorveria one. */
    public boolean offeringService = true;

    /** Every message that the app wrote, each with its length byte first. */
    public final List<byte[]> received = new ArrayList<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic readCharacteristic;

    public LorveriaStandInDevice(String name, String address, int rssi, String text) {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        this.rssi = rssi;
        this.text = text;
    }

    public LorveriaStandInDevice() {
        this("Lorveria StandIn", "00:11:22:33:44:55", -60, "standin sketch");
    }

    /** One advertisement: flags, the Lorveria service, and the text as company 0's data. */
    public void advertise() {
        byte[] service = new byte[]{3, 0x03, (byte) 0x85, (byte) 0xFE};
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        record.write(service, 0, service.length);
        record.write(data.length + 3);
        record.write(0xFF);
        record.write(new byte[]{0, 0}, 0, 2);
        record.write(data, 0, data.length);
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record.toByteArray()));
        ScanResult result = new ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos());
        // The shadow hands stored results to scans as they start; running scans hear it now.
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(LorveriaDevice.SIMBLEEUI_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(LorveriaDevice.LORVERIA_READ_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        readCharacteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(readCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(LorveriaDevice.LORVERIA_WRITE_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(offeringService ? service : new BluetoothGattService(
                UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));

        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                written(characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // The link comes up after connectGatt has returned, as on a phone.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Puts the app's writes back together into messages by their length byte. */
    private synchronized void written(byte[] value) {
        incoming.write(value, 0, value.length);
        byte[] bytes = incoming.toByteArray();
        while (bytes.length > 0 && (bytes[0] & 0xFF) <= bytes.length) {
            final byte[] message = Arrays.copyOf(bytes, bytes[0] & 0xFF);
            received.add(message);
            bytes = Arrays.copyOfRange(bytes, message.length, bytes.length);
            if (answering) {
                new Handler(Looper.getMainLooper()).post(() -> answer(message));
            }
        }
        incoming.reset();
        incoming.write(bytes, 0, bytes.length);
    }

    private void answer(byte[] message) {
        if (message[1] == LorveriaMessage.START_V_0_EVENT.eventCode) {
            send(startReply().bytes());
        } else if (message[1] == LorveriaMessage.SHOW_SCREEN_EVENT.eventCode && message[2] == 0) {
            send(screen().bytes());
        }
    }

    /** START with this device's domain, baseline, hash and timestamp, then SHOW_SCREEN of screen 0. */
    public Bits startReply() {
        Bits bits = new Bits().op(OpCode.START);
        if (libraryVersion == 0) {
            bits.bit(0);
        } else {
            bits.bit(1).bits(libraryVersion, 8);
        }
        return bits.string(domain).bits(baseline, 32).word(sketchHash).bits(sketchTimestamp, 32)
                .op(OpCode.SHOW_SCREEN).bits(0, 3);
    }

    /** A white portrait screen with a text, a button, a switch and a slider. */
    public Bits screen() {
        return new Bits().op(OpCode.BEGIN_SCREEN).color24(0xFFFFFF).bits(1, 2)
                .op(OpCode.CREATE_TEXT).pos(20).pos(40).string("Hello from the stand-in")
                .op(OpCode.CREATE_BUTTON).pos(20).pos(100).pos(200).string("Press")
                .op(OpCode.CREATE_SWITCH).pos(20).pos(170)
                .op(OpCode.CREATE_SLIDER).pos(20).pos(230).pos(280).word(0).word(100)
                .op(OpCode.END_SCREEN);
    }

    /** Sends bytes to the app as notifications of at most 20 bytes; call it on the main thread. */
    public void send(byte[] bytes) {
        for (int start = 0; start < bytes.length; start += 20) {
            notify(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 20)));
        }
    }

    /** One notification of the read characteristic, of any size. */
    public void notify(byte[] value) {
        readCharacteristic.setValue(value);
        app.onCharacteristicChanged(gatt, readCharacteristic);
    }

    /** The messages of one event code that the app sent, in order. */
    public List<byte[]> received(LorveriaMessage event) {
        List<byte[]> messages = new ArrayList<>();
        synchronized (this) {
            for (byte[] message : received) {
                if (message[1] == event.eventCode) {
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    /** Runs the main looper until the condition holds, while the app's writer threads work. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes bits the way BitPipe reads them, most significant first; each operation is led by a
     * start bit of 1, and strings take BitPipe's 8-bit layout with an 8-bit length.
     */
    public static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        public Bits bit(int bit) {
            current = (current << 1) | (bit & 1);
            if (++count == 8) {
                out.write(current);
                current = 0;
                count = 0;
            }
            return this;
        }

        public Bits bits(long value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                bit((int) (value >> i));
            }
            return this;
        }

        public Bits op(OpCode opCode) {
            return bit(1).bits(opCode.getCode(), 8);
        }

        public Bits word(int value) {
            return bits(value, 16);
        }

        /** A position or size as a word rather than a cache index. */
        public Bits pos(int value) {
            return bit(0).word(value);
        }

        public Bits color24(int rgb) {
            return bits(1, 2).bits(rgb, 24);
        }

        public Bits color32(long value) {
            return bits(0, 2).bits(value, 32);
        }

        public Bits colorHit(int index) {
            return bits(2, 2).bits(index, 4);
        }

        /** A position or size from the cache: X and Y take 4 bits of index, width and height 3. */
        public Bits hit(int index, int width) {
            return bit(1).bits(index, width);
        }

        public Bits string(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            bits(7, 3).bits(bytes.length, 8);
            for (byte b : bytes) {
                bits(b, 8);
            }
            return this;
        }

        /** The operations as one message: its length byte, then the bits padded with zeros. */
        public byte[] bytes() {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            byte[] body = out.toByteArray();
            message.write(body.length + 1 + (count > 0 ? 1 : 0));
            message.write(body, 0, body.length);
            if (count > 0) {
                message.write(current << (8 - count));
            }
            return message.toByteArray();
        }
    }
}
