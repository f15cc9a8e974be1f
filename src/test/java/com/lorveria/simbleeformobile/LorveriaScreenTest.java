package com.lorveria.simbleeformobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.lorveria.simbleeformobile.LorveriaStandInDevice.Bits;
import com.lorveria.utils.LorveriaCacheManager;
import com.lorveria.utils.LorveriaGradient;
import com.lorveria.utils.LorveriaRect;
import com.lorveria.utils.LorveriaRepeatedImage;
import com.lorveria.utils.LorveriaSegmentedView;
import com.lorveria.utils.LorveriaSliderViewTag;
import com.lorveria.utils.LorveriaStepperView;
import com.lorveria.utils.LorveriaTextView;
import com.lorveria.utils.LorveriaViewTag;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class LorveriaScreenTest extends LorveriaScreenFixture {

    private static Object field(View view, String name) {
        // Reads a field by its declared name through reflection, so renaming that field in the
        // view breaks these tests.
        return ReflectionHelpers.getField(view, name);
    }

    private int width(int index) {
        return child(index).getLayoutParams().width;
    }

    private int height(int index) {
        return child(index).getLayoutParams().height;
    }

    private static int background(View view) {
        // Expects a plain ColorDrawable background; any other drawable fails with a
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void framesAreReassembledAndBadOnesDropped() {
        byte[] longText = screen().op(OpCode.CREATE_TEXT).pos(10).pos(20).string("One text over two notifications").bytes();
        // More than one 20-byte notification, so the app must join the frames before parsing the
        // message.
        assertTrue(longText.length > 20);
        device.send(longText);
        assertEquals(1, layout.getChildCount());
        assertEquals("One text over two notifications", field(child(0), "text"));

        // A malformed three-byte notification, and below it a 1001-byte one, must be dropped, and
        // the text sent after each must still appear.
        device.notify(new byte[]{0, 1, 2});
        send(new Bits().op(OpCode.CREATE_TEXT).pos(10).pos(60).string("after zero"));
        device.notify(new byte[1001]);
        send(new Bits().op(OpCode.CREATE_TEXT).pos(10).pos(90).string("after oversize"));
        // The first send began a new screen, so its text is child 0, and the two later texts bring
        // the count to three.
        assertEquals(3, layout.getChildCount());
        assertEquals("after oversize", field(child(2), "text"));
    }

    @Test
    public void beginScreenSetsTheScreenAndValuesComeFromCaches() {
        // The top byte of the colour is read as 255 minus alpha, so 0x00 gives 0xFF102030 on
        // screen; two bits of 2 request landscape.
        send(new Bits().op(OpCode.BEGIN_SCREEN).color32(0x00102030L).bits(2, 2));
        assertEquals(0, layout.getChildCount());
        assertEquals(0xFF102030, background(layout));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Each hit reads cache slot 0, so the gradient takes the x, y, width, height and first
        // colour just given to the rect, and only its end colour is new.
        send(screen().op(OpCode.CREATE_RECT).pos(100).pos(30).pos(60).pos(40).color24(0x00FF00)
                .op(OpCode.CREATE_RECT_COLOR2).hit(0, 4).hit(0, 4).hit(0, 3).hit(0, 3).colorHit(0).color24(0x0000FF));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Color.WHITE, background(layout));
        for (int i = 0; i < 2; i++) {
            assertPlaced(i, 100, 30);
            assertEquals(Math.round(60 * scaleX), width(i));
            assertEquals(Math.round(40 * scaleY), height(i));
            assertEquals(Math.round(60 * scaleX), ((LorveriaRect) child(i)).getRectWidth());
            assertEquals(Color.GREEN, ((LorveriaRect) child(i)).getRectColor());
        }
        assertTrue(child(1) instanceof LorveriaGradient);
        assertEquals(Color.BLUE, ((LorveriaGradient) child(1)).getEndColor());

        // Slot 8 of the caches that a new screen resets holds the screen's width for X, its height for Y.
        device.answering = false;
        send(new Bits().op(OpCode.SHOW_SCREEN).bits(1, 3));
        send(screen().op(OpCode.CREATE_TEXT).hit(8, 4).hit(8, 4).string("corner"));
        // The text's margins must equal the full scaled screen size, which puts it at the
        // bottom-right corner.
        assertPlaced(0, Math.round(320 * scaleX), Math.round(568 * scaleY));
    }

    @Test
    public void textsAndValueLabels() {
        send(screen().op(OpCode.CREATE_TEXT).pos(10).pos(20).string("plain")
                .op(OpCode.CREATE_TEXT_COLOR).pos(10).pos(50).string("red").color24(0xFF0000)
                .op(OpCode.CREATE_TEXT_COLOR_SIZE).pos(10).pos(80).string("big").color24(0x0000FF).bits(30, 8)
                .op(OpCode.CREATE_TEXT_VALUE).pos(150).pos(20).word(-5)
                .op(OpCode.CREATE_TEXT_VALUE_COLOR).pos(150).pos(50).word(12).color24(0xFF0000)
                .op(OpCode.CREATE_TEXT_VALUE_COLOR_SIZE).pos(150).pos(80).word(300).color24(0x0000FF).bits(30, 8));
        String[] texts = {"plain", "red", "big", "-5", "12", "300"};
        int[] colors = {Color.BLACK, Color.RED, Color.BLUE};
        for (int i = 0; i < 6; i++) {
            // Rows are 30 units apart; the first three children are texts and the last three are
            // value labels.
            assertPlaced(i, i < 3 ? 10 : 150, 20 + 30 * (i % 3));
            assertTrue(child(i) instanceof LorveriaTextView);
            assertEquals(texts[i], field(child(i), "text"));
            // Black is the default colour, used by the plain text and by its value counterpart.
            assertEquals(colors[i % 3], (int) field(child(i), "textColor"));
            // The size defaults to 16, or 30 where it is given, in virtual units scaled by scaleY
            // and by 1.08; with scaleY 1.5, a size-16 text has height 25.92.
            float size = (i % 3 == 2 ? 30 : 16) * scaleY * 1.08f;
            assertEquals(size, (float) field(child(i), "textHeight"), 0.01);
        }
    }

    @Test
    public void buttons() {
        send(screen().op(OpCode.CREATE_BUTTON).pos(10).pos(20).pos(100).string("One")
                .op(OpCode.CREATE_BUTTON_COLOR).pos(10).pos(70).pos(120).string("Two").color24(0xFF0000)
                .op(OpCode.CREATE_BUTTON_COLOR_TYPE).pos(10).pos(120).pos(140).string("Solid").color24(0x00FF00).bit(1)
                .op(OpCode.CREATE_BUTTON_COLOR_TYPE).pos(10).pos(170).pos(160).string("Border").color24(0x00FF00).bit(0));
        String[] texts = {"One", "Two", "Solid", "Border"};
        // Buttons without a colour get blue text.
        int[] colors = {Color.BLUE, Color.RED, Color.GREEN, Color.GREEN};
        for (int i = 0; i < 4; i++) {
            assertPlaced(i, 10, 20 + 50 * i);
            Button button = child(i);
            assertEquals(texts[i], button.getText().toString());
            assertEquals(colors[i], button.getCurrentTextColor());
            assertEquals(Math.round((100 + 20 * i) * scaleX), width(i));
            // Every variant is 38 virtual units high, since none of the operations carries a
            // height.
            assertEquals(Math.round(38 * scaleY), height(i));
            // A type bit of 1 gives a solid ColorDrawable, while 0 and the untyped buttons give a
            // GradientDrawable.
            assertEquals(i == 2, button.getBackground() instanceof ColorDrawable);
            assertEquals(i != 2, button.getBackground() instanceof GradientDrawable);
        }
    }

    @Test
    public void switches() {
        send(screen().op(OpCode.CREATE_SWITCH).pos(10).pos(20)
                .op(OpCode.CREATE_SWITCH_COLOR).pos(10).pos(70).color24(0xFF0000));
        assertPlaced(0, 10, 20);
        assertPlaced(1, 10, 70);
        assertTrue(child(0) instanceof Switch);
        // A switch's colour is applied as its background.
        assertEquals(Color.RED, background(child(1)));
    }

    @Test
    public void segments() {
        send(screen().op(OpCode.CREATE_SEGMENT).pos(10).pos(20).pos(300).bits(3, 8).string("A").string("B").string("C")
                .op(OpCode.CREATE_SEGMENT_COLOR).pos(10).pos(70).pos(200).bits(2, 8).string("On").string("Off").color24(0xFF0000));
        assertPlaced(0, 10, 20);
        assertPlaced(1, 10, 70);
        LorveriaSegmentedView first = child(0);
        LorveriaSegmentedView second = child(1);
        assertEquals(3, first.getChildCount());
        // Each segment button sits in its own group, so a label is the first child of that group.
        assertEquals("C", ((Button) ((ViewGroup) first.getChildAt(2)).getChildAt(0)).getText().toString());
        assertEquals("Off", ((Button) ((ViewGroup) second.getChildAt(1)).getChildAt(0)).getText().toString());
        // The colour becomes the background of the segment's groups; the first is checked.
        assertEquals(Color.RED, background(second.getChildAt(0)));
        assertEquals(Math.round(200 * scaleX), width(1));
    }

    @Test
    public void sliders() {
        send(screen().op(OpCode.CREATE_SLIDER).pos(10).pos(20).pos(300).word(-50).word(50)
                .op(OpCode.CREATE_SLIDER_COLOR).pos(10).pos(70).pos(200).word(10).word(20).color24(0xFF0000));
        int[][] ranges = {{-50, 50}, {10, 20}};
        for (int i = 0; i < 2; i++) {
            assertPlaced(i, 10, 20 + 50 * i);
            SeekBar slider = child(i);
            LorveriaSliderViewTag tag = (LorveriaSliderViewTag) slider.getTag(R.id.LORVERIA_VIEW_TAG);
            assertEquals(ranges[i][0], tag.getMinimum());
            assertEquals(ranges[i][1], tag.getMaximum());
            // The SeekBar runs from 0 to maximum minus minimum, which is 100 for -50 to 50 and 10
            // for 10 to 20; the tag keeps the real bounds for mapping.
            assertEquals(ranges[i][1] - ranges[i][0], slider.getMax());
        }
    }

    @Test
    public void steppers() {
        send(screen().op(OpCode.CREATE_STEPPER).pos(10).pos(20).pos(200).word(0).word(10)
                .op(OpCode.CREATE_STEPPER_COLOR).pos(10).pos(90).pos(200).word(-5).word(5).color24(0xFF0000));
        assertPlaced(0, 10, 20);
        assertPlaced(1, 10, 90);
        LorveriaStepperView first = child(0);
        LorveriaStepperView second = child(1);
        assertEquals(10, first.getMaximum());
        assertEquals(-5, second.getMinimum());
        assertEquals(5, second.getMaximum());
        // The default stepper colour is blue, set on the stepper's first child.
        assertEquals(Color.BLUE, background(first.getChildAt(0)));
        assertEquals(Color.RED, background(second.getChildAt(0)));
    }

    @Test
    public void textFields() {
        send(screen().op(OpCode.CREATE_TEXTFIELD).pos(10).pos(0).pos(100).string("t0")
                .op(OpCode.CREATE_TEXTFIELD_PLACEHOLDER).pos(10).pos(40).pos(100).string("t1").string("p1")
                .op(OpCode.CREATE_TEXTFIELD_PLACEHOLDER_COLOR).pos(10).pos(80).pos(100).string("t2").string("p2").color24(0xFF0000)
                .op(OpCode.CREATE_TEXTFIELD_PLACEHOLDER_COLOR_BACKGROUND).pos(10).pos(120).pos(100).string("t3").string("p3")
                .color24(0xFF0000).color24(0x00FF00)
                .op(OpCode.CREATE_TEXTFIELD_VALUE).pos(10).pos(160).pos(100).word(4)
                .op(OpCode.CREATE_TEXTFIELD_VALUE_PLACEHOLDER).pos(10).pos(200).pos(100).word(5).string("p5")
                .op(OpCode.CREATE_TEXTFIELD_VALUE_PLACEHOLDER_COLOR).pos(10).pos(240).pos(100).word(6).string("p6").color24(0xFF0000)
                .op(OpCode.CREATE_TEXTFIELD_VALUE_PLACEHOLDER_COLOR_BACKGROUND).pos(10).pos(280).pos(100).word(7).string("p7")
                .color24(0xFF0000).color24(0x00FF00));
        // Four text variants are followed by four numeric ones in the same order, so i % 4 picks
        // the options: 0 plain, 1 placeholder, 2 adds a colour, 3 adds a background.
        for (int i = 0; i < 8; i++) {
            assertPlaced(i, 10, 40 * i);
            EditText field = child(i);
            boolean numeric = i >= 4;
            // Numeric fields show their value, which here is chosen equal to the index.
            assertEquals(numeric ? String.valueOf(i) : "t" + i, field.getText().toString());
            // LORVERIA_NUMERIC_TAG holds a Boolean, compared by equals with the autoboxed flag.
            assertEquals(numeric, field.getTag(R.id.LORVERIA_NUMERIC_TAG));
            assertEquals(numeric, (field.getInputType() & InputType.TYPE_CLASS_NUMBER) != 0);
            assertEquals(i % 4 == 0 ? null : "p" + i, field.getHint() == null ? null : field.getHint().toString());
            if (i % 4 >= 2) {
                assertEquals(Color.RED, field.getCurrentTextColor());
            }
            assertEquals(i % 4 == 3, field.getBackground() instanceof ColorDrawable);
            assertEquals(Math.round(100 * scaleX), width(i));
        }
        // Only the background variants hold a ColorDrawable; the green of the last one is checked.
        assertEquals(Color.GREEN, background(child(7)));
    }

    /** A PNG's bytes, then a message that follows them in the same stream. */
    private byte[] imageThen(byte[] png, Bits next) {
        // Joining the two means the image's last bytes and the next message share a notification
        // whenever the image length is not a multiple of 20.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(png, 0, png.length);
        byte[] message = next.bytes();
        out.write(message, 0, message.length);
        return out.toByteArray();
    }

    private static int pixel(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(0, 0);
    }

    @Test
    public void imagesAreShippedReceivedCachedAndPurged() throws Exception {
        byte[] png = png(8, 4, 0x00FF00);
        // Slot 63 needs no shipping: the test expects it drawn at once with an orange pixel, while
        // slot 1 stays empty until its bytes arrive. CREATE_IMAGE_SOURCE announces slot 1 and its
        // byte count, so the bytes that follow are read as image data.
        send(screen().op(OpCode.CREATE_IMAGE).bits(63, 6).pos(10).pos(10)
                .op(OpCode.CREATE_IMAGE).bits(1, 6).pos(100).pos(10)
                .op(OpCode.CREATE_IMAGE_REPEAT).bits(1, 6).pos(10).pos(200).word(3).word(2)
                .op(OpCode.CREATE_IMAGE_SOURCE).bits(1, 6).bits(1, 3).word(png.length));
        assertEquals(Color.rgb(255, 136, 0), pixel(child(0)));
        assertNull(((ImageView) child(1)).getDrawable());

        // Once png.length bytes have been taken, the text after the image must be parsed as a
        // message.
        device.send(imageThen(png, new Bits().op(OpCode.CREATE_TEXT).pos(10).pos(300).string("after the image")));
        assertTrue(LorveriaCacheManager.getInstance().isImageCached(1));
        assertEquals(Color.GREEN, pixel(child(1)));
        // The bitmap is scaled, so an 8-pixel-wide image is drawn 8 * scaleX wide.
        assertEquals(Math.round(8 * scaleX), ((BitmapDrawable) ((ImageView) child(1)).getDrawable()).getBitmap().getWidth());
        LorveriaRepeatedImage grid = child(2);
        // word(3).word(2) gives two rows of three; the last image of the second row shows the
        // shipped picture.
        assertEquals(2, grid.getChildCount());
        assertEquals(Color.GREEN, pixel((ImageView) ((ViewGroup) grid.getChildAt(1)).getChildAt(2)));
        // The image source adds an invisible view of its own at index 3, so the text becomes child
        // 4.
        assertEquals(View.INVISIBLE, child(3).getVisibility());
        assertEquals("after the image", field(child(4), "text"));

        // Slot 1 is already cached, so announcing it again takes no bytes, and the next message is
        // read as a message; the source view is child 5 and the text child 6.
        send(new Bits().op(OpCode.CREATE_IMAGE_SOURCE).bits(1, 6).bits(1, 3).word(png.length));
        send(new Bits().op(OpCode.CREATE_TEXT).pos(10).pos(400).string("not image bytes"));
        assertEquals("not image bytes", field(child(6), "text"));

        File cached = LorveriaCacheManager.getInstance().getCachedImageFile(1);
        assertTrue(cached.exists());
        device.baseline = 2;
        LorveriaUIActivityTest.open(device);
        LorveriaStandInDevice.await(() -> device.received(LorveriaMessage.SHOW_SCREEN_EVENT).size() == 2);
        assertFalse(LorveriaCacheManager.getInstance().isImageCached(1));
        assertFalse(cached.exists());
    }

    @Test
    public void imagesThatCannotBeDecodedStillTakeTheirPlace() {
        byte[] notAnImage = {1, 2, 3, 4};
        // Four bytes that are not an image still complete the announced length, so later messages
        // parse normally.
        send(screen().op(OpCode.CREATE_IMAGE_SOURCE).bits(2, 6).bits(1, 3).word(notAnImage.length));
        device.send(notAnImage);
        send(new Bits().op(OpCode.CREATE_IMAGE).bits(2, 6).pos(10).pos(10)
                .op(OpCode.CREATE_IMAGE_REPEAT).bits(2, 6).pos(10).pos(100).word(2).word(2)
                .op(OpCode.CREATE_TEXT).pos(10).pos(300).string("third"));
        // The source view, the empty image, the repeated grid and the text all keep their places.
        assertEquals(4, layout.getChildCount());
        assertNull(((ImageView) child(1)).getDrawable());
        assertTrue(child(2) instanceof LorveriaRepeatedImage);
        assertEquals("third", field(child(3), "text"));
    }

    @Test
    public void screenPlaysBackFromTheCache() throws Exception {
        byte[] png = png(2, 2, 0x0000FF);
        send(new Bits().op(OpCode.CREATE_IMAGE_SOURCE).bits(2, 6).bits(1, 3).word(png.length));
        device.send(png);
        assertTrue(LorveriaCacheManager.getInstance().isScreenCached(0));

        // Reopening plays screen 0 back from the cache, and its four views return with the switch
        // at index 2.
        LorveriaUIActivity again = LorveriaUIActivityTest.open(device);
        ViewGroup playedBack = again.findViewById(R.id.layout);
        LorveriaStandInDevice.await(() -> device.received(LorveriaMessage.SHOW_SCREEN_EVENT).size() == 2);
        assertEquals(4, playedBack.getChildCount());
        assertTrue(playedBack.getChildAt(2) instanceof Switch);
        List<byte[]> showScreens = device.received(LorveriaMessage.SHOW_SCREEN_EVENT);
        assertEquals(0, showScreens.get(0)[2]);
        // The first open's SHOW_SCREEN_EVENT has 0 in its third byte, and the second open's event
        // must match these bytes exactly.
        assertArrayEquals(new byte[]{8, 2, 1, 0, 4, 0, 0, 0}, showScreens.get(1));
    }

    @Test
    public void frameSharingANotificationWithTheImageEndIsRecorded() throws Exception {
        device.answering = false;
        byte[] png = png(6, 6, 0x00FF00);
        // The PNG must not fill whole 20-byte notifications, so that its last notification also
        // carries the start of the next message.
        assertTrue(png.length % 20 != 0);
        send(new Bits().op(OpCode.SHOW_SCREEN).bits(1, 3));
        send(screen().op(OpCode.CREATE_IMAGE_SOURCE).bits(4, 6).bits(1, 3).word(png.length));
        device.send(imageThen(png, new Bits().op(OpCode.CREATE_IMAGE).bits(4, 6).pos(40).pos(80)
                .op(OpCode.CREATE_TEXT).pos(40).pos(200).string("Tank")));
        // END_SCREEN closes screen 1 with its three views: the source, the image and the text.
        send(new Bits().op(OpCode.END_SCREEN));
        assertEquals(3, layout.getChildCount());

        // Showing screen 1 again replays it from the cache: its SHOW_SCREEN_EVENT carries 1 in the
        // third byte, and the image and text come back intact.
        send(new Bits().op(OpCode.SHOW_SCREEN).bits(1, 3));
        LorveriaStandInDevice.await(() -> device.received(LorveriaMessage.SHOW_SCREEN_EVENT).size() == 3);
        assertEquals(1, device.received(LorveriaMessage.SHOW_SCREEN_EVENT).get(2)[2]);
        assertEquals(3, layout.getChildCount());
        assertEquals(Color.GREEN, pixel(child(1)));
        assertEquals("Tank", field(child(2), "text"));
    }

    @Test
    public void visibilityEnabledAndEvents() {
        send(new Bits().op(OpCode.SET_VISIBLE).bits(0, 8).bit(0).op(OpCode.SET_ENABLED).bits(1, 8).bit(0)
                .op(OpCode.SET_EVENTS).bits(2, 8).bits(7, 8));
        assertEquals(View.INVISIBLE, child(0).getVisibility());
        assertFalse(child(1).isEnabled());
        assertEquals(7, ((LorveriaViewTag) child(2).getTag(R.id.LORVERIA_VIEW_TAG)).getEventMask());
        send(new Bits().op(OpCode.SET_VISIBLE).bits(0, 8).bit(1).op(OpCode.SET_ENABLED).bits(1, 8).bit(1));
        assertEquals(View.VISIBLE, child(0).getVisibility());
        assertTrue(child(1).isEnabled());
    }

    @Test
    public void updateValueReachesEachControl() {
        send(screen().op(OpCode.CREATE_SWITCH).pos(0).pos(0)
                .op(OpCode.CREATE_SLIDER).pos(0).pos(50).pos(200).word(-50).word(50)
                .op(OpCode.CREATE_TEXTFIELD_VALUE).pos(0).pos(100).pos(100).word(1)
                .op(OpCode.CREATE_SEGMENT).pos(0).pos(150).pos(200).bits(3, 8).string("A").string("B").string("C")
                .op(OpCode.CREATE_STEPPER).pos(0).pos(200).pos(200).word(0).word(10)
                .op(OpCode.CREATE_TEXT_VALUE).pos(0).pos(250).word(0));
        ((EditText) child(2)).setTag(R.id.LORVERIA_TEXTCHANGED_TAG, true);
        // The changed flag was set by hand just before, so the update can be seen clearing it.
        send(new Bits().op(OpCode.UPDATE_VALUE).bits(0, 8).word(1).op(OpCode.UPDATE_VALUE).bits(1, 8).word(25)
                .op(OpCode.UPDATE_VALUE).bits(2, 8).word(42).op(OpCode.UPDATE_VALUE).bits(3, 8).word(2)
                .op(OpCode.UPDATE_VALUE).bits(4, 8).word(15).op(OpCode.UPDATE_VALUE).bits(5, 8).word(1234));
        assertTrue(((Switch) child(0)).isChecked());
        // A slider value is stored as value minus minimum: 25 with minimum -50 gives progress 75.
        assertEquals(75, ((SeekBar) child(1)).getProgress());
        assertEquals("42", ((EditText) child(2)).getText().toString());
        assertEquals(false, child(2).getTag(R.id.LORVERIA_TEXTCHANGED_TAG));
        assertEquals(2, ((LorveriaSegmentedView) child(3)).getValue());
        // 15 is clamped to the stepper's maximum of 10.
        assertEquals(10, ((LorveriaStepperView) child(4)).getValue());
        assertEquals("1234", field(child(5), "text"));
        // A value label is resized to the preferred width of its new text.
        assertEquals(((LorveriaTextView) child(5)).getPreferredSize().width(), width(5));
    }

    @Test
    public void updateTextReachesEachControl() {
        send(screen().op(OpCode.CREATE_TEXT).pos(0).pos(0).string("label")
                .op(OpCode.CREATE_BUTTON).pos(0).pos(50).pos(100).string("button")
                .op(OpCode.CREATE_SWITCH).pos(0).pos(100)
                .op(OpCode.CREATE_TEXTFIELD).pos(0).pos(150).pos(100).string("field")
                .op(OpCode.CREATE_TEXTFIELD_VALUE).pos(0).pos(200).pos(100).word(3));
        ((EditText) child(3)).setText("typed");
        // Typing sets the changed flag, and the update from the device below clears it.
        assertEquals(true, child(3).getTag(R.id.LORVERIA_TEXTCHANGED_TAG));
        Bits updates = new Bits();
        for (int i = 0; i < 5; i++) {
            updates.op(OpCode.UPDATE_TEXT).bits(i, 8).string("new " + i);
        }
        send(updates);
        assertEquals("new 0", field(child(0), "text"));
        assertEquals("new 1", ((Button) child(1)).getText().toString());
        assertEquals("new 2", ((Switch) child(2)).getText().toString());
        assertEquals("new 3", ((EditText) child(3)).getText().toString());
        assertEquals(false, child(3).getTag(R.id.LORVERIA_TEXTCHANGED_TAG));
        // UPDATE_TEXT leaves a numeric field's value as it was.
        assertEquals("3", ((EditText) child(4)).getText().toString());
    }

    @Test
    public void geometryUpdates() {
        send(screen().op(OpCode.CREATE_RECT).pos(0).pos(0).pos(10).pos(10).color24(0)
                .op(OpCode.CREATE_RECT_COLOR2).pos(0).pos(0).pos(10).pos(10).color24(0).color24(0)
                .op(OpCode.CREATE_TEXT).pos(0).pos(0).string("moved"));
        send(new Bits().op(OpCode.UPDATE_X).bits(0, 8).pos(20).op(OpCode.UPDATE_Y).bits(0, 8).pos(30)
                .op(OpCode.UPDATE_WIDTH).bits(0, 8).pos(40).op(OpCode.UPDATE_HEIGHT).bits(0, 8).pos(50)
                .op(OpCode.UPDATE_RECT).bits(1, 8).pos(60).pos(70).pos(80).pos(90)
                .op(OpCode.UPDATE_ORIGIN).bits(2, 8).pos(100).pos(110));
        assertPlaced(0, 20, 30);
        assertEquals(Math.round(40 * scaleX), width(0));
        // On a rect, UPDATE_HEIGHT changes the drawn rect's height.
        assertEquals(Math.round(50 * scaleY), ((LorveriaRect) child(0)).getRectHeight());
        assertPlaced(1, 60, 70);
        assertEquals(Math.round(80 * scaleX), ((LorveriaRect) child(1)).getRectWidth());
        assertEquals(Math.round(90 * scaleY), height(1));
        // UPDATE_ORIGIN moves the text view like any other control.
        assertPlaced(2, 100, 110);
        send(new Bits().op(OpCode.UPDATE_SIZE).bits(0, 8).pos(120).pos(130));
        assertEquals(Math.round(120 * scaleX), ((LorveriaRect) child(0)).getRectWidth());
        assertEquals(Math.round(130 * scaleY), height(0));
        send(new Bits().op(OpCode.UPDATE_RECT).bits(0, 8).pos(5).pos(6).pos(7).pos(8)
                .op(OpCode.UPDATE_RECT).bits(2, 8).pos(9).pos(10).pos(11).pos(12));
        assertPlaced(0, 5, 6);
        assertEquals(Math.round(7 * scaleX), ((LorveriaRect) child(0)).getRectWidth());
        assertEquals(Math.round(8 * scaleY), ((LorveriaRect) child(0)).getRectHeight());
        // For the text, only the position from UPDATE_RECT is checked.
        assertPlaced(2, 9, 10);
    }

    @Test
    public void colorUpdates() {
        send(screen().op(OpCode.CREATE_BUTTON).pos(0).pos(0).pos(100).string("b")
                .op(OpCode.CREATE_TEXT).pos(0).pos(50).string("t")
                .op(OpCode.CREATE_TEXTFIELD).pos(0).pos(100).pos(100).string("f")
                .op(OpCode.CREATE_RECT).pos(0).pos(150).pos(10).pos(10).color24(0)
                .op(OpCode.CREATE_RECT_COLOR2).pos(0).pos(200).pos(10).pos(10).color24(0).color24(0)
                .op(OpCode.CREATE_SEGMENT).pos(0).pos(250).pos(100).bits(1, 8).string("s"));
        Bits updates = new Bits();
        for (int i = 0; i < 6; i++) {
            updates.op(OpCode.UPDATE_COLOR).bits(i, 8).color24(0xFF0000);
        }
        send(updates.op(OpCode.UPDATE_COLOR2).bits(4, 8).color24(0x00FF00));
        assertEquals(Color.RED, ((Button) child(0)).getCurrentTextColor());
        // Recolouring a button keeps its GradientDrawable background.
        assertTrue(child(0).getBackground() instanceof GradientDrawable);
        assertEquals(Color.RED, (int) field(child(1), "textColor"));
        assertEquals(Color.RED, ((EditText) child(2)).getCurrentTextColor());
        assertEquals(Color.RED, ((LorveriaRect) child(3)).getRectColor());
        assertEquals(Color.RED, ((LorveriaGradient) child(4)).getRectColor());
        assertEquals(Color.GREEN, ((LorveriaGradient) child(4)).getEndColor());
        // For a segment, the colour goes to the backgrounds of its groups.
        assertEquals(Color.RED, background(((ViewGroup) child(5)).getChildAt(0)));
    }

    /** The centre of a view drawn alone on a clear bitmap is the colour painted once. */
    private static void assertDrawnOnce(int color, View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        Bitmap once = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        new Canvas(once).drawColor(color);
        // A translucent colour painted twice comes out denser than one drawn once on a blank
        // pixel, so comparing against that pixel catches the double paint.
        assertEquals(Integer.toHexString(once.getPixel(0, 0)),
                Integer.toHexString(drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2)));
    }

    @Test
    public void rectsPaintTheirColourOnce() {
        send(screen().op(OpCode.CREATE_RECT).pos(0).pos(0).pos(50).pos(50).color32(0x40336699L)
                .op(OpCode.CREATE_RECT).pos(0).pos(100).pos(50).pos(50).color24(0x795548));
        send(new Bits().op(OpCode.UPDATE_COLOR).bits(1, 8).color32(0x7FE53935L));
        // Runs pending layout so the views have a size to draw into.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected colours show color32's top byte as 255 minus alpha: 0x40 becomes 0xBF, and
        // 0x7F from the update becomes 0x80.
        assertDrawnOnce(0xBF336699, child(0));
        assertDrawnOnce(0x80E53935, child(1));
    }

    @Test
    public void updatesOfMissingIdsAreSkipped() {
        int missing = 99;
        // Id 99 names no view. Each skipped operation must still use up its arguments, or the
        // final UPDATE_TEXT on id 0 would be misread.
        send(new Bits().op(OpCode.SET_VISIBLE).bits(missing, 8).bit(0).op(OpCode.SET_ENABLED).bits(missing, 8).bit(0)
                .op(OpCode.SET_EVENTS).bits(missing, 8).bits(1, 8).op(OpCode.UPDATE_VALUE).bits(missing, 8).word(1)
                .op(OpCode.UPDATE_TEXT).bits(missing, 8).string("x").op(OpCode.UPDATE_X).bits(missing, 8).pos(1)
                .op(OpCode.UPDATE_Y).bits(missing, 8).pos(1).op(OpCode.UPDATE_WIDTH).bits(missing, 8).pos(1)
                .op(OpCode.UPDATE_HEIGHT).bits(missing, 8).pos(1).op(OpCode.UPDATE_ORIGIN).bits(missing, 8).pos(1).pos(1)
                .op(OpCode.UPDATE_SIZE).bits(missing, 8).pos(1).pos(1).op(OpCode.UPDATE_RECT).bits(missing, 8).pos(1).pos(1).pos(1).pos(1)
                .op(OpCode.UPDATE_COLOR).bits(missing, 8).color24(0).op(OpCode.UPDATE_COLOR2).bits(missing, 8).color24(0)
                .op(OpCode.UPDATE_TEXT).bits(0, 8).string("still works"));
        assertEquals(4, layout.getChildCount());
        assertEquals("still works", field(child(0), "text"));
        assertNotNull(child(1));
    }
}
