package org.nbadal.animatedgifencoder;

import android.graphics.Bitmap;

import com.squareup.gifencoder.DisposalMethod;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for org.nbadal.animatedgifencoder.AnimatedGifEncoder (served by no registry): writes
 * an animated GIF of Bitmaps through com.squareup:gifencoder. The size, the repeat count (0: for
 * ever) and each frame's delay (ms) and disposal code (0..3) go into the file; the quality
 * (1 best .. 30) is the sampling factor of the NeuQuant palette. Frames of another size are
 * scaled to the set size.
 * gifencoder 0.10.1 writes the disposal code one bit too far left (odd codes cannot be had), so
 * the frame's disposal is put into the file by FrameStream.
 */
public class AnimatedGifEncoder
{
    private FrameStream mOut;
    private GifEncoder mEncoder;
    private int mWidth, mHeight;
    private int mQuality = 10;
    private int mRepeat;
    private int mDelay;
    private int mDispose;
    private int mFrameCount;

    public boolean start(OutputStream os)
    {
        mOut = os == null ? null : new FrameStream(os);
        return os != null;
    }

    public void setSize(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }

    public void setQuality(int quality)
    {
        mQuality = Math.max(1, quality);
    }

    public void setRepeat(int repeat)
    {
        mRepeat = repeat;
    }

    public void setDelay(int ms)
    {
        mDelay = ms;
    }

    public void setDispose(int code)
    {
        mDispose = code;
    }

    public int getFrameCount()
    {
        return mFrameCount;
    }

    /**
     * The GIF's header is written with the first frame, which gives the size if none was set.
     */
    public boolean addFrame(Bitmap frame)
    {
        if (mOut == null || frame == null)
            return false;
        try
        {
            if (mEncoder == null)
            {
                if (mWidth <= 0 || mHeight <= 0)
                    setSize(frame.getWidth(), frame.getHeight());
                mEncoder = new GifEncoder(mOut, mWidth, mHeight, mRepeat);
            }
            Bitmap sized = Bitmap.createScaledBitmap(frame, mWidth, mHeight, true);
            int[] pixels = new int[mWidth * mHeight];
            sized.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
            if (sized != frame)
                sized.recycle();
            mOut.mWritten = 0;
            mEncoder.addImage(pixels, mWidth, new ImageOptions()
                    .setColorQuantizer(new NeuQuant(mQuality))
                    .setDelay(mDelay, TimeUnit.MILLISECONDS)
                    .setDisposalMethod(DisposalMethod.UNSPECIFIED));
            mFrameCount++;
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Ends the GIF; the stream stays open. False when no frame was written or it ended already.
     */
    public boolean finish()
    {
        if (mEncoder == null)
            return false;
        try
        {
            mEncoder.finishEncoding();
            mOut.flush();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            mEncoder = null;
            mOut = null;
        }
    }

    /**
     * A frame starts with its graphic control extension (21 F9 04, then the packed byte, written
     * a byte at a time); the packed byte gets the frame's disposal code in its bits 2..4.
     */
    private class FrameStream extends FilterOutputStream
    {
        private int mWritten = -1;

        FrameStream(OutputStream out)
        {
            super(out);
        }

        @Override
        public void write(int b) throws IOException
        {
            if (mWritten >= 0 && mWritten++ == 3)
            {
                b = (b & ~0x1c) | (mDispose & 7) << 2;
                mWritten = -1;
            }
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
        }
    }
}
