package com.lorveria.simbleeformobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.lorveria.simbleeformobile.LorveriaStandInDevice.Bits;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class LorveriaEventTest extends LorveriaScreenFixture {

    /** A CONTROL_EVENT as EventMessage writes it. */
    static class Event {
        int id, type, value, x, y, color;
        String text;

        /**
         * Reads a little-endian layout after a two-byte header: an id byte, a type byte, a 16-bit
         * value, a length byte, the text, then 16-bit x and y and a 32-bit colour. The length
         * counts one byte more than the characters, so zero means no text. For "typed" the length
         * is 6, the text fills bytes 7 to 11 and x starts at byte 13.
         */
        Event(byte[] message) {
            ByteBuffer bytes = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            bytes.position(2);
            id = bytes.get();
            type = bytes.get();
            value = bytes.getShort();
            // Masked so lengths from 128 to 255 stay positive; the 150-character field below sends
            // a length of 151.
            int length = bytes.get() & 0xFF;
            text = length == 0 ? null : new String(message, 7, length - 1, StandardCharsets.ISO_8859_1);
            bytes.position(7 + length);
            x = bytes.getShort();
            y = bytes.getShort();
            color = bytes.getInt();
        }

        @Override
        public String toString() {
            return id + "/" + type + "/" + value + "/" + x + "," + y + "/" + Integer.toHexString(color) + "/" + text;
        }
    }

    private List<byte[]> events() {
        return device.received(LorveriaMessage.CONTROL_EVENT);
    }

    /** Waits for the app's writer threads to deliver count events, and returns them. */
    private Event[] awaitEvents(int count) {
        // The count is checked exactly after the wait, so an extra event fails the test instead of
        // being ignored.
        LorveriaStandInDevice.await(() -> events().size() >= count);
        List<byte[]> messages = events();
        assertEquals(count, messages.size());
        Event[] parsed = new Event[count];
        for (int i = 0; i < count; i++) {
            parsed[i] = new Event(messages.get(i));
        }
        return parsed;
    }

    /**
     * Down time and event time both come from the uptime clock, and the event goes straight to the
     * view's dispatch, as a finger on that view would.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void touchesFollowTheEventMask() throws Exception {
        // Sets mask 1|2|4|8 on control 0; the expected strings show a press as type 1 value 1, a
        // move as type 4 and a release as type 2 value 0.
        send(new Bits().op(OpCode.SET_EVENTS).bits(0, 8).bits(1 | 2 | 4 | 8, 8));
        touch(child(0), MotionEvent.ACTION_DOWN, 30, 40);
        touch(child(0), MotionEvent.ACTION_MOVE, 31, 41);
        // This move follows the previous one at once and is expected to be dropped, while the move
        // after the 260 ms pause is reported, so moves closer together than that are thinned.
        touch(child(0), MotionEvent.ACTION_MOVE, 32, 42);
        Thread.sleep(260);
        touch(child(0), MotionEvent.ACTION_MOVE, 33, 43);
        touch(child(0), MotionEvent.ACTION_UP, 34, 44);
        touch(child(1), MotionEvent.ACTION_DOWN, 5, 5);
        touch(child(1), MotionEvent.ACTION_UP, 5, 5);
        Event[] events = awaitEvents(5);
        // Coordinates go back to virtual units: with scaleX 1.5, a touch at x 30 is reported as
        // 20.
        assertEquals("0/1/1/" + Math.round(30 / scaleX) + "," + Math.round(40 / scaleY) + "/0/null", events[0].toString());
        assertEquals("0/4/1/" + Math.round(31 / scaleX) + "," + Math.round(41 / scaleY) + "/0/null", events[1].toString());
        assertEquals("0/4/1/" + Math.round(33 / scaleX) + "," + Math.round(43 / scaleY) + "/0/null", events[2].toString());
        assertEquals("0/2/0/" + Math.round(34 / scaleX) + "," + Math.round(44 / scaleY) + "/0/null", events[3].toString());
        // Control 1 is expected to report only its press, at 0,0.
        assertEquals("1/1/1/0,0/0/null", events[4].toString());
    }

    @Test
    public void touchingAnImageSendsThePixelColor() {
        send(screen().op(OpCode.CREATE_IMAGE).bits(63, 6).pos(10).pos(10));
        touch(child(0), MotionEvent.ACTION_DOWN, 5, 5);
        Event event = awaitEvents(1)[0];
        assertEquals(1, event.type);
        // Besides the press type, the event carries the colour of the touched pixel of the image.
        assertEquals(0xFFFF8800, event.color);
    }

    @Test
    public void flippingASwitchSendsItsValue() {
        // Two clicks turn control 2 on and then off, giving values 1 and then 0.
        child(2).performClick();
        child(2).performClick();
        Event[] events = awaitEvents(2);
        assertEquals("2/0/1/0,0/0/null", events[0].toString());
        assertEquals("2/0/0/0,0/0/null", events[1].toString());
        assertFalse(((Switch) child(2)).isChecked());
    }

    @Test
    public void releasingASliderSendsItsMappedValue() {
        send(screen().op(OpCode.CREATE_SLIDER).pos(10).pos(20).pos(300).word(-50).word(50));
        // Runs pending layout so the slider has a width before the touch positions are computed
        // from it.
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar slider = child(0);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() * 3 / 4f, 5);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * 3 / 4f, 5);
        assertTrue(slider.getProgress() > 50);
        // The sent value is progress plus the minimum: for the range -50 to 50 the bar spans 0 to
        // 100, so progress 75 is sent as 25.
        assertEquals(slider.getProgress() - 50, awaitEvents(1)[0].value);
    }

    @Test
    public void segmentsAndSteppersSendTheirValues() {
        send(screen().op(OpCode.CREATE_SEGMENT).pos(0).pos(0).pos(300).bits(3, 8).string("A").string("B").string("C")
                .op(OpCode.CREATE_STEPPER).pos(0).pos(100).pos(200).word(0).word(2));
        ((ViewGroup) ((ViewGroup) child(0)).getChildAt(1)).getChildAt(0).performClick();
        // Each stepper button sits inside its own group, so minus and plus are the first child of
        // the stepper's first and second children.
        View minus = ((ViewGroup) ((ViewGroup) child(1)).getChildAt(0)).getChildAt(0);
        View plus = ((ViewGroup) ((ViewGroup) child(1)).getChildAt(1)).getChildAt(0);
        for (int i = 0; i < 3; i++) {
            plus.performClick();
        }
        for (int i = 0; i < 3; i++) {
            minus.performClick();
        }
        Event[] events = awaitEvents(5);
        // One event comes from the segment's second button. Plus then gives 1 and 2, and the third
        // plus at the maximum 2 sends nothing. Minus gives 1 and 0, and the third minus sends
        // nothing because minus is disabled at the minimum.
        int[] values = {1, 1, 2, 1, 0};
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 0 ? 0 : 1, events[i].id);
            assertEquals(values[i], events[i].value);
        }
        assertFalse(minus.isEnabled());
    }

    @Test
    public void doneSendsChangedTextFields() {
        send(screen().op(OpCode.CREATE_TEXTFIELD).pos(0).pos(0).pos(100).string("device")
                .op(OpCode.CREATE_TEXTFIELD_VALUE).pos(0).pos(100).pos(100).word(3));
        EditText text = child(0);
        EditText number = child(1);
        // Done before any edit sends nothing, which is why only four events arrive.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        text.setText("typed");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        number.setText("42");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        number.setText("many");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 150 characters, far more than one notification, checks that long text is sent whole.
        String longText = new String(new char[150]).replace('\0', 'w');
        text.setText(longText);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Event[] events = awaitEvents(4);
        assertEquals("0/0/0/0,0/0/typed", events[0].toString());
        assertEquals("1/0/42/0,0/0/null", events[1].toString());
        // A numeric field whose text is not a number sends -1 and no text.
        assertEquals("1/0/-1/0,0/0/null", events[2].toString());
        assertEquals("0/0/0/0,0/0/" + longText, events[3].toString());
    }

    @Test
    public void touchingTheBackgroundEndsEditing() {
        send(screen().op(OpCode.CREATE_TEXTFIELD).pos(0).pos(0).pos(100).string("edit me"));
        EditText field = child(0);
        assertTrue(field.requestFocus());
        // Robolectric's activity learns of its focused view from the test, not from the window.
        shadowOf(activity).setCurrentFocus(field);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(field, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A touch on the layout itself, not on a field, must move focus to the layout and hide the
        // keyboard; the idle runs what the touch posted.
        touch(layout, MotionEvent.ACTION_DOWN, 200, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(field.isFocused());
        assertTrue(layout.isFocused());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
