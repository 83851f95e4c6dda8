/*
 * Draws one seek bar track: a pill-shaped background band, an optional gradient segment between a
 * start value and the current progress, and an optional balloon bitmap labelled with the progress
 * number. The constructor clamps progress and start into the range spanned by start and end, and
 * clamps the animation value to 20..100. draw then maps values to pixels along the bar, measured
 * from the max end. The gradient appears only when colors exist and progress lies below the start;
 * the balloon is drawn last so it sits on top.
 */
package com.alberio.dometicseekbar;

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

public class TailDrawable extends Drawable {

    private Paint mPaint;
    private Bitmap mBalloonBmp;
    private int[] mColors;
    private int mProgress;
    private int mStartProgress;
    private int mBackgroundColor;
    private boolean mIsVertical;
    private int mMinProgress;
    private int mMaxProgress;
    private int mRange;
    private int mThumbLength = BAR_THICKNESS;
    private int mBarThickness = BAR_THICKNESS;
    private int mTextSize;
    private static final int BAR_THICKNESS = 24;
    private static final float RADIUS = 0f;
    /**
     * Lower bound for the gradient's animation value: 20 gives alpha 51 of 255, so the segment
     * never vanishes fully.
     */
    static final int MIN_ANIMATION_PROGRESS = 20;
    private int mAnimationProgress;

    public TailDrawable(int progress, int startProgress, int[] colors, int backgroundColor,
            boolean isVertical, int start, int end, int thumbLength, int barThickness,
            Bitmap balloonBmp, int textSize, boolean balloonTextInSameSizeAsBmp, int animationProgress) {
        // start and end may come in either order; the smaller is treated as the minimum.
        if(startProgress < Math.min(start, end))
            startProgress = Math.min(start, end);
        if(startProgress > Math.max(start, end))
            startProgress = Math.max(start, end);
        mProgress = progress;
        mStartProgress = startProgress;
        mColors = colors;
        mBackgroundColor = backgroundColor;
        mIsVertical = isVertical;
        mMinProgress = Math.min(start, end);
        mMaxProgress = Math.max(start, end);
        mThumbLength = thumbLength;
        mBarThickness = barThickness;
        mBalloonBmp = balloonBmp;
        mTextSize = textSize;
        mAnimationProgress = animationProgress;
        // Never negative, since the bounds were ordered above.
        mRange = mMaxProgress - mMinProgress;
        mPaint = new Paint();
        mPaint.setColor(mBackgroundColor);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setStrokeWidth(0f);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);

        if(mStartProgress < mMinProgress)
            mStartProgress = mMinProgress;
        if(mStartProgress > mMaxProgress)
            mStartProgress = mMaxProgress;

        if(mProgress < mMinProgress)
            mProgress = mMinProgress;
        if(mProgress > mMaxProgress)
            mProgress = mMaxProgress;

        if(mAnimationProgress > 100)
            mAnimationProgress = 100;
        if(mAnimationProgress < MIN_ANIMATION_PROGRESS)
            mAnimationProgress = MIN_ANIMATION_PROGRESS;
    }

    @Override
    public void draw(Canvas canvas) {
        // With equal start and end nothing is drawn, and the divisions by mRange below never see
        // zero.
        if(mRange != 0) {
            Rect backgroundBounds = getBounds();
            Rect drawBounds = new Rect(backgroundBounds.left, backgroundBounds.top,
                    backgroundBounds.right, backgroundBounds.bottom);
            // Cross-axis size of the bounds: the width for a vertical bar, the height for a
            // horizontal one.
            int maxRectSide = (mIsVertical ? backgroundBounds.width() : backgroundBounds.height());
            // Example: a 40 px wide vertical bar with thickness 24 gives 16, so the band is inset
            // by 8 on each side; bounds thinner than the thickness get no inset.
            int barDelta = (maxRectSide > mBarThickness ? maxRectSide - mBarThickness : 0);

            RectF backgroundRect = new RectF(backgroundBounds.left,
                    backgroundBounds.top + barDelta/2,
                    backgroundBounds.right,
                    backgroundBounds.bottom - barDelta/2);
            if (mIsVertical)
                backgroundRect = new RectF(backgroundBounds.left + barDelta/2,
                        backgroundBounds.top,
                        backgroundBounds.right - barDelta/2,
                        backgroundBounds.bottom);

            float min = (mIsVertical ? backgroundRect.left : backgroundRect.top);
            float max = (mIsVertical ? backgroundRect.right : backgroundRect.bottom);

            // Half the band's thickness, which rounds both ends into semicircles.
            float radius = (max - min) / 2;
            canvas.drawRoundRect(backgroundRect, radius, radius, mPaint);

            // Track length left once the thumb is excluded; only the vertical progress uses it.
            int len = (mIsVertical ? drawBounds.height() : drawBounds.width()) - mThumbLength;
            int barLength = (mIsVertical ? drawBounds.height() : drawBounds.width());
            // Positions are measured from the max end, which maps to 0. Example: length 400, min 0,
            // max 100 and start 25 give 300. The vertical progress uses len, so the thumb length
            // is kept inside the bounds.
            double y0 = (double) (barLength * (mMaxProgress - mStartProgress)) / mRange;
            double y = (double) (barLength * (mMaxProgress - mProgress)) / mRange;
            if (mIsVertical)
                y = (double) (len * (mMaxProgress - mProgress)) / mRange;

            int x = 0;
            int yc = 0;
            // Centres the balloon across the bar with its bottom edge on the progress position; x
            // and yc are not offset by the bounds' left or top.
            if(mBalloonBmp != null) {
                x = (maxRectSide - mBalloonBmp.getWidth()) / 2;
                yc = (int)Math.round(y) - mBalloonBmp.getHeight();
            }

            // Only the balloon is drawn when there are no colors or the progress is not below the
            // start.
            if (mColors == null || mColors.length < 1 || mStartProgress <= mProgress) {
                drawBalloon(canvas, x, yc);
            } else {
                Rect r;
                GradientDrawable.Orientation gradientOrientation;

                if (mIsVertical) {
                    // Moves the progress end of the segment further from the max end by the thumb
                    // length.
                    if (mStartProgress > mProgress)
                        y += mThumbLength;
                    // The rectangle always runs from the smaller to the larger position, and the
                    // gradient orientation follows which end is the start.
                    if (y < y0) {
                        r = new Rect(drawBounds.left, (int) Math.round(y), drawBounds.right, (int) Math.round(y0));
                        gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
                    }
                    else {
                        r = new Rect(drawBounds.left, (int) Math.round(y0), drawBounds.right, (int) Math.round(y));
                        gradientOrientation = GradientDrawable.Orientation.BOTTOM_TOP;
                    }
                    // Narrows the segment to the band's thickness, matching the background inset.
                    r.left += barDelta/2;
                    r.right -= barDelta/2;
                }
                else {
                    if (y <= y0) {
                        r = new Rect((int) Math.round(y), drawBounds.top, (int) Math.round(y0), drawBounds.bottom);
                        gradientOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
                    }
                    else {
                        r = new Rect((int) Math.round(y0), drawBounds.top, (int) Math.round(y), drawBounds.bottom);
                        gradientOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
                    }
                }

                GradientDrawable d = new GradientDrawable(gradientOrientation, mColors);

                // setCornerRadii takes pairs for top-left, top-right, bottom-right and
                // bottom-left, so startRadius shapes the first two corners and endRadius the last
                // two. Each radius is either RADIUS, a square corner, or half the segment
                // thickness for a rounded one.
                float startRadius = RADIUS;
                float endRadius = RADIUS;
                if(mStartProgress == mMinProgress) {
                    endRadius = (mIsVertical ? r.right - r.left : r.bottom - r.top) / 2f;
                }
                else if(mStartProgress == mMaxProgress) {
                    startRadius = (mIsVertical ? r.right - r.left : r.bottom - r.top) / 2f;
                }
                if(mProgress > mStartProgress) {
                    startRadius = (mIsVertical ? r.right - r.left : r.bottom - r.top) / 2f;
                }
                else if(mProgress < mStartProgress) {
                    endRadius = (mIsVertical ? r.right - r.left : r.bottom - r.top)/2f;
                }
                d.setCornerRadii(new float[]{startRadius, startRadius, startRadius, startRadius,
                        endRadius, endRadius, endRadius, endRadius});
                d.setShape(GradientDrawable.RECTANGLE);

                // Maps 20..100 to alpha 51..255; for example 50 gives 50*255/100 = 127.
                d.setAlpha(mAnimationProgress * 255 / 100);

                d.setBounds(r);
                d.draw(canvas);

                drawBalloon(canvas, x, yc);
            }
        }
    }

    /**
     * Draws nothing without a bitmap. The progress number is drawn in white, centred horizontally
     * over the bitmap, with its baseline at the bitmap's vertical centre.
     */
    private void drawBalloon(Canvas canvas, int x, int y) {
        if(mBalloonBmp != null) {
            canvas.drawBitmap(mBalloonBmp, x, y, mPaint);

            String text = String.valueOf(mProgress);
            TextDrawable drawableText = new TextDrawable(text, mTextSize, Color.WHITE, false);
            drawableText.setBounds(x, y, x + mBalloonBmp.getWidth(), y + mBalloonBmp.getHeight());
            drawableText.draw(canvas);
        }
    }

    /**
     * Alpha from callers is not applied here; the gradient's alpha comes from mAnimationProgress.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent, so the bounds are not treated as fully covered.
        return PixelFormat.TRANSLUCENT;
    }
}
