/*
 * Draws a horizontal or vertical bar made of a rounded background track, a gradient fill between a
 * start value and the current value, and an optional balloon bitmap labelled with the value. The
 * constructor orders the min and max bounds, clamps the start and current values into that range
 * and the fade percentage into 20 to 100, then sets up the paint shared by track and balloon. draw
 * maps the values to pixel offsets along getBounds(), then paints the track, the fill and the
 * balloon in that order.
 */
package com.alberio.dometicui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/*
 * This class takes the necessary parameters and uses the canvas to draw the actual seekbar.
 */
public class TailDrawable extends Drawable {
    /**
     * Zero is used both as the paint's stroke width and as the default square corner radius for
     * the fill's ends.
     */
    private static final float RADIUS = 0.0f;
    private static final int BAR_THICKNESS = 24;
    /**
     * Lowest fade percentage kept by the constructor, so the fill never drops below about a fifth
     * of full opacity.
     */
    static final int MIN_ANIMATION_PROGRESS = 20;

    private int mProgress;
    private int[] mColors;
    private boolean mIsVertical;
    private int mBackgroundColor;
    private int mMinProgress;
    private int mMaxProgress;
    private int mRange;
    private int mThumbLength = BAR_THICKNESS;
    private int mBarThickness = BAR_THICKNESS;
    private int mStartProgress;
    private Bitmap mBalloonBmp;
    private Paint mPaint;
    private int mTextSize;
    private int mAnimationProgress;

    /**
     * The balloon bitmap may be null, in which case only the track and fill are drawn.
     */
    public TailDrawable(final int progress, final int startProgress, final int[] colors, final int backgroundColor,
                        final boolean isVertical, final int minProgress, final int maxProgress, final int thumbLength, final int barThickness,
                        final Bitmap balloonBmp, final int textSize, final boolean isIndicatorTextOpaque, final int animationProgress) {
        // The start is clamped against the ordered bounds, so it ends up within the range and keeps
        // its value even when minProgress exceeds maxProgress.
        int validStartProgress = startProgress;

        // Make sure the mStartProgress is in the valid progress value range
        if (startProgress < Math.min(minProgress, maxProgress)) {
            validStartProgress = Math.min(minProgress, maxProgress);
        }
        if (validStartProgress > Math.max(minProgress, maxProgress)) {
            validStartProgress = Math.max(minProgress, maxProgress);
        }

        mProgress = progress;
        mStartProgress = validStartProgress;
        mColors = colors;
        mBackgroundColor = backgroundColor;
        mIsVertical = isVertical;
        // The bounds are stored ordered, so min 100 and max 0 become mMinProgress 0 and
        // mMaxProgress 100.
        mMinProgress = Math.min(minProgress, maxProgress);
        mMaxProgress = Math.max(minProgress, maxProgress);
        mThumbLength = thumbLength;
        mBarThickness = barThickness;
        mBalloonBmp = balloonBmp;
        mTextSize = textSize;
        mAnimationProgress = animationProgress;
        // Zero when both bounds are equal, which makes draw return before it divides by the range.
        mRange = mMaxProgress - mMinProgress;

        mPaint = new Paint();
        mPaint.setColor(mBackgroundColor);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(RADIUS);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);

        if (mStartProgress < mMinProgress) {
            mStartProgress = mMinProgress;
        }
        if (mStartProgress > mMaxProgress) {
            mStartProgress = mMaxProgress;
        }
        // The current value is clamped like the start, so positions computed in draw stay within
        // the bar length.
        if (mProgress < mMinProgress) {
            mProgress = mMinProgress;
        }
        if (mProgress > mMaxProgress) {
            mProgress = mMaxProgress;
        }
        // The fade percentage is kept in 20..100, so the fill alpha in draw ranges from 51 to 255,
        // with 50 giving 127.
        if (mAnimationProgress > 100) {
            mAnimationProgress = 100;
        }
        if (mAnimationProgress < MIN_ANIMATION_PROGRESS) {
            mAnimationProgress = MIN_ANIMATION_PROGRESS;
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        // Every position below is divided by mRange, so a zero range draws nothing at all.
        if (mRange == 0) {
            return;
        }

        final Rect bounds = getBounds();
        final Rect bar = new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);

        // Size of the bounds across the bar direction
        final int crossSize = mIsVertical ? bounds.width() : bounds.height();

        // Calculate the margin left on both sides of the bar
        final int barMargin = crossSize > mBarThickness ? crossSize - mBarThickness : 0;
        // The track is centred across the bounds: a 60 px cross size with a thickness of 24 leaves
        // a margin of 36, which gives 18 px on each side.
        final RectF barRect = new RectF(bounds.left, bounds.top + barMargin / 2, bounds.right, bounds.bottom - barMargin / 2);

        if (mIsVertical) {
            barRect.set(bounds.left + barMargin / 2, bounds.top, bounds.right - barMargin / 2, bounds.bottom);
        }

        // Half the track thickness is used as the corner radius, so both ends become semicircles.
        final float halfHeight = mIsVertical ? (barRect.right - barRect.left) / 2 : (barRect.bottom - barRect.top) / 2;

        // Draw the bar background
        canvas.drawRoundRect(barRect, halfHeight, halfHeight, mPaint);

        // Calculate the balloon position
        final int barLength = mIsVertical ? bar.height() : bar.width();
        // The vertical layout maps values onto the length minus the thumb, so a thumb still fits
        // at the far end.
        final int availableSpace = barLength - mThumbLength;
        final double startPosition = barLength * (mMaxProgress - mStartProgress) / (double) mRange;
        // Offsets grow as the value falls toward the minimum: with a length of 200, range 0..100
        // and progress 25, the position is 200 * 75 / 100 = 150.
        double position = barLength * (mMaxProgress - mProgress) / (double) mRange;

        if (mIsVertical) {
            // In the vertical layout, a thumb of 24 leaves 176 px, so the same progress of 25 maps
            // to 176 * 75 / 100 = 132.
            position = availableSpace * (mMaxProgress - mProgress) / (double) mRange;
        }

        int balloonLeft = 0;
        int balloonTop = 0;

        // The balloon is centred across the bar and its bottom edge sits on the value's position;
        // these offsets are measured from the canvas origin, not from the bounds' left and top.
        if (mBalloonBmp != null) {
            balloonLeft = (crossSize - mBalloonBmp.getWidth()) / 2;
            balloonTop = (int) (Math.round(position) - mBalloonBmp.getHeight());
        }

        // Draw the progress bar
        if (mColors != null && mColors.length >= 1 && mStartProgress > mProgress) {
            GradientDrawable.Orientation orientation;
            Rect rect;

            if (mIsVertical) {
                if (mStartProgress > mProgress) {
                    // The thumb length is added so that the vertical fill reaches past the thumb
                    // at the current value.
                    position = position + mThumbLength;
                }

                // The rectangle always runs from the smaller offset to the larger one, and the
                // gradient direction follows which end is the start.
                if (position < startPosition) {
                    orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                    rect = new Rect(bar.left, (int) Math.round(position), bar.right, (int) Math.round(startPosition));
                } else {
                    orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                    rect = new Rect(bar.left, (int) Math.round(startPosition), bar.right, (int) Math.round(position));
                }

                // Only the vertical fill is narrowed by the track margin; the horizontal fill
                // keeps the full bounds height.
                rect.left += barMargin / 2;
                rect.right -= barMargin / 2;
            } else if (position > startPosition) {
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                rect = new Rect((int) Math.round(startPosition), bar.top, (int) Math.round(position), bar.bottom);
            } else {
                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                rect = new Rect((int) Math.round(position), bar.top, (int) Math.round(startPosition), bar.bottom);
            }

            final GradientDrawable drawable = new GradientDrawable(orientation, mColors);
            float radiusStart = RADIUS;
            float radiusEnd = RADIUS;

            // A start at either bound gets a rounded end that matches the track's semicircle; a
            // value below the start also rounds the start side.
            if (mStartProgress == mMinProgress) {
                radiusStart = mIsVertical ? (rect.right - rect.left) / 2f : (rect.bottom - rect.top) / 2f;
            } else if (mStartProgress == mMaxProgress) {
                radiusEnd = mIsVertical ? (rect.right - rect.left) / 2f : (rect.bottom - rect.top) / 2f;
            }

            if (mProgress > mStartProgress) {
                radiusEnd = mIsVertical ? (rect.right - rect.left) / 2f : (rect.bottom - rect.top) / 2f;
            } else if (mProgress < mStartProgress) {
                radiusStart = mIsVertical ? (rect.right - rect.left) / 2f : (rect.bottom - rect.top) / 2f;
            }

            // GradientDrawable reads these values as x and y radius pairs for the top-left,
            // top-right, bottom-right and bottom-left corners, so the end radius rounds the top
            // edge and the start radius rounds the bottom edge.
            drawable.setCornerRadii(new float[] {
                radiusEnd, radiusEnd, radiusEnd, radiusEnd, radiusStart, radiusStart, radiusStart, radiusStart
            });

            drawable.setShape(GradientDrawable.RECTANGLE);

            // Convert the alpha from 0 - 100 to 0 - 255
            drawable.setAlpha(mAnimationProgress * 255 / 100);
            drawable.setBounds(rect);
            drawable.draw(canvas);
        }

        // Drawn last so the balloon and its text lie on top of the fill.
        drawBalloon(canvas, balloonLeft, balloonTop);
    }

    /**
     * The label is a TextDrawable laid over the bitmap's bounds, so its text is centred on the
     * balloon.
     */
    private void drawBalloon(final Canvas canvas, final int balloonLeft, final int balloonTop) {
        if (mBalloonBmp != null) {
            canvas.drawBitmap(mBalloonBmp, balloonLeft, balloonTop, mPaint);

            // Draw the indicator text
            final String text = String.valueOf(mProgress);
            // The text is always white and horizontal, whatever the bar's orientation.
            final TextDrawable indicator = new TextDrawable(text, mTextSize, Color.WHITE, false);

            indicator.setBounds(balloonLeft, balloonTop, mBalloonBmp.getWidth() + balloonLeft, mBalloonBmp.getHeight() + balloonTop);
            indicator.draw(canvas);
        }
    }

    @Override
    public int getOpacity() {
        // The rounded ends and the faded fill leave parts uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
    }
}
