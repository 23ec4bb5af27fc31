package com.belnonia;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Represents a 2D width/height measurement.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public final class Size implements Parcelable, Serializable
{
  private static final long serialVersionUID = 0;

  public final int width;

  public final int height;

  /**
   * Initializes a new instance of the {@link Size} type.
   * @param width The width of the size (must be non-negative)
   * @param height The height of the size (must be non-negative)
   * @throws IllegalArgumentException if either the given width or height is negative
   */
  public Size(int width, int height)
  {
    ValidationUtils.nonNegative(width, "width");
    ValidationUtils.nonNegative(height, "height");
    this.width = width;
    this.height = height;
  }

  // Skips the non-negative checks and relies on writeToParcel having written a validated width,
  // then height.
  private Size(Parcel parcel)
  {
    width = parcel.readInt();
    height = parcel.readInt();
  }

  /**
   * Indicates if the size represents a landscape orientation. Note that a square size will be treated as {@code true}, as though it were landscape.
   */
  public boolean isLandscape()
  {
    return width >= height;
  }

  /**
   * Creates a new instance of the {@link Size} struct with the width and height inverted.
   * @return The {@link Size} struct with the width and height inverted.
   */
  @NonNull
  public Size invert()
  {
    return new Size(height, width);
  }

  /**
   * Returns the lesser of the width and height dimensions.
   * @return The lesser of the width and height dimensions.
   */
  public int getMinimumDim()
  {
    return Math.min(width, height);
  }

  /**
   * Returns the greater of the width and height dimensions.
   * @return The greater of the width and height dimensions.
   */
  public int getMaximumDim()
  {
    return Math.max(width, height);
  }

  /**
   * Indicates if either the width or height of this size are zero.
   * @return {@code true} if either the width or height is zero
   */
  public boolean isZero()
  {
    return width == 0 || height == 0;
  }

  /**
   * Gets the width-height ratio, expressed as a float.
   * @return The ratio of the width and height as a float. Returns 0 if the height or width is zero.
   */
  @SuppressWarnings("unused")
  public float getAspect()
  {
    // Zero height gives 0 instead of infinity or NaN, so both 5x0 and 0x0 give 0.
    if(height == 0) return 0;
    return width / (float)height;
  }

  /**
   * Shorthand for resizing the size while keeping its aspect ratio.
   * @param dim The resized dimension to set the smaller dimension of the size to.
   * @return The resized size.
   * @throws IllegalArgumentException if the dimension is negative.
   */
  @NonNull
  public Size resize(int dim)
  {
    return resize(dim, true);
  }

  @SuppressWarnings("SameParameterValue")
  @NonNull
  public Size resize(int dim, boolean keepAspect)
  {
    // Negative dim throws before any size is built.
    ValidationUtils.nonNegative(dim, "dim");

    if(!keepAspect)
    {
      return new Size(dim, dim);
    }
    else
    {
      // scale the larger dimension by the ratio of the larger to the smaller dimension
      int resizedLarger = isLandscape()
        ? Math.round(getAspect() * dim)
        : (width == 0 ? 0 : Math.round((float)height / width * dim));
      // Example: 1920x1080 resized to 540 gives round(1.7778 * 540) = 960, so 960x540. 1080x1920
      // gives 540x960. A square counts as landscape, so 100x100 resized to 50 gives 50x50.
      if(isLandscape())
      {
        return new Size(resizedLarger, dim);
      }
      else
      {
        return new Size(dim, resizedLarger);
      }
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if(this == obj) return true;
    // Compares exact classes. Size is final, so this matches an instanceof check.
    if(obj == null || !Size.class.equals(obj.getClass()))
    {
      return false;
    }
    Size target = (Size)obj;
    return height == target.height && width == target.width;
  }

  @Override
  public int hashCode()
  {
    int result = width;
    // Mixes both fields with 31, so sizes equal by equals() share a hash. 3x4 gives 97.
    result = 31 * result + height;
    return result;
  }

  @SuppressWarnings("HardCodedStringLiteral")
  @Override
  public String toString()
  {
    return width + "x" + height;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Order must match the Parcel constructor: width, then height.
    dest.writeInt(width);
    dest.writeInt(height);
  }

  @SuppressWarnings("UnusedDeclaration")
  public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>()
  {
    @Override
    public Size createFromParcel(Parcel source)
    {
      return new Size(source);
    }

    @Override
    public Size[] newArray(int size)
    {
      return new Size[size];
    }
  };
}
