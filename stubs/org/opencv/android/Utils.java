package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;

/**
 * Stand-in for org.opencv.android.Utils (OpenCV's Android SDK, served by no registry; the served
 * org.openpnp:opencv holds org.opencv.core): copies pixels between an android Bitmap and an RGBA
 * CV_8UC4 Mat of the same size.
 */
public class Utils
{
    public static void bitmapToMat(Bitmap bitmap, Mat mat)
    {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++)
        {
            rgba[4 * i] = (byte) (argb[i] >> 16);
            rgba[4 * i + 1] = (byte) (argb[i] >> 8);
            rgba[4 * i + 2] = (byte) argb[i];
            rgba[4 * i + 3] = (byte) (argb[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap)
    {
        byte[] rgba = new byte[(int) mat.total() * 4];
        mat.get(0, 0, rgba);
        int[] argb = new int[rgba.length / 4];
        for (int i = 0; i < argb.length; i++)
        {
            argb[i] = (rgba[4 * i + 3] & 0xff) << 24 | (rgba[4 * i] & 0xff) << 16
                    | (rgba[4 * i + 1] & 0xff) << 8 | (rgba[4 * i + 2] & 0xff);
        }
        // Like OpenCV's own, this writes the bitmap's pixels whether or not it is mutable: they are
        // set on a mutable bitmap of its config and copied over in that config's memory layout.
        Bitmap pixels = Bitmap.createBitmap(mat.cols(), mat.rows(), bitmap.getConfig());
        pixels.setPixels(argb, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
        ByteBuffer buffer = ByteBuffer.allocate(pixels.getByteCount());
        pixels.copyPixelsToBuffer(buffer);
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        pixels.recycle();
    }
}
