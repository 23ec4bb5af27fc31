/*
 * Picasso transformation that reduces a bitmap to the eight corner colours of the RGB cube with
 * Floyd–Steinberg error diffusion. Pixels are processed row by row in one shared buffer, and each
 * pixel's quantisation error is pushed onto neighbours not yet visited, so later pixels compensate
 * for earlier rounding.
 */
package com.belnonia.hyperion;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import org.nbadal.animatedgifencoder.NeuQuant;

public class FloydSteinbergDitherTransformation implements Transformation {
	private static final PixelColor[] PALETTE_3BIT = new PixelColor[] {
      new PixelColor(0, 0, 0),
      new PixelColor(0, 0, 255),
      new PixelColor(0, 255, 0),
      new PixelColor(0, 255, 255),
      new PixelColor(255, 0, 0),
      new PixelColor(255, 0, 255),
      new PixelColor(255, 255, 0),
      new PixelColor(255, 255, 255)
    };

  /**
   * Reused across calls and only grown, never shrunk, so one instance keeps its largest buffer.
   */
  private int[] mPixelBuffer;
	
	@Override
	public Bitmap transform (Bitmap bitmap) {
		int h = bitmap.getHeight();
		int w = bitmap.getWidth();
    if(mPixelBuffer == null || (w * h) > mPixelBuffer.length) {
      mPixelBuffer = new int[w * h];
    }

		bitmap.getPixels(mPixelBuffer, 0, w, 0, 0, w, h);

    int oldpixel, newpixel;
    PixelColor oldpc, quant_error;
    PixelColor[] palette = PALETTE_3BIT;

    NeuQuant nq = null;

		for(int y = 0; y < h; y++) {
			for(int x = 0; x < w; x++) {
        oldpixel = mPixelBuffer[(y * w) + x];
        newpixel = findClosestPaletteColor(oldpixel, palette, nq);

        mPixelBuffer[(y * w) + x] = newpixel;

        // The error is the original colour minus the chosen palette colour, taken per channel.
        oldpc = new PixelColor(oldpixel);
        quant_error = oldpc.subtract(new PixelColor(newpixel));

				// The four weights 7, 3, 5 and 1 sixteenths sum to one; a channel error of 64 adds
				// 28 to the right, 12 lower-left, 20 below and 4 lower-right.
				if((x + 1) < w) {
					mPixelBuffer[(y * w) + x + 1] = PixelColor.add(mPixelBuffer[(y * w) + x + 1], quant_error.multiply(7f / 16f).value());
        }
				if((x - 1) >= 0 && (y + 1) < h) {
					mPixelBuffer[((y + 1) * w) + x - 1] = PixelColor.add(mPixelBuffer[((y + 1) * w) + x - 1], quant_error.multiply(3f / 16f).value());
        }
				if((y + 1) < h) {
          mPixelBuffer[((y + 1) * w) + x] = PixelColor.add(mPixelBuffer[((y + 1) * w) + x], quant_error.multiply(5f / 16f).value());
        }
				if((x + 1) < w && (y + 1) < h) {
          mPixelBuffer[((y + 1) * w) + x + 1] = PixelColor.add(mPixelBuffer[((y + 1) * w) + x + 1], quant_error.multiply(1f / 16f).value());
        }
      }
    }

    // The result keeps the source bitmap's config and size.
    Bitmap dithered = Bitmap.createBitmap(w, h, bitmap.getConfig());
    dithered.setPixels(mPixelBuffer, 0, w, 0, 0, w, h);
    // Picasso takes a new bitmap only with its source recycled.
    bitmap.recycle();
    return dithered;
	}
	
	/**
	 * The key is the same for every instance, so Picasso treats all dithered results of one image
	 * as one cache entry.
	 */
	@Override public String key () {
		return "FloydSteinbergDitherTransformation";
	}

  private static int findClosestPaletteColor (int x, PixelColor[] palette, NeuQuant nq) {
    // Alpha is forced to 255 so the source pixel's transparency does not affect which palette
    // colour is chosen.
    PixelColor xpc = new PixelColor(x).setAlpha(255);

    return xpc.findClosest(palette).value();
  }
}
