/*
 * Wraps a packed ARGB int and does per-channel arithmetic on it, with each result a new PixelColor
 * whose channels are clamped to 0 to 255. It also finds the nearest color in a palette by squared
 * distance over all four channels. Static helpers apply the same operations to raw int pixels.
 */
package com.belnonia.hyperion;

import android.graphics.Color;
import android.support.annotation.NonNull;

public class PixelColor {

    private final int mValue;

    public PixelColor(int pixel) {
        mValue = pixel;
    }

    /**
     * Color.rgb sets alpha to 255.
     */
    public PixelColor(int r, int g, int b) {
        mValue = Color.rgb(r, g, b);
    }

    /**
     * For example, red 200 plus red 100 clamps to 255; alpha is added too, so adding two opaque
     * colors stays at 255.
     */
    public PixelColor add(@NonNull PixelColor x) {
        return new PixelColor(Color.argb(
                clamp(a() + x.a()),
                clamp(r() + x.r()),
                clamp(g() + x.g()),
                clamp(b() + x.b())));
    }

    public PixelColor subtract(@NonNull PixelColor x) {
        return new PixelColor(Color.argb(
                clamp(a() - x.a()),
                clamp(r() - x.r()),
                clamp(g() - x.g()),
                clamp(b() - x.b())));
    }

    /**
     * Alpha is scaled as well, so a scale below 1 also makes the color more transparent.
     */
    public PixelColor multiply(float scale)
    {
        return new PixelColor(Color.argb(
                clamp(a() * scale),
                clamp(r() * scale),
                clamp(g() * scale),
                clamp(b() * scale)));
    }

    /**
     * Not clamped, but a channel of 0 to 255 taken modulo any nonzero x stays in that range; x of
     * 0 throws ArithmeticException.
     */
    public PixelColor modulo(int x) {
        return new PixelColor(Color.argb(
                this.a() % x,
                this.r() % x,
                this.g() % x,
                this.b() % x));
    }

    public int squaredDistanceTo(@NonNull PixelColor x) {
        int da = a() - x.a();
        int dr = r() - x.r();
        int dg = g() - x.g();
        int db = b() - x.b();
        // At most 4 * 255 * 255 = 260100, so the sum cannot overflow an int.
        return da * da + dr * dr + dg * dg + db * db;
    }

    static private int clamp(float x) {
        // Math.round rounds halves up, so 127.5 becomes 128.
        return clamp(Math.round(x));
    }

    static private int clamp(int x) {
        if (x < 0)
            return 0;
        else if (x > 255)
            return 255;

        return x;
    }

    public int value() {
        return mValue;
    }

    public PixelColor setAlpha(int alpha) {
        return new PixelColor(Color.argb(clamp(alpha), this.r(), this.g(), this.b()));
    }

    @NonNull
    public PixelColor findClosest(@NonNull PixelColor[] colors) {
        PixelColor closest = this;
        // Starts above the largest possible squared distance of 260100, so the first palette entry
        // always wins the first comparison; an empty palette returns this color.
        int distance = 0x1000000;
        int closestIndex = -1;

        for (int i=0; i < colors.length; i++) {
            int d = this.squaredDistanceTo(colors[i]);
            // Strict less-than keeps the earliest entry when distances tie.
            if (d < distance) {
                distance = d;
                closestIndex = i;
            }
        }

        if (closestIndex != -1) {
            closest = colors[closestIndex];
        }

        return closest;
    }

    public int a() {
        return Color.alpha(mValue);
    }

    public int r() {
        return Color.red(mValue);
    }

    public int g() {
        return Color.green(mValue);
    }

    public int b() {
        return Color.blue(mValue);
    }

    public static int add(int x, int y) {
        return new PixelColor(x).add(new PixelColor(y)).value();
    }

    public static int subtract(int x, int y) {
        return new PixelColor(x).subtract(new PixelColor(y)).value();
    }

    /**
     * scale is read on a 0 to 255 range, so 128 multiplies every channel, alpha included, by about
     * 0.5.
     */
    public static int scale(int x, int scale) {
        return new PixelColor(x).multiply(scale / 255f).value();
    }

    /**
     * Keeps the color channels of x and takes only the alpha channel of fromPixel.
     */
    public static int usePixelAlpha(int x, int fromPixel) {
        return new PixelColor(x).setAlpha(new PixelColor(fromPixel).a()).value();
    }
}
