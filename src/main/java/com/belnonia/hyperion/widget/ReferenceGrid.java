/*
 * Draws a square grid of dashed lines centered in the view, and can let a pinch gesture change how
 * many lines it has. setLines sizes mPoints at eight floats per line (one vertical and one
 * horizontal segment) and resets the cached size, so onDraw recomputes coordinates only when the
 * line count or the view size changes. Every segment is drawn twice, with two paints whose dash
 * patterns are offset by one dash length, so their colors alternate along each line. Touches reach
 * the ScaleGestureDetector only while setAdjustGrid(true) is in effect, and its listener maps the
 * pinch span ratio to a line count between 2 and 10.
 */
package com.belnonia.hyperion.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.belnonia.hyperion.R;

public class ReferenceGrid extends View
{
	private static final int ADJUST_MIN_LINES = 2;
	private static final int ADJUST_MAX_LINES = 10;
	private final Paint mPaint = new Paint();
	private final Paint mPaintAlt = new Paint();
	private int mLines;
	private boolean mAdjustGrid;
	/**
	 * Endpoints for canvas.drawLines: for line i, floats i*8 to i*8+3 hold the vertical segment
	 * and i*8+4 to i*8+7 the horizontal one.
	 */
	private float[] mPoints = new float[4];
	/**
	 * Width and height that mPoints was last computed for; setLines sets both to -1 so the next
	 * onDraw always recomputes.
	 */
	private int mLastWidth;
	private int mLastHeight;
	private ScaleGestureDetector mScaleGestureDetector;

	public ReferenceGrid(Context context)
	{
		super(context);
		init();
	}

	public ReferenceGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ReferenceGrid(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.reference_grid_stroke_width));
		mPaintAlt.set(mPaint);

		Resources r = getContext().getResources();
		final float dashLength = r.getInteger(R.integer.reference_grid_dash_length);
		mPaint.setColor(getResources().getColor(R.color.reference_grid));
		mPaint.setPathEffect(new DashPathEffect(new float[] {dashLength, dashLength}, 0));
		mPaintAlt.setColor(getResources().getColor(R.color.reference_grid_alt));
		// The phase of one dash length shifts this pattern so its dashes fall in the gaps of
		// mPaint's pattern, filling each line with alternating colors.
		mPaintAlt.setPathEffect(new DashPathEffect(
			new float[] {dashLength, dashLength}, dashLength));

		setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
		setLayerType(View.LAYER_TYPE_SOFTWARE, mPaintAlt);

		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		final int displayDim = Math.min(display.getWidth(), display.getHeight());

		mScaleGestureDetector = new ScaleGestureDetector(getContext(), new GestureListener(displayDim));

		// Starts with two lines in each direction, which splits the square into 3 by 3 cells.
		setLines(2);
		setAdjustGrid(false); // Turn off clickable and focusable
	}

	public boolean isAdjustGrid()
	{
		return mAdjustGrid;
	}

	public void setAdjustGrid(boolean adjustGrid)
	{
		mAdjustGrid = adjustGrid;
		setClickable(adjustGrid);
		setFocusable(adjustGrid);
	}

	public int getLines()
	{
		return mLines;
	}

	public void setLines(int lines)
	{
		if (lines < 0) { lines = 0; } // Underflow check
		if (mLines != lines)
		{
			mLines = lines;
			// Two segments of four coordinates per line; a count of 0 gives an empty array, and
			// onDraw then draws nothing.
			mPoints = new float[mLines * 4 * 2];
			mLastHeight = -1;
			mLastWidth = -1;
		}

		invalidate();
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event)
	{
		if (mAdjustGrid)
		{
			// Falls back to the normal View handling when the detector reports it did not handle
			// the event; while adjusting is off the view consumes no touches, so they go on to
			// other views.
			return mScaleGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (mPoints.length != 0)
		{
			// The view's own size, not the clip's, which a partial redraw makes smaller or offset.
			int w = getWidth();
			int h = getHeight();

			if (w != mLastWidth || h != mLastHeight)
			{
				mLastWidth = w;
				mLastHeight = h;
				float minDim = Math.min(w, h);
				// Offsets that center the square grid inside the view.
				float x = (w - minDim) / 2;
				float y = (h - minDim) / 2;
				// Example: a 1080 by 1920 view with 2 lines gives minDim 1080, x 0, y 420 and d
				// 360, so the vertical lines sit at x 360 and 720 and run from y 420 to 1500.
				float d = minDim / (mLines + 1);

				for (int i = 0; i < mLines; i++)
				{
					int pi = i * 8;
					float xi = x + (i + 1) * d;
					mPoints[pi] = xi;
					mPoints[pi + 1] = y;
					mPoints[pi + 2] = xi;
					mPoints[pi + 3] = y + minDim;

					float yi = y + (i + 1) * d;
					mPoints[pi + 4] = x;
					mPoints[pi + 5] = yi;
					mPoints[pi + 6] = x + minDim;
					mPoints[pi + 7] = yi;
				}
			}

			canvas.drawLines(mPoints, mPaint);
			canvas.drawLines(mPoints, mPaintAlt);
		}
	}

	private class GestureListener implements ScaleGestureDetector.OnScaleGestureListener
	{
		private final float mDisplayDim;

		private float mSpanStart;

		private int mLinesStart;

		public GestureListener(int displayDim)
		{
			mDisplayDim = displayDim;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float span = detector.getCurrentSpan();

			// A pinch that brings the fingers together shrinks the span and raises the scale,
			// adding lines; spreading them removes lines. Example: starting at 4 lines with span
			// 400, a span of 200 gives scale 2 and 8 lines.
			float scale = mSpanStart / span;
			int lines = Math.round(mLinesStart * scale);
			if (lines < ADJUST_MIN_LINES || lines > ADJUST_MAX_LINES)
			{
				// Clamps to 2 to 10 lines, so for example a computed 14 becomes 10.
				if (lines < ADJUST_MIN_LINES) { lines = ADJUST_MIN_LINES; }
				if (lines > ADJUST_MAX_LINES) { lines = ADJUST_MAX_LINES; }
			}

			if (lines != mLines) { setLines(lines); }

			// At the maximum, the start point is rebased to the current span, so reversing the
			// pinch lowers the count at once instead of first needing the span to return to where
			// 10 was reached.
			if (mLines == ADJUST_MAX_LINES)
			{
				mSpanStart = span;
				mLinesStart = mLines;
			}
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// Refuses to start the gesture while adjusting is off, so no line change can happen.
			if (!mAdjustGrid)
			{
				return false;
			}

			mSpanStart = detector.getCurrentSpan();
			mLinesStart = mLines;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{

		}
	}
}
