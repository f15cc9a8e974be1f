/*
 * Tests LorveriaUIActivity's Bluetooth session against LorveriaStandInDevice under Robolectric.
 * start() goes through the whole path: the phone is set up with Bluetooth on and location granted,
 * the scanner hears an advertisement, its row is tapped, and the intent that the scanner started
 * builds the device screen. Each test first sets fields on the device (answering, offeringService,
 * domain, libraryVersion), then drives the main looper with await, idle or idleFor, and checks the
 * device's received messages, the latest dialog, toasts and the layout.
 */
package com.lorveria.simbleeformobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorveria.utils.LorveriaCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.UUID;

/**
 * Each test builds a new device and activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LorveriaUIActivityTest {

    /** Opens the device screen as a user does: the scanner hears the device and its row is tapped. */
    static ActivityController<LorveriaUIActivity> start(LorveriaStandInDevice device) throws Exception {
        LorveriaScannerActivityTest.phone(true, true);
        ListActivity scanner = (ListActivity) LorveriaScannerActivityTest.launch().get();
        device.advertise();
        shadowOf(scanner.getListView()).performItemClick(0);
        // setup() runs the activity through create, start and resume. The controller is returned
        // so that a test can later pause, stop and destroy the activity.
        return Robolectric.buildActivity(LorveriaUIActivity.class, shadowOf(scanner).getNextStartedActivity()).setup();
    }

    static LorveriaUIActivity open(LorveriaStandInDevice device) throws Exception {
        return start(device).get();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null while no dialog has been shown, which lets await poll for a dialog to appear.
        // Otherwise it returns the text of the standard message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void deviceWithoutTheServiceIsRefused() throws Exception {
        LorveriaStandInDevice device = new LorveriaStandInDevice();
        // The device then offers only a battery service, so service discovery finds no Lorveria
        // service.
        device.offeringService = false;
        LorveriaUIActivity activity = open(device);
        LorveriaStandInDevice.await(() -> dialogMessage() != null);
        assertTrue(dialogMessage().contains("doesn't have the required LorveriaForMobile configuration"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, which is expected to finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionSubscribesAndSendsStart() throws Exception {
        LorveriaStandInDevice device = new LorveriaStandInDevice();
        // With no replies, the first message that the device receives is the app's own Start.
        device.answering = false;
        open(device);
        LorveriaStandInDevice.await(() -> !device.received.isEmpty());
        // 0x2902 is the standard Bluetooth client characteristic configuration descriptor. Writing
        // the notification value to it subscribes the app to the read characteristic.
        BluetoothGattDescriptor descriptor = device.gatt()
                .getService(UUID.fromString(LorveriaDevice.SIMBLEEUI_SERVICE))
                .getCharacteristic(UUID.fromString(LorveriaDevice.LORVERIA_READ_CHARACTERISTIC))
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
        // The first byte, 9, is the message's own length.
        assertArrayEquals(new byte[]{9, 1, 0x40, 0x01, 0x38, 0x02, 1, 1, 2}, device.received.get(0));
    }

    @Test
    public void unansweredStartIsRetriedThenTimesOut() throws Exception {
        LorveriaStandInDevice device = new LorveriaStandInDevice();
        device.answering = false;
        open(device);
        LorveriaStandInDevice.await(() -> device.received.size() == 1);
        // The first retry is expected after 500 ms. The loop below then advances 200, 300, …, 800
        // ms, 4 seconds in all, after which exactly 8 Starts and a timeout dialog are expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        LorveriaStandInDevice.await(() -> device.received.size() == 2);
        assertNull(dialogMessage());
        for (int retry = 2; retry <= 8; retry++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100 * retry));
        }
        LorveriaStandInDevice.await(() -> dialogMessage() != null);
        assertEquals(8, device.received(LorveriaMessage.START_V_0_EVENT).size());
        assertTrue(dialogMessage().contains("timed out"));
    }

    @Test
    public void leavingBeforeTheReplyStopsTheRetries() throws Exception {
        LorveriaStandInDevice device = new LorveriaStandInDevice();
        device.answering = false;
        ActivityController<LorveriaUIActivity> controller = start(device);
        LorveriaStandInDevice.await(() -> device.received.size() == 1);
        // The activity is destroyed before any reply. Eight seconds of idling is twice the
        // 4-second retry span, so no retry or timeout dialog may follow.
        controller.pause().stop().destroy();
        for (int second = 0; second < 8; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNull(dialogMessage());
    }

    @Test
    public void startReplySetsUpTheDomainAndShowsItsScreen() throws Exception {
        LorveriaStandInDevice device = new LorveriaStandInDevice();
        // With an empty domain, the app is expected to use "default" for the cache and for its
        // Screens directory.
        device.domain = "";
        LorveriaUIActivity activity = open(device);
        ViewGroup layout = activity.findViewById(R.id.layout);
        // The four children are the text, button, switch and slider from the device's screen().
        LorveriaStandInDevice.await(() -> layout.getChildCount() == 4);
        assertEquals("default", LorveriaCacheManager.getInstance().getDomain());
        assertTrue(new File(activity.getFilesDir(), "LorveriaUI/default/Screens").isDirectory());
        // The app asks for screen 0 once, and the device answers it with screen().
        assertEquals(1, device.received(LorveriaMessage.SHOW_SCREEN_EVENT).size());
    }

    @Test
    public void newerLibraryVersionIsRefused() throws Exception {
        LorveriaStandInDevice device = new LorveriaStandInDevice();
        // A nonzero value makes the start reply carry a set version bit followed by the 8-bit
        // version.
        device.libraryVersion = 2;
        LorveriaUIActivity activity = open(device);
        LorveriaStandInDevice.await(() -> dialogMessage() != null);
        assertTrue(dialogMessage().contains("There is a newer version of LorveriaForMobile"));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.layout)).getChildCount());
        // The refusal comes before any screen is requested, so the layout stays empty.
        assertTrue(device.received(LorveriaMessage.SHOW_SCREEN_EVENT).isEmpty());
    }

    @Test
    public void disconnectionIsToldAndClosesTheScreen() throws Exception {
        LorveriaStandInDevice device = new LorveriaStandInDevice();
        LorveriaUIActivity activity = open(device);
        LorveriaStandInDevice.await(() -> !device.received.isEmpty());
        // The disconnection goes through the Robolectric shadow of the GATT the app opened. The
        // toast uses the device's name.
        shadowOf(device.gatt()).notifyDisconnection(device.device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lorveria StandIn disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
