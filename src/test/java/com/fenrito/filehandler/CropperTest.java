/*
 * Drives the image cropper end to end. It builds a 100 by 50 PNG whose left half is red and right
 * half blue, opens it through a VIEW intent, drags a selection over the blue half with synthetic
 * touches, and presses save. It then checks that the activity finished with a result Uri in the
 * images folder, and that the saved file decodes to a blue image about 50 by 50.
 */
package com.fenrito.filehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenrito.filehandler.preferences.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropperTest {

    private static void touch(View view, int action, float[] point) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both set to now; the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, point[0], point[1], 0));
    }

    @Test
    public void cropsTheMarkedPartOfAnImageAndSavesIt() throws Exception {
        Bitmap picture = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.RED);
        // Clipping to x 50 to 100 limits the blue fill to the right half, leaving the left half
        // red.
        canvas.clipRect(50, 0, 100, 50);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = Handlers.file("Pictures/flag.png", png.toByteArray());

        Activity cropper = Handlers.open(Handlers.view(file, "image/png")).get();
        ImageView image = (ImageView) cropper.findViewById(R.id.cropImageView);
        // the user drags over the blue half, from its top left to its bottom right corner
        float[] corners = {50, 0, 100, 50};
        // The selection is given in bitmap pixels; the ImageView's matrix maps them to the view
        // coordinates that touches use, whatever scaling the layout applied.
        image.getImageMatrix().mapPoints(corners);
        touch(image, MotionEvent.ACTION_DOWN, new float[]{corners[0], corners[1]});
        touch(image, MotionEvent.ACTION_MOVE, new float[]{corners[2], corners[3]});
        touch(image, MotionEvent.ACTION_UP, new float[]{corners[2], corners[3]});
        cropper.findViewById(R.id.crop_save).performClick();

        assertTrue(cropper.isFinishing());
        File saved = new File(shadowOf(cropper).getResultIntent().getData().getPath());
        // Both sides are made canonical, so a symbolic link or a relative part in either path does
        // not break the comparison.
        assertEquals(new File(StoragePaths.imagesDir).getCanonicalFile(), saved.getParentFile().getCanonicalFile());
        byte[] bytes = Files.readAllBytes(saved.toPath());
        Bitmap crop = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // A one-pixel slack allows for rounding when view coordinates are mapped back onto the
        // bitmap.
        assertEquals(50, crop.getWidth(), 1);
        assertEquals(50, crop.getHeight(), 1);
        // Pixels are sampled a little inside the corners, away from the edges that the slack could
        // move.
        assertEquals(Color.BLUE, crop.getPixel(2, 2));
        assertEquals(Color.BLUE, crop.getPixel(crop.getWidth() - 3, crop.getHeight() - 3));
    }
}
