package com.lorveria.simbleeformobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the phone's part and no more. It opens the launcher with Bluetooth on and
 * location granted, lets the stand-in device advertise, taps its row, lets the device screen
 * connect and draw, and writes a PNG of each window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LorveriaStart {

    @Test
    public void start() throws Exception {
        LorveriaScannerActivityTest.phone(true, true);
        ListActivity scanner = (ListActivity) LorveriaScannerActivityTest.launch().get();
        LorveriaStandInDevice device = new LorveriaStandInDevice();
        device.advertise();
        LorveriaStandInDevice.await(() -> scanner.getListView().getChildCount() == 1);
        System.out.println(save(scanner, "scanner"));

        shadowOf(scanner.getListView()).performItemClick(0);
        Activity screen = Robolectric.buildActivity(LorveriaUIActivity.class,
                shadowOf(scanner).getNextStartedActivity()).setup().get();
        ViewGroup layout = screen.findViewById(R.id.layout);
        LorveriaStandInDevice.await(() -> layout.getChildCount() == 4);
        System.out.println(save(screen, "device-screen"));
    }

    private static String save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
