/*
 * Draws a single line of text centred in its bounds, either upright or turned a quarter turn for
 * vertical layouts. The constructor measures the text once with the paint, and those sizes are
 * reported as the intrinsic width and height. The paint also receives the alpha and color filter
 * that callers set.
 */
package com.alberio.dometicui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
    private static final float TEXT_ROTATION = 270;
    private final Paint mPaint;
    private final CharSequence mText;
    private int mIntrinsicHeight;
    private int mIntrinsicWidth;
    private boolean mIsVertical;

    public TextDrawable(CharSequence text, float textSize, int textColor, boolean isVertical) {
        mText = text;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(textColor);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(textSize);
        // The width is rounded up so that the measured text is never clipped by an integer size.
        mIntrinsicWidth = (int) Math.ceil(mPaint.measureText(mText, 0, mText.length()));
        // The recommended line spacing of the font serves as the height.
        mIntrinsicHeight = mPaint.getFontMetricsInt(null);
        mIsVertical = isVertical;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mIsVertical) {
            // Save and restore keep the rotation from affecting anything drawn on the canvas
            // afterwards.
            canvas.save();
            canvas.rotate(-TEXT_ROTATION);
            // After the rotation, x runs along the original y axis, so centerY places the text
            // along the bar and this value offsets the baseline across it.
            double heightTop = bounds.height() - mIntrinsicHeight * 0.75 - bounds.centerX();
            canvas.drawText(mText, 0, mText.length(), bounds.centerY(), (float) heightTop, mPaint);
            canvas.restore();
        } else {
            // With centre alignment, x is the middle of the text and centerY is its baseline, so
            // the glyphs sit above the vertical centre.
            canvas.drawText(mText, 0, mText.length(), bounds.centerX(), bounds.centerY(), mPaint);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public void setAlpha(final int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }
}
