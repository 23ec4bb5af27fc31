/*
 * Provides helpers for copying arrays element by element and for lazily mapping iterables through
 * a Selector. The Iterable overload of select wraps the source in a SelectorIterator, which
 * applies the selector only as each element is pulled. The Collection overload drains that view
 * into a new ArrayList at once.
 */
package com.belnonia;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class EnumerableUtils {
    private EnumerableUtils() {
    }

    @NonNull
    public static <U, T extends U> T[] copy(@NonNull U[] items, @NonNull T[] copy) {
        if (items.length != copy.length)
            throw new IllegalArgumentException("Array and copy must be same length.");
        for (int i = 0; i < items.length; i++) {
            copy[i] = (T) items[i];
        }
        return copy;
    }

    public interface Selector<TResult, T> {
        public TResult select(T in);
    }

    @NonNull
    public static <TResult, T> Collection<TResult> select(@NonNull Collection<T> collection, @NonNull final Selector<TResult, T> selector) {
        final ArrayList<TResult> list = new ArrayList<>(collection.size());
        // Casting to Iterable picks the lazy overload rather than recursing into this one.
        for (TResult item : select((Iterable<T>) collection, selector)) {
            list.add(item);
        }
        return list;
    }

    @NonNull
    public static <TResult, T> Iterable<TResult> select(@NonNull Iterable<T> collection, @NonNull final Selector<TResult, T> selector) {
        return new SelectorIterator<>(collection, selector);
    }

    private static class SelectorIterator<TResult, T> implements Iterator<TResult>, Iterable<TResult> {
        private final Iterator<T> mValues;
        private final Selector<TResult, T> mSelector;

        public SelectorIterator(final Iterable<T> values, final Selector<TResult, T> selector) {
            mValues = values.iterator();
            mSelector = selector;
        }

        @Override
        public boolean hasNext() {
            return mValues.hasNext();
        }

        @Override
        public TResult next() {
            return mSelector.select(mValues.next());
        }

        @Override
        public void remove() {
            // Removal is forwarded to the source iterator, so it deletes from the underlying
            // iterable if that iterator supports it.
            mValues.remove();
        }

        @Override
        public Iterator<TResult> iterator() {
            // Returns itself, so a second for-each over the same object finds nothing left.
            return this;
        }
    }
}
