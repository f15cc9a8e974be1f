package com.lorveria.simbleeformobile;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorveria.simbleeformobile.LorveriaStandInDevice.Bits;
import com.lorveria.utils.LorveriaViewTag;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * A device screen that has connected to the stand-in and shown its screen, on a phone larger than
 * the virtual screen, so that every position is scaled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public abstract class LorveriaScreenFixture {
    LorveriaStandInDevice device;
    LorveriaUIActivity activity;
    RelativeLayout layout;
    float scaleX;
    float scaleY;

    @Before
    public void showTheStandInScreen() throws Exception {
        device = new LorveriaStandInDevice();
        activity = LorveriaUIActivityTest.open(device);
        layout = activity.findViewById(R.id.layout);
        LorveriaStandInDevice.await(() -> layout.getChildCount() == 4);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Display pixels per virtual unit; each expected position and size in the tests is a
        // virtual value times these factors.
        scaleX = size.x / 320f;
        scaleY = size.y / 568f;
    }

    /** A new white portrait screen. */
    static Bits screen() {
        // An orientation of 1 in two bits gives portrait, while 2 gives landscape, as
        // beginScreenSetsTheScreenAndValuesComeFromCaches checks.
        return new Bits().op(OpCode.BEGIN_SCREEN).color24(0xFFFFFF).bits(1, 2);
    }

    void send(Bits bits) {
        device.send(bits.bytes());
    }

    @SuppressWarnings("unchecked")
    <T extends View> T child(int index) {
        // The cast is unchecked, so a wrong expected type fails with a ClassCastException where
        // the caller assigns the result.
        return (T) layout.getChildAt(index);
    }

    /** The child at index is tagged with that index and placed at the scaled position. */
    void assertPlaced(int index, int x, int y) {
        View view = child(index);
        // Ids follow creation order within a screen, so the view at index n is expected to carry
        // id n.
        assertEquals(index, ((LorveriaViewTag) view.getTag(R.id.LORVERIA_VIEW_TAG)).getId());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Math.round(x * scaleX), params.leftMargin);
        assertEquals(Math.round(y * scaleY), params.topMargin);
    }

    static byte[] png(int width, int height, int rgb) throws Exception {
        // TYPE_INT_RGB has no alpha channel, so every pixel of the image is fully opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
