package com.belnonia.hyperion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;

import static org.junit.Assert.assertEquals;

public class ImageTransformationTest extends HyperionTestCase {

    private Photo frame(Bitmap scene, int left, int top, String name) throws Exception {
        File file = new File(app.getFilesDir(), name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(scene, left, top, 160, 120).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Photo(file);
    }

    @Test
    public void aligningAFrameShiftedByAFewPixelsMovesTheBoundsByThatShift() throws Exception {
        Bitmap scene = Bitmap.createBitmap(180, 140, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scene);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        Random random = new Random(1);
        for (int i = 0; i < 80; i++) {
            paint.setColor(0xff000000 | random.nextInt(0xffffff));
            int x = random.nextInt(170), y = random.nextInt(130);
            canvas.drawRect(x, y, x + 4 + random.nextInt(16), y + 4 + random.nextInt(16), paint);
        }

        // The second frame sees the scene 3 px further right and 2 px further down.
        ImageTransformation transformation = new ImageTransformation();
        transformation.alignToImage(frame(scene, 10, 10, "first"), frame(scene, 7, 8, "second"));

        assertEquals(3 / 160f, transformation.x, 0.5f / 160);
        assertEquals(2 / 120f, transformation.y, 0.5f / 120);
    }
}
