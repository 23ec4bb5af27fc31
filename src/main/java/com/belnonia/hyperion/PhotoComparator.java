/*
 * Supplies shared Photo comparators. One orders by timestamp with a case-insensitive file-name tie
 * break, one orders by file name alone, and a reverse marker stands for reversing an order. The
 * timestamp comparator defers to the file-name comparator when two timestamps match.
 */
package com.belnonia.hyperion;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Comparator;

public final class PhotoComparator {

    private static final Comparator<Photo>
            mByTimestamp = new ByTimestampComparator(),
            mReverse = new ReverseComparator(),
            mByFileName = new ByFileNameComparator();

    @NonNull
    public static Comparator<Photo> byTimestamp() {
        return mByTimestamp;
    }

    @NonNull
    public static Comparator<Photo> byFileName() {
        return mByFileName;
    }

    @NonNull
    public static Comparator<Photo> reverse() {
        return mReverse;
    }

    private static class ByTimestampComparator implements Comparator<Photo> {

        @Override
        public int compare(Photo lhs, Photo rhs) {
            int result = 0;
            // Photos that are equal, or where either timestamp is 0 as it is for non-local photos,
            // compare as 0 and stay unordered.
            if (!lhs.equals(rhs)) {
                // Each call may read EXIF data from both files.
                long lt = lhs.getTimestamp();
                if (lt != 0) {
                    long rt = rhs.getTimestamp();
                    if (rt != 0) {
                        if (lt == rt) {
                            // Equal timestamps fall back to name order, so IMG_2.jpg sorts before
                            // img_3.jpg.
                            result = mByFileName.compare(lhs, rhs);
                        } else {
                            if (lt < rt) {
                                result = -1;
                            } else if (lt > rt) {
                                result = 1;
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Its equals matches by type only, and its compare throws, so it serves only as a marker to
     * compare against.
     */
    private static class ReverseComparator implements Comparator<Photo> {
        @Override
        public int compare(Photo lhs, Photo rhs) {
            throw new UnsupportedOperationException("This isn't meant to be called explicitly.");
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof ReverseComparator);
        }
    }

    private static class ByFileNameComparator implements Comparator<Photo> {
        @Override
        public int compare(Photo lhs, Photo rhs) {
            int result = 0;
            if (!lhs.equals(rhs)) {
                String lt = lhs.getUri().getLastPathSegment();
                if (!TextUtils.isEmpty(lt)) {
                    String rt = rhs.getUri().getLastPathSegment();
                    if (!TextUtils.isEmpty(rt)) {
                        // If either last path segment is empty or missing, the pair stays at 0.
                        result = String.CASE_INSENSITIVE_ORDER.compare(lt, rt);
                    }
                }
            }
            return result;
        }
    }
}
