/*
 * Photo whose image is rendered from text and style settings rather than loaded. createBitmap lays
 * out the text at its measured width and paints it over the background color. writeBitmap renders
 * the same bitmap and also saves it as PNG to the photo's file. Style fields travel through
 * parcels after the base Photo fields, in a fixed order. An instance from createInMemoryOnly has
 * an empty URI and can only be rendered, not written.
 */
package com.belnonia.hyperion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.belnonia.ObjectUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TextPhoto extends Photo
{
	private static final long serialVersionUID = 0;

	public static final Parcelable.Creator<TextPhoto> CREATOR = new Parcelable.Creator<TextPhoto>()
	{
		public TextPhoto createFromParcel(Parcel in)
		{
			return new TextPhoto(in);
		}

		public TextPhoto[] newArray(int size)
		{
			return new TextPhoto[size];
		}
	};

	private @NonNull String mText = "";
	private @NonNull String mTypefaceFamily = "";
	private boolean mBold;
	private boolean mItalic;
	/**
	 * Handed straight to the paint as the text size, in pixels.
	 */
	private float mFontSize = 12;
	private boolean mUnderline;
	/**
	 * ARGB color ints; the background defaults to fully transparent.
	 */
	private int mForeColor = Color.RED;
	private int mBackColor = Color.TRANSPARENT;
	/**
	 * Used as the paint's alignment, which createBitmap offsets for, and parcelled as its ordinal.
	 */
	private @NonNull Align mAlign = Paint.Align.CENTER;

	public TextPhoto(@NonNull Uri fileUri)
	{
		super(fileUri);
	}

	/**
	 * Reads in the same order writeToParcel writes: text, family, size, the bold, italic and
	 * underline bytes, fore and back colors, then the alignment ordinal.
	 */
	private TextPhoto(Parcel in)
	{
		super(in);
		mText = in.readString();
		mTypefaceFamily = in.readString();
		mFontSize = in.readFloat();
		mBold = in.readByte() > 0;
		mItalic = in.readByte() > 0;
		mUnderline = in.readByte() > 0;
		mForeColor = in.readInt();
		mBackColor = in.readInt();
		mAlign = Paint.Align.values()[in.readInt()];
	}

	public TextPhoto(@NonNull File file)
	{
		super(file);
	}

	public static @NonNull
	TextPhoto createInMemoryOnly()
	{
		// Uri.EMPTY marks the photo as in-memory; writeBitmap checks for it and refuses.
		return new TextPhoto(Uri.EMPTY);
	}

	public @NonNull Bitmap createBitmap()
	{
		TextPaint paint = new TextPaint();
		paint.setTextSize(mFontSize);
		paint.setColor(mForeColor);
		paint.setAntiAlias(true);
		paint.setUnderlineText(mUnderline);
		paint.setTypeface(getTypeface());
		paint.setTextAlign(mAlign);
		paint.setStyle(Paint.Style.FILL);
		paint.bgColor = mBackColor;

		Paint bgPaint = new Paint();
		bgPaint.setColor(mBackColor);
		bgPaint.setStyle(Paint.Style.FILL);

		// The layout width is the measured text width, at least 1, so a single line fits without
		// wrapping and empty text still gives a valid layout. It uses spacing multiplier 1, no
		// extra spacing and no font padding.
		StaticLayout textLayout = new StaticLayout(
			mText,
			paint,
			Math.max(1, Math.round(paint.measureText(mText))),
			Layout.Alignment.ALIGN_NORMAL,
			1,
			0,
			false);

		// Bitmap.createBitmap rejects zero sizes, hence the floor of 1 on each side.
		Bitmap bitmap = Bitmap.createBitmap(
			Math.max(1, textLayout.getWidth()),
			Math.max(1, textLayout.getHeight()),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Fills the whole bitmap with the background before any text is drawn.
		canvas.drawPaint(bgPaint);
		float xOffset;
		// The paint's alignment places each line around x = 0, so the origin is shifted to match.
		// For a 200-pixel-wide layout, CENTER draws from x = 100, RIGHT from x = 200, and LEFT
		// from 0.
		switch (mAlign)
		{
			case CENTER:
				xOffset = textLayout.getWidth() / 2f;
				break;
			case RIGHT:
				xOffset = textLayout.getWidth();
				break;
			default:
				xOffset = 0;
				break;
		}
		canvas.translate(xOffset, 0);
		textLayout.draw(canvas);

		return bitmap;
	}

	public @NonNull Bitmap writeBitmap() throws IOException
	{
		if (getUri().equals(Uri.EMPTY))
			throw new IllegalStateException("This is an in-memory photo only.");

		Bitmap bitmap = createBitmap();
		FileOutputStream streamOut = new FileOutputStream(getFile());
		// PNG is lossless, so quality 100 is the only meaningful value; the returned bitmap is the
		// same one that was saved.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, streamOut);
		streamOut.close();

		return bitmap;
	}

	public @NonNull Align getAlign()
	{
		return mAlign;
	}

	public void setAlign(@NonNull Align align)
	{
		mAlign = align;
	}

	public int getBackColor()
	{
		return mBackColor;
	}

	public void setBackColor(int backColor)
	{
		mBackColor = backColor;
	}

	public boolean isBold()
	{
		return mBold;
	}

	public void setBold(boolean bold)
	{
		mBold = bold;
	}

	public int getForeColor()
	{
		return mForeColor;
	}

	public void setForeColor(int foreColor)
	{
		mForeColor = foreColor;
	}

	public boolean isItalic()
	{
		return mItalic;
	}

	public void setItalic(boolean italic)
	{
		mItalic = italic;
	}

	public float getFontSize()
	{
		return mFontSize;
	}

	public void setFontSize(float size)
	{
		mFontSize = size;
	}

	public @NonNull String getText()
	{
		return mText;
	}

	public void setText(String text)
	{
		mText = ObjectUtils.coalesce(text, "");
	}

	public boolean isUnderline()
	{
		return mUnderline;
	}

	public void setUnderline(boolean underline)
	{
		mUnderline = underline;
	}

	public @NonNull Typeface getTypeface()
	{
		int style = Typeface.NORMAL;
		// Combines the two flags into one style, with bold plus italic giving BOLD_ITALIC.
		if (mBold && mItalic)
			style = Typeface.BOLD_ITALIC;
		else if (mBold)
			style = Typeface.BOLD;
		else if (mItalic)
			style = Typeface.ITALIC;
		return Typeface.create(mTypefaceFamily, style);
	}

	public @NonNull String getTypefaceFamily()
	{
		return mTypefaceFamily;
	}

	public void setTypefaceFamily(@NonNull String typefaceFamily)
	{
		mTypefaceFamily = typefaceFamily;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(mText);
		dest.writeString(mTypefaceFamily);
		dest.writeFloat(mFontSize);
		dest.writeByte((byte)(mBold ? 1 : 0));
		dest.writeByte((byte)(mItalic ? 1 : 0));
		dest.writeByte((byte)(mUnderline ? 1 : 0));
		dest.writeInt(mForeColor);
		dest.writeInt(mBackColor);
		// The alignment is stored as its ordinal and restored by indexing Align.values().
		dest.writeInt(mAlign.ordinal());
	}

	@Override
	public @NonNull TextPhoto clone()
	{
		return (TextPhoto)super.clone();
	}
}
