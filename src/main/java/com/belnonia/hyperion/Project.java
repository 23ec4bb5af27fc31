package com.belnonia.hyperion;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.belnonia.ObjectUtils;
import com.belnonia.Size;
import com.belnonia.ValidationUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * An animation maker project. Contains all of the settings for a project, as well as the collection of photos
 * that will be used in the final animation
 */
public class Project implements Serializable, Parcelable, Cloneable {
    private static final long serialVersionUID = 0L;
    private static final float DEFAULT_PHOTO_PADDING = 0.05f;

    public static final int DEFAULT_DELAY = 250;
    public static final float DEFAULT_FRAMERATE = 4f;

    /**
     * The ID of the project, taken from the identity hash of the instance. Not stable across process invocations.
     */
    private int mId;

    /**
     * A value that is incremented every time the underlying project is changed. Can be used to determine if an
     * AnimationResult object is still in sync with the underlying project.
     */
    private int mVersion;

    private ArrayList<PhotoEntry> mPhotos;

    @Nullable
    private List<AnimationResult> mResults;

    private int mRepeat;
    private int mQuality;
    private int mOutputImageSize;

    private SpeedMode mSpeedMode;

    /**
     * The constant delay in milliseconds, or -1 when each frame has its own delay
     */
    private int mSpeedValue;

    @Nullable
    private String mName;

    /**
     * The index of the photo to use as a reference when applying positions and crops. -1 if not set
     */
    private int mReferenceIndex;

    /**
     * Whether the animation should be played forwards, then backwards (minus the first and last frames)
     */
    private boolean mAutoReverse;

    /**
     * While true, observers are not notified of photo changes (used during bulk edits)
     */
    private transient boolean mSuppressChangeEvents;

    @Nullable
    private transient ObservableImpl mPhotosObservable;

    public Project() {
        mPhotos = new ArrayList<PhotoEntry>();
        mResults = new ArrayList<AnimationResult>();

        mId = generateId(this);

        setRepeat(0);
        setQuality(50);
        setOutputImageSize(480);
        // 4 fps gives a 250 ms delay, the same as DEFAULT_DELAY. These setters bump mVersion, so a
        // new project starts above version 0.
        setSpeed(SpeedMode.FIXED_FRAMERATE, DEFAULT_FRAMERATE);
        setReferenceIndex(-1);
    }

    private Project(Parcel parcel) {
        // Fields are read in exactly the order writeToParcel writes them. Reordering either side
        // breaks every round-trip.
        mId = parcel.readInt();
        mVersion = parcel.readInt();
        mPhotos = parcel.createTypedArrayList(PhotoEntry.CREATOR);
        mResults = parcel.createTypedArrayList(AnimationResult.CREATOR);
        mRepeat = parcel.readInt();
        mQuality = parcel.readInt();
        mOutputImageSize = parcel.readInt();
        mSpeedMode = SpeedMode.fromValue(parcel.readInt());
        mSpeedValue = parcel.readInt();
        mName = parcel.readString();
        mReferenceIndex = parcel.readInt();

        // The auto-reverse flag is an optional trailing int. A parcel that ends before it leaves
        // the flag false, so any new field must go after it, both here and in writeToParcel.
        if (parcel.dataAvail() > 0)
            mAutoReverse = parcel.readInt() != 0;
    }

    /**
     * Tries to extract the original project ID from an output file, assuming it's an unmodified file that was generated
     * by this class
     * @param outputFile The output file to parse
     * @return A new AnimationResult representing the file if it conforms to the standard naming scheme, null otherwise
     */
    @Nullable
    public static AnimationResult parseOutputFile(@NonNull File outputFile) {
        // The extension is dropped first, so the last part is the bare version.
        String[] parts = outputFile.getName().replaceFirst("\\.[^.]*$", "").split("_");
        // The name needs at least three underscore-separated parts, with the first equal to HYP in
        // any case. A non-numeric id or version returns null instead of throwing.
        if (parts.length >= 3 && parts[0].equalsIgnoreCase("HYP")) {
            try {
                int id = Integer.parseInt(parts[1]);
                int version = Integer.parseInt(parts[2]);

                // The shell project carries only the parsed id and version. All its other settings
                // are constructor defaults.
                Project shell = new Project();
                shell.mId = id;
                shell.mVersion = version;

                return new AnimationResult(outputFile, shell);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Gets the default image transformation for the given photo (i.e. center and zoom in)
     */
    @NonNull
    public static ImageTransformation getDefaultTransformation(@NonNull Photo photo) {
        ImageTransformation transformation = new ImageTransformation();
        transformation.orientation = photo.getOrientation();

        Size imageSize = photo.getOrientedSize();
        // A zero-size photo keeps only its orientation and the default bounds of a new
        // ImageTransformation.
        if (!imageSize.isZero()) {
            int maximumDim;
            // Text photos use the larger side, so the square extends past the shorter side. An
            // 800x200 text photo gives top = (200 - 800) / 2 = -300.
            if (photo instanceof TextPhoto)
                maximumDim = imageSize.getMaximumDim();
            else
                maximumDim = imageSize.getMinimumDim();

            Rect rect = new Rect();
            // This builds a centred square, shrunk by 5% of its side on each edge. A 4000x3000
            // photo gives a side of 3000, a rect of (500,0)-(3500,3000), an inset of 150, and a
            // final rect of (650,150)-(3350,2850).
            rect.left = (imageSize.width - maximumDim) / 2;
            rect.top = (imageSize.height - maximumDim) / 2;
            rect.right = rect.left + maximumDim;
            rect.bottom = rect.top + maximumDim;

            int inset = Math.round(maximumDim * DEFAULT_PHOTO_PADDING);
            rect.inset(inset, inset);

            transformation.setOrientedPixelBounds(rect, imageSize);
        }

        return transformation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the photos in this project
     */
    @NonNull
    public Collection<Photo> getPhotos() {
        int count = getCount();
        ArrayList<Photo> photos = new ArrayList<Photo>(count);
        for (int i = 0; i < count; i++)
            photos.add(mPhotos.get(i).photo);
        return photos;
    }

    /**
     * Gets the number of photos in this project
     */
    public int getCount() {
        return getCount(false);
    }

    /**
     * Gets the number of photos in this project
     * @param includeAutoReverse Determines if the auto-reverse should be included if it is set
     */
    public int getCount(boolean includeAutoReverse) {
        int size = mPhotos.size();

        // Auto-reverse plays forwards and then backwards without repeating the end frames, so 5
        // photos give 8 frames. The size > 1 guard keeps a single photo at 1 instead of 0.
        if (includeAutoReverse && isAutoReverse() && size > 1)
            size = size * 2 - 2;

        return size;
    }

    /**
     * @return Whether or not this project has the auto-reverse option set
     */
    public boolean isAutoReverse() {
        return mAutoReverse;
    }

    /**
     * Sets whether or not this project has the auto-reverse option set
     * @param autoReverse true to turn on auto-reverse, false otherwise
     */
    public void setAutoReverse(boolean autoReverse) {
        if (mAutoReverse != autoReverse) {
            mAutoReverse = autoReverse;
            onChanged();
        }
    }

    /**
     * Registers a Java observer to watch for changes to the photos inside the project.
     * @param observer The observer to add. It is called once immediately with this project.
     */
    public void addPhotosChangedObserver(@NonNull Observer observer) {
        if (mPhotosObservable == null)
            mPhotosObservable = new ObservableImpl();

        mPhotosObservable.addObserver(observer);
        // The observer is called directly, not through notifyObservers, so it receives the current
        // project once even though nothing changed.
        observer.update(mPhotosObservable, this);
    }

    public void removePhotosChangedObserver(@Nullable Observer observer) {
        if (mPhotosObservable != null && observer != null)
            mPhotosObservable.deleteObserver(observer);
    }

    /**
     * Resets all the photo data in the project
     */
    public void clear() {
        mPhotos.clear();
        // The version goes on from where it was, so no later state takes an earlier one's number.
        onPhotosChanged();
    }

    /**
     * Appends the image to the list of photos for this project
     * @param photo An object representing the image.
     * @see #addPhoto(int, Photo)
     */
    public void addPhoto(@NonNull Photo photo) {
        addPhoto(getCount(), photo);
    }

    /**
     * Inserts the new image in this project at the given location. Note that this method is just a manner of specifying
     * the new photo's index, and it does not check for duplicates at any point.
     * @param index The index to insert the photo at. If negative, this is equivalent to {@link #addPhoto(Photo)}
     * @see #addPhotos(Photo[])
     */
    public void addPhoto(int index, @NonNull Photo photo) {
        if (index < 0)
            index = getCount();

        ImageTransformation transform = getDefaultTransformation(photo);
        // A new frame takes the constant delay. In custom-delay mode, where the value is -1, it
        // gets DEFAULT_DELAY of 250 ms.
        int delay = mSpeedValue < 0 ? DEFAULT_DELAY : mSpeedValue;
        PhotoEntry entry = new PhotoEntry(photo, transform, delay);

        if (index >= getCount())
            mPhotos.add(entry);
        else
            mPhotos.add(index, entry);

        // The first photo becomes the reference only when no reference is set.
        if (mPhotos.size() == 1 && mReferenceIndex < 0)
            mReferenceIndex = 0;

        onPhotosChanged();
    }

    /**
     * Appends the photo list to the current list of photos in the project
     */
    public void addPhotos(@NonNull Photo[] photos) {
        try {
            // The suppression flag is a plain boolean, not a counter. A nested bulk call would
            // clear it early in its finally block, so bulk operations must not call each other.
            // Each addPhoto still bumps mVersion, but observers receive a single notification at
            // the end.
            mSuppressChangeEvents = true;
            for (Photo photo : photos)
                addPhoto(-1, photo);
        } finally {
            mSuppressChangeEvents = false;
        }

        onPhotosChanged();
    }

    @NonNull
    public Photo getOverlay(int parentIndex, int overlayIndex) {
        return mPhotos.get(parentIndex).getOverlay(overlayIndex).photo;
    }

    public void addOverlay(int parentIndex, int overlayIndex, @NonNull Photo photo) {
        // A negative or past-the-end overlay index appends the overlay.
        if (overlayIndex < 0 || overlayIndex > getOverlayCount(parentIndex))
            overlayIndex = getOverlayCount(parentIndex);

        // Overlays always get delay 0. overlays() creates the list on first use.
        mPhotos.get(parentIndex).overlays().add(overlayIndex, new PhotoEntry(photo, getDefaultTransformation(photo), 0));

        onPhotosChanged();
    }

    public void addOverlays(int parentIndex, int overlayIndex, @NonNull Photo[] photos) {
        if (overlayIndex < 0 || overlayIndex > getOverlayCount(parentIndex))
            overlayIndex = getOverlayCount(parentIndex);

        try {
            mSuppressChangeEvents = true;
            for (Photo photo : photos)
                addOverlay(parentIndex, overlayIndex++, photo);
        } finally {
            mSuppressChangeEvents = false;
        }

        onPhotosChanged();
    }

    /**
     * Deletes an overlay from the current frame
     * @param parentIndex The photo index
     * @param overlayIndex The overlay index
     */
    public void removeOverlay(int parentIndex, int overlayIndex) {
        List<PhotoEntry> overlays = mPhotos.get(parentIndex).overlays();
        overlays.remove(overlayIndex);

        onPhotosChanged();
    }

    /**
     * Moves an overlay to a new location
     * @param parentIndex The photo index who owns the overlay
     * @param fromIndex The overlay's current index
     * @param toIndex The new overlay index
     */
    public void moveOverlay(int parentIndex, int fromIndex, int toIndex) {
        ValidationUtils.nonNegative(fromIndex, "fromIndex");
        ValidationUtils.nonNegative(toIndex, "toIndex");

        if (fromIndex == toIndex)
            return;

        PhotoEntry parent = mPhotos.get(parentIndex);
        PhotoEntry photo = parent.getOverlay(fromIndex);
        parent.overlays().remove(fromIndex);
        // The target is clamped after removal. With 3 overlays, moving 0 to 5 inserts at 2, the
        // new end.
        parent.overlays().add(Math.min(getOverlayCount(parentIndex), toIndex), photo);

        onPhotosChanged();
    }


    public int getOverlayCount(int parentIndex) {
        PhotoEntry entry = mPhotos.get(parentIndex);
        // The field is read directly so that counting never allocates an overlay list.
        return entry.mOverlays == null ? 0 : entry.mOverlays.size();
    }

    @NonNull
    public ImageTransformation getImageTransformation(int parentIndex, int overlayIndex) {
        return mPhotos.get(parentIndex).getOverlay(overlayIndex).transformation;
    }

    public void setImageTransformation(int parentIndex, int overlayIndex, @NonNull ImageTransformation value) {
        PhotoEntry overlay = mPhotos.get(parentIndex).getOverlay(overlayIndex);
        ImageTransformation oldValue = overlay.transformation;
        overlay.transformation = value;

        // The new value is always stored, but observers are notified only when it differs by
        // equals.
        if (!oldValue.equals(value))
            onPhotosChanged();
    }

    public void move(int fromIndex, int toIndex) {
        ValidationUtils.nonNegative(fromIndex, "fromIndex");
        ValidationUtils.nonNegative(toIndex, "toIndex");

        if (fromIndex == toIndex)
            return;

        PhotoEntry photo = mPhotos.get(fromIndex);
        mPhotos.remove(fromIndex);
        mPhotos.add(Math.min(getCount(), toIndex), photo);

        onPhotosChanged();
    }

    /**
     * Moves the given photos in this project to a new location
     * @param photos The photos to move, *as used by equals()*
     * @param toIndex The index to move them to
     */
    public void move(@NonNull Photo[] photos, int toIndex) {
        ValidationUtils.nonNegative(toIndex, "toIndex");

        if (photos.length == 0)
            return;

        try {
            mSuppressChangeEvents = true;

            List<Integer> fromIndexes = new ArrayList<Integer>(photos.length);

            // Collect the distinct indexes, then sort them in ascending order
            for (Photo photo : photos) {
                int fromIndex = indexOf(photo);
                // Photos that are not in the project, and repeated photos, are skipped. If none
                // are found, nothing moves, but the version still bumps and observers are still
                // notified.
                if (fromIndex != -1 && !fromIndexes.contains(fromIndex))
                    fromIndexes.add(fromIndex);
            }
            Collections.sort(fromIndexes);

            toIndex = Math.min(getCount(), toIndex);

            // We now need the indexes to get handled in the opposite order from before
            List<Pair<Integer, PhotoEntry>> toMove = new ArrayList<Pair<Integer, PhotoEntry>>(fromIndexes.size());
            // Removal runs from the highest index down, so each remove leaves the lower indexes
            // still valid. For example, with indexes 1 and 3, removing 1 first would shift the
            // entry at 3 down to 2.
            Collections.reverse(fromIndexes);

            // Move indexes into new array
            for (int fromIndex : fromIndexes) {
                PhotoEntry photo = mPhotos.get(fromIndex);
                mPhotos.remove(fromIndex);

                // We'll need to know the index later, so save it in the copy
                toMove.add(new Pair<Integer, PhotoEntry>(fromIndex, photo));
            }

            // This restores ascending order, so the entries are reinserted in their original
            // relative order.
            Collections.reverse(toMove);

            // Calculate our initial offset so we can maintain the same ordering when adding them back
            int initialOffset;
            if (toMove.isEmpty())
                initialOffset = 0;
            else
                initialOffset = toMove.get(0).first;

            // Add them back
            for (Pair<Integer, PhotoEntry> pair : toMove) {
                int fromIndex = pair.first;
                // Each entry lands at toIndex plus its distance from the first selected index,
                // which keeps gaps. With photos at 1 and 3 moved to 0 in six frames, they are
                // reinserted at 0 and 2.
                int offset = fromIndex - initialOffset;

                // The first element is now at toIndex, the others keep their relative distance
                mPhotos.add(Math.min(getCount(), toIndex + offset), pair.second);
            }

        } finally {
            mSuppressChangeEvents = false;
        }

        onPhotosChanged();
    }

    /**
     * Finds the index of the provided photo inside this project (*as determined by equals()*)
     * @return Non-negative integer if the photo is found, -1 otherwise
     */
    public int indexOf(@NonNull Photo photo) {
        for (int i = 0; i < mPhotos.size(); ++i) {
            if (mPhotos.get(i).photo.equals(photo))
                return i;
        }

        return -1;
    }

    /**
     * Inserts a copy of the list of photos into this project at the given index
     */
    public void copy(int toIndex, @NonNull Photo[] fromList) {
        if (fromList.length == 0)
            return;

        if (toIndex < 0)
            toIndex = 0;
        if (toIndex > getCount())
            toIndex = getCount();

        try {
            mSuppressChangeEvents = true;

            for (int i = 0; i < fromList.length; ++i) {
                // Get the source transformation
                int sourceIndex = indexOf(fromList[i]);
                // The transformation is cloned so the copy and its source never share one. A photo
                // that is not in the project gets the default transformation.
                ImageTransformation transformation = sourceIndex == -1 ? null : getImageTransformation(sourceIndex).clone();
                // The delay is read before the insert, which can move the source up by one.
                int delay = getDelay(sourceIndex);

                // The photo is cloned so the new entry does not share its Photo object with the
                // source.
                addPhoto(toIndex + i, fromList[i].clone());
                if (transformation != null)
                    setImageTransformation(toIndex + i, transformation);

                // Copy the old delay
                setDelay(toIndex + i, delay);
            }
        } finally {
            mSuppressChangeEvents = false;
        }

        onPhotosChanged();
    }

    /**
     * Removes any of the input photos that are found in this one (*as determined by equals()*)
     */
    public void remove(@NonNull Photo[] photos) {
        for (Photo photo : photos) {
            int currentIndex = indexOf(photo);
            // Only the first equal entry is removed for each photo.
            if (currentIndex != -1)
                mPhotos.remove(currentIndex);
        }

        onPhotosChanged();
    }

    public void remove(int index) {
        mPhotos.remove(index);
        onPhotosChanged();
    }

    /**
     * Sorts the provided photos according to comparator. Note that this does not re-sort the whole project.
     */
    public void sort(@NonNull Photo[] photos, @NonNull Comparator<Photo> comparator) {
        final int[] indexes = new int[photos.length];
        PhotoEntry[] photoEntries = new PhotoEntry[photos.length];

        for (int i = 0; i < photos.length; ++i)
            indexes[i] = indexOf(photos[i]);
        // The selection is taken in project order, so the sorted entries go back into its
        // positions in ascending order.
        Arrays.sort(indexes);
        for (int i = 0; i < photos.length; ++i) {
            // Every photo passed in must be in the project, because mPhotos.get is called with the
            // index indexOf returns.
            photoEntries[i] = mPhotos.get(indexes[i]);
        }

        // A reverse comparator is detected with equals. The selection is then simply reversed in
        // place instead of being sorted.
        if (comparator.equals(PhotoComparator.reverse())) {
            // Reverse the array
            for (int i = 0; i < photoEntries.length / 2; ++i) {
                PhotoEntry copy = photoEntries[photoEntries.length - 1 - i];
                photoEntries[photoEntries.length - 1 - i] = photoEntries[i];
                photoEntries[i] = copy;
            }
        } else {
            final Comparator<Photo> newComparator = comparator;
            Arrays.sort(photoEntries, new Comparator<PhotoEntry>() {
                @Override
                public int compare(PhotoEntry lhs, PhotoEntry rhs) {
                    return newComparator.compare(lhs.photo, rhs.photo);
                }
            });
        }

        // Write the sorted photos back into the photo array
        for (int i = 0; i < indexes.length; ++i) {
            int index = indexes[i];
            if (index != -1)
                mPhotos.set(index, photoEntries[i]);
        }

        onPhotosChanged();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Project(Parcel) constructor field for field. mAutoReverse
        // has to stay last because the reader treats it as optional.
        dest.writeInt(mId);
        dest.writeInt(mVersion);
        dest.writeTypedList(mPhotos);
        dest.writeTypedList(mResults);
        dest.writeInt(mRepeat);
        dest.writeInt(mQuality);
        dest.writeInt(mOutputImageSize);
        dest.writeInt(mSpeedMode.ordinal());
        dest.writeInt(mSpeedValue);
        dest.writeString(mName);
        dest.writeInt(mReferenceIndex);
        dest.writeInt(mAutoReverse ? 1 : 0);
    }

    public int getOutputImageSize() {
        return mOutputImageSize;
    }

    public void setOutputImageSize(int size) {
        ValidationUtils.notNull(size, "size");

        if (size != mOutputImageSize) {
            mOutputImageSize = size;
            onChanged();
        }
    }

    @NonNull
    public Size getOutputXYSize() {
        return new Size(mOutputImageSize, mOutputImageSize);
    }

    public int getCumulativeDelay(int index) {
        int delay = 0;
        // This is the start time of frame index. Delays 100 and 200 give 300 for index 2.
        for (int i = 0; i < index; ++i)
            delay += getDelay(i);

        return delay;
    }

    public int getDelay(int index) {
        if (mPhotos.size() == 0) {
            // With no frames, this returns the constant delay, or 0 in custom-delay mode.
            // Out-of-range indexes are clamped to the first or last frame.
            return mSpeedValue < 0 ? 0 : mSpeedValue;
        } else {
            if (index < 0)
                index = 0;
            if (index >= mPhotos.size())
                index = mPhotos.size() - 1;

            return mPhotos.get(index).delay;
        }
    }

    public float getFramerate() {
        if (mSpeedValue < 0) {
            int duration = getDuration(false);
            // In custom-delay mode the framerate comes from the total: 4 frames over 1000 ms give
            // 4 fps. An empty or zero-length project gives 0.
            return duration == 0 ? 0 : getCount() / (duration / 1000f);
        } else
            return 1000f / mSpeedValue;
    }

    public void setFramerate(float fps) {
        ValidationUtils.positive(fps, "fps");
        // The delay is rounded to whole milliseconds: 4 fps gives 250 ms, 3 fps gives 333 ms.
        setConstantDelay((int) Math.round(1000.0 / fps));
    }

    /**
     * Gets the total animation time for a single loop
     * @param includeAutoReverse Whether or not to include the reverse time if the option is set
     */
    public int getDuration(boolean includeAutoReverse) {
        int duration = 0;
        for (int i = 0; i < getCount(); ++i)
            duration += getDelay(i);

        // The end frames are counted once. Delays 100, 200 and 300 give 600 * 2 - 100 - 300 = 800,
        // which is 600 forwards plus 200 for the middle frame going back.
        if (includeAutoReverse && isAutoReverse() && getCount() > 1) {
            duration *= 2;

            // Remove the duplicate first and last frames
            duration -= getDelay(0);
            duration -= getDelay(getCount() - 1);
        }

        return duration;
    }

    public void setDuration(int duration) {
        ValidationUtils.nonNegative(duration, "duration");
        // The duration is spread evenly and rounded, so 1000 ms over 3 frames gives 333 ms each
        // and a total of 999 ms. An empty project gets a constant delay of 0.
        setConstantDelay(getCount() == 0 ? 0 : (int) Math.round((double) duration / getCount()));
    }

    public float getAverageDelay() {
        return getCount() == 0 ? 0f : (float) getDuration(false) / getCount();
    }

    public float getFramerate(int index) {
        int delay = getDelay(index);
        return delay == 0 ? 0 : 1000f / delay;
    }

    /**
     * Sets the delay for a specific frame
     */
    public void setDelay(int index, int delay) {
        ValidationUtils.nonNegative(index, "frameIndex");
        ValidationUtils.nonNegative(delay, "delay");

        PhotoEntry entry = mPhotos.get(index);
        if (entry.delay != delay) {
            entry.delay = delay;
            onChanged();
        }
    }

    /**
     * Sets the delay for all frames
     */
    public void setConstantDelay(int value) {
        ValidationUtils.nonNegative(value, "delay");

        // This also stores the value as the constant delay, which replaces a custom-delay -1. The
        // version bumps once, however many frames change.
        boolean changed = mSpeedValue != value;
        mSpeedValue = value;
        for (PhotoEntry entry : mPhotos) {
            if (entry.delay != value)
                changed = true;

            entry.delay = value;
        }

        if (changed)
            onChanged();
    }

    public void clearDelays() {
        setConstantDelay(0);
    }

    public int getRepeat() {
        return mRepeat;
    }

    public void setRepeat(int repeat) {
        ValidationUtils.nonNegative(repeat, "repeat");

        if (mRepeat != repeat) {
            mRepeat = repeat;
            onChanged();
        }
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int quality) {
        // Quality is clamped into the range 1 to 100 rather than rejected.
        if (quality < 1)
            quality = 1;
        else if (quality > 100)
            quality = 100;

        if (mQuality != quality) {
            mQuality = quality;
            onChanged();
        }
    }

    @NonNull
    public SpeedMode getSpeedMode() {
        return mSpeedMode;
    }

    /**
     * Sets the speed mode for the animation maker project. For every mode except CUSTOM_DELAY the frame delays are
     * reset and then derived from value; CUSTOM_DELAY keeps the existing per-frame delays.
     */
    public void setSpeed(@NonNull SpeedMode speedMode, float value) {
        // Every mode except CUSTOM_DELAY first resets all delays to 0, which also clears a -1 left
        // by CUSTOM_DELAY. This bumps the version even when the final delay equals the old one.
        if (speedMode != SpeedMode.CUSTOM_DELAY)
            clearDelays();

        switch (speedMode) {
            case FIXED_FRAMERATE:
                setFramerate(value);
                break;
            case FIXED_DELAY:
                // The float value is truncated to whole milliseconds.
                setConstantDelay((int) value);
                break;
            case FIXED_DURATION:
                setDuration((int) value);
                break;
            case CUSTOM_DELAY:
                // A value of -1 marks per-frame delays. addPhoto, getDelay and getFramerate all
                // branch on it.
                if (mSpeedValue != -1) {
                    mSpeedValue = -1;
                    onChanged();
                }
                break;
        }

        if (mSpeedMode != speedMode) {
            mSpeedMode = speedMode;
            onChanged();
        }
    }

    public void setImageTransformation(int index, @NonNull ImageTransformation value) {
        ValidationUtils.nonNegative(index, "frameIndex");
        PhotoEntry entry = mPhotos.get(index);
        ImageTransformation oldValue = entry.transformation;
        entry.transformation = value;

        if (!oldValue.equals(value))
            onPhotosChanged();
    }

    @NonNull
    public String getNameOrDefault(@NonNull Context context) {
        return hasName() ? getName() : context.getString(R.string.unnamed_project);
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(mName);
    }

    @Nullable
    public String getName() {
        return mName;
    }

    public void setName(@Nullable String value) {
        if (!TextUtils.equals(value, mName)) {
            mName = value;
            onChanged();
        }
    }

    @NonNull
    public Project clone(boolean assignNewIdentity) {
        try {
            Project copy = (Project) super.clone();
            // Observers are never carried over to a clone.
            copy.mPhotosObservable = null;

            if (copy.mResults != null)
                copy.mResults = new ArrayList<AnimationResult>(copy.mResults);

            copy.mPhotos = (ArrayList<PhotoEntry>) copy.mPhotos.clone();
            for (int i = 0; i < copy.mPhotos.size(); ++i)
                copy.mPhotos.set(i, copy.mPhotos.get(i).clone());

            if (assignNewIdentity) {
                copy.mId = generateId(copy);
                // A new identity restarts the version at 0. clone(false) keeps the id, so the
                // clone equals the original and has the same hashCode.
                copy.mVersion = 0;
            }

            return copy;
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    public int getReferenceIndex() {
        return mReferenceIndex;
    }

    public void setReferenceIndex(@Nullable Photo photo) {
        setReferenceIndex(photo == null ? -1 : indexOf(photo));
    }

    public void setReferenceIndex(int referenceIndex) {
        if (mReferenceIndex != referenceIndex) {
            mReferenceIndex = referenceIndex;
            onChanged();
        }
    }

    @Nullable
    public Photo getReferencePhoto() {
        return !isReferenceIndexValid() ? null : getPhoto(mReferenceIndex);
    }

    public boolean isReferenceIndexValid() {
        return mReferenceIndex >= 0 && mReferenceIndex < getCount();
    }

    @NonNull
    public Photo getPhoto(int index) {
        return mPhotos.get(index).photo;
    }

    @Nullable
    public ImageTransformation getReferenceImageTransformation() {
        return !isReferenceIndexValid() ? null : getImageTransformation(mReferenceIndex);
    }

    @NonNull
    public ImageTransformation getImageTransformation(int index) {
        ValidationUtils.nonNegative(index, "frameIndex");
        return mPhotos.get(index).transformation;
    }

    public boolean isReferencePhoto(@Nullable Photo photo) {
        return photo != null && indexOf(photo) == mReferenceIndex;
    }

    public void updatePhoto(@NonNull Photo photo, int index) {
        mPhotos.get(index).photo = photo;
        onPhotosChanged();
    }

    public void updateOverlay(@NonNull Photo photo, int parentIndex, int overlayIndex) {
        mPhotos.get(parentIndex).getOverlay(overlayIndex).photo = photo;
        onPhotosChanged();
    }

    /**
     * Generates the output file that this project would produce given its current state and mimeType
     */
    @NonNull
    public File getOutputFile(@NonNull File outputDirectory, @NonNull String mimeType) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // Output names take the form HYP_<id>_<version>.<ext>, for example HYP_12345_7.gif for
        // "image/gif". Any change bumps the version and therefore produces a different file name.
        return new File(outputDirectory, "HYP_" + getId() + "_" + getVersion() + "." + ext);
    }

    public int getId() {
        return mId;
    }

    public int getVersion() {
        return mVersion;
    }

    public AnimationResult[] getResults() {
        return mResults == null ? new AnimationResult[0] : mResults.toArray(new AnimationResult[mResults.size()]);
    }

    public boolean addResult(@NonNull AnimationResult result) {
        if (mResults == null)
            mResults = new ArrayList<AnimationResult>();

        if (mResults.contains(result))
            return false;

        mResults.add(result);
        onChanged();
        return true;
    }

    public boolean removeResults(@NonNull Collection<AnimationResult> results) {
        if (mResults == null)
            return false;

        // The version bumps whenever a result list exists, even if nothing was removed.
        mResults.removeAll(results);
        onChanged();
        return true;
    }

    public void clearResults() {
        if (mResults != null) {
            // Clearing drops the list to null. getResults and addResult handle that state.
            mResults = null;
            onChanged();
        }
    }

    @Override
    public int hashCode() {
        // Equality and hashing depend only on the id. Photos, settings and name are ignored.
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Project project = (Project) o;
        return mId == project.mId;
    }

    /**
     * Adds photo copies to the project until at least a certain number of milliseconds have been reached
     * @param maxLength The duration in milliseconds to reach
     * @param maxAdded The maximum number of times the photos are repeated
     */
    public void repeatPhotos(int maxLength, int maxAdded) {
        boolean reversed = false;
        int iter = 0;
        int prevLength;

        int currentLength = getDuration(true);

        // iter++ counts passes, so at most maxAdded passes run even if maxLength is never reached.
        while (currentLength < maxLength && iter++ < maxAdded) {
            prevLength = currentLength;

            // Add a reverse
            if (!reversed && isAutoReverse()) {
                reversed = true;

                // On the first pass with auto-reverse, the middle frames are appended in reverse,
                // so A B C D becomes A B C D C B. The project is then copied as it stands. The
                // start value of j is read once, and appends never shift lower indexes.
                for (int j = getCount() - 2; j > 0; --j)
                    copy(getCount(), new Photo[] { getPhoto(j) });

                currentLength = getDuration(true);
                if (currentLength >= maxLength)
                    return;
            }

            // Add a copy of the current photos
            Collection<Photo> photos = getPhotos();
            copy(getCount(), photos.toArray(new Photo[photos.size()]));

            currentLength = getDuration(true);

            // This stops the loop when a full copy adds no time, as with all delays at 0. Without
            // it, the loop could only end on maxAdded.
            if (currentLength == prevLength)
                break;
        }
    }

    @Override
    public @NonNull Project clone() {
        return clone(true);
    }

    private void onPhotosChanged() {
        onChanged();

        if (mPhotosObservable != null && !mSuppressChangeEvents) {
            mPhotosObservable.setChanged();
            mPhotosObservable.notifyObservers(this);
        }
    }

    private void onChanged() {
        // The version wraps to 1 rather than overflowing to a negative number, so it always stays
        // positive. It is embedded in output file names.
        if (mVersion == Integer.MAX_VALUE)
            mVersion = 1;
        else
            mVersion++;
    }

    private static int generateId(Project project) {
        // Identity hashes are not guaranteed unique, and equals compares only this id.
        return System.identityHashCode(project);
    }

    private static class PhotoEntry implements Parcelable, Serializable, Cloneable {
        private static final long serialVersionUID = 0L;

        public static final Creator<PhotoEntry> CREATOR = new Creator<PhotoEntry>() {
            @Override
            public PhotoEntry createFromParcel(Parcel source) {
                return new PhotoEntry(source);
            }

            @Override
            public PhotoEntry[] newArray(int size) {
                return new PhotoEntry[size];
            }
        };

        @NonNull
        public Photo photo;

        @NonNull
        public ImageTransformation transformation;

        public int delay;

        @Nullable
        private ArrayList<PhotoEntry> mOverlays;

        public PhotoEntry(@NonNull Photo photo, @NonNull ImageTransformation transformation, int delay) {
            this.delay = delay;
            this.photo = photo;
            this.transformation = transformation;
        }

        public PhotoEntry(Parcel in) {
            photo = in.readParcelable(Photo.class.getClassLoader());
            transformation = in.readParcelable(ImageTransformation.class.getClassLoader());
            delay = in.readInt();
            // A null overlay list is written as a null typed list and read back as null, so
            // entries without overlays do not allocate a list.
            mOverlays = in.createTypedArrayList(CREATOR);
        }

        public @NonNull List<PhotoEntry> overlays() {
            if (mOverlays == null)
                mOverlays = new ArrayList<PhotoEntry>();

            return mOverlays;
        }

        @NonNull
        public PhotoEntry getOverlay(int overlayIndex) {
            // A never-created overlay list is reported as an index error, not a
            // NullPointerException.
            if (mOverlays == null)
                throw new IndexOutOfBoundsException("No overlays are used.");

            return mOverlays.get(overlayIndex);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public @NonNull PhotoEntry clone() {
            try {
                PhotoEntry copy = (PhotoEntry) super.clone();
                copy.photo = copy.photo.clone();
                copy.transformation = copy.transformation.clone();

                if (copy.mOverlays != null) {
                    copy.mOverlays = (ArrayList<PhotoEntry>) copy.mOverlays.clone();
                    for (int i = 0; i < copy.mOverlays.size(); ++i)
                        copy.mOverlays.set(i, copy.mOverlays.get(i).clone());
                }

                return copy;
            } catch (CloneNotSupportedException e) {
                throw new UnsupportedOperationException(e);
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(photo, flags);
            dest.writeParcelable(transformation, flags);
            dest.writeInt(delay);
            dest.writeTypedList(mOverlays);
        }
    }

    /**
     * Observable.setChanged is protected in java.util. Widening it to public lets the enclosing
     * class call it.
     */
    private class ObservableImpl extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        public Project createFromParcel(Parcel parcel) {
            return new Project(parcel);
        }

        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    public static final Comparator<? super Project> NAME_COMPARATOR = new Comparator<Project>() {
        @Override
        public int compare(Project lhs, Project rhs) {
            // A project with no name sorts as an empty name.
            return String.CASE_INSENSITIVE_ORDER.compare(ObjectUtils.coalesce(lhs.mName, ""), ObjectUtils.coalesce(rhs.mName, ""));
        }
    };
}
