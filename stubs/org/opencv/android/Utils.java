package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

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
        // Like OpenCV's own, this writes the bitmap's pixels whether or not it is mutable: the RGBA
        // bytes as they are for ARGB_8888, packed into 5-6-5 shorts for RGB_565.
        if (bitmap.getConfig() == Bitmap.Config.RGB_565)
        {
            short[] rgb565 = new short[rgba.length / 4];
            for (int i = 0; i < rgb565.length; i++)
            {
                rgb565[i] = (short) ((rgba[4 * i] & 0xf8) << 8 | (rgba[4 * i + 1] & 0xfc) << 3
                        | (rgba[4 * i + 2] & 0xff) >> 3);
            }
            bitmap.copyPixelsFromBuffer(ShortBuffer.wrap(rgb565));
        }
        else
        {
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        }
    }
}
