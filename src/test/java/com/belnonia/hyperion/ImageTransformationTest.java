/*
 * Exercises ImageTransformation against real image files. Aligning one photo to another should
 * recover a known pixel shift as fractions of the frame size. Unreadable or content-URI photos
 * should leave the default transformation. Cropping should work on a GIF, and the dithering and
 * overlay transformations should run through Picasso. The frame helper writes crops of one
 * synthetic scene to PNG files in the app's files directory.
 */
package com.belnonia.hyperion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.belnonia.Size;
import com.squareup.picasso.Picasso;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ImageTransformationTest extends HyperionTestCase {

    /**
     * Cuts a 160 by 120 window with its top-left at (left, top) and saves it losslessly, so both
     * frames of a pair hold identical pixels at an offset; the scene must reach left + 160 and top
     * + 120.
     */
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
        // A fixed seed draws the same 80 rectangles on every run, so the alignment sees the same
        // picture each time.
        Random random = new Random(1);
        for (int i = 0; i < 80; i++) {
            paint.setColor(0xff000000 | random.nextInt(0xffffff));
            int x = random.nextInt(170), y = random.nextInt(130);
            // Each rectangle is 4 to 19 pixels on a side and may run past the scene's edge, where
            // drawing is simply clipped.
            canvas.drawRect(x, y, x + 4 + random.nextInt(16), y + 4 + random.nextInt(16), paint);
        }

        // The second frame sees the scene 3 px further right and 2 px further down.
        ImageTransformation transformation = new ImageTransformation();
        // A scene point at x lies at x - 10 in the first frame and at x - 7 in the second, so it
        // sits 3 px right in the second; likewise 10 - 8 gives 2 px down.
        transformation.alignToImage(frame(scene, 10, 10, "first"), frame(scene, 7, 8, "second"));

        // The bounds move in fractions of the frame: 3 of 160 px is 0.01875 and 2 of 120 px is
        // about 0.0167, each allowed half a pixel of error.
        assertEquals(3 / 160f, transformation.x, 0.5f / 160);
        assertEquals(2 / 120f, transformation.y, 0.5f / 120);
    }

    @Test
    public void photosThatCannotBeReadKeepTheDefaultBounds() throws Exception {
        ImageTransformation transformation = new ImageTransformation();
        // The first photo is a readable 64 by 48 JPEG but the second names a file never written;
        // the call must not throw and must leave every field as constructed.
        transformation.alignToImage(new Photo(jpeg("frame")), new Photo(new File(app.getFilesDir(), "missing.jpg")));
        assertEquals(new ImageTransformation(), transformation);
        // A photo made from a content URI rather than a file also gets the default from
        // getDefaultTransformation.
        assertEquals(new ImageTransformation(), Project.getDefaultTransformation(new Photo(Uri.parse("content://media/external/images/media/1"))));
    }

    @Test
    public void aGifIsCroppedToTheRequestedSquareOfItsCrop() throws Exception {
        // The region decoder reads no GIF, and the decode is sampled down by 4.
        BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        // Red fills a 270 by 270 square spanning x 65 to 334 and y 15 to 284. Since (400 - 270) /
        // 2 = 65 and (300 - 270) / 2 = 15, the square is centred, so the centre of a centred crop
        // is red.
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                picture.setRGB(x, y, x >= 65 && x < 335 && y >= 15 && y < 285 ? 0xff0000 : 0x0000ff);
        File file = new File(app.getFilesDir(), "picture.gif");
        ImageIO.write(picture, "gif", file);
        Photo photo = new Photo(file);

        // Asks for the default crop scaled to 40 by 40; pixel (20, 20) is that crop's centre,
        // inside the red square.
        Bitmap cropped = Project.getDefaultTransformation(photo).createCroppedImage(photo, new Size(40, 40), null);
        assertEquals(40, cropped.getWidth());
        assertEquals(40, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(20, 20));
    }

    @Test
    public void ditherAndOverlaysLoadThroughPicasso() throws Exception {
        File frame = writeImage(new File(app.getFilesDir(), "frame.png"), 40, 30, Color.RED);
        Project project = new Project();
        project.addPhoto(new Photo(frame));
        project.addOverlay(0, 0, new Photo(writeImage(new File(app.getFilesDir(), "overlay.png"), 40, 30, Color.BLUE)));
        // Picasso loads at once only off the main thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Future.get blocks the test thread until Picasso's synchronous get finishes on the
        // worker; a non-null bitmap means the transformation produced an image.
        assertNotNull(worker.submit(() -> Picasso.with(app).load(frame).transform(new FloydSteinbergDitherTransformation()).get()).get());
        // The project passed in holds the blue 40 by 30 overlay added at 0, 0 above, on a single
        // red frame.
        assertNotNull(worker.submit(() -> Picasso.with(app).load(frame).transform(new OverlayTransformation(app, project, 0)).get()).get());
    }
}
