/*
 * Draws one line of text with a fixed size and color, centred horizontally on its bounds, or
 * turned a quarter turn when vertical. The constructor measures the text once, and those sizes are
 * reported as the intrinsic width and height.
 */
package com.alberio.dometicseekbar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
    private final Paint mPaint;
    private final CharSequence mText;
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    private boolean mIsVertical;
    private static final float TEXT_ROTATION = 270f;

    public TextDrawable(CharSequence text, float textSize, int color, boolean isVertical) {
        mText = text;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(color);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(textSize);
        // Rounded up so the intrinsic width covers the whole measured text.
        mIntrinsicWidth = (int) Math.ceil(mPaint.measureText(mText, 0, mText.length()));
        // With a null argument this returns the font's recommended line spacing, used as the
        // intrinsic height.
        mIntrinsicHeight = mPaint.getFontMetricsInt(null);
        mIsVertical = isVertical;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mIsVertical) {
            // Rotating by -270 degrees equals a 90 degree clockwise turn about the canvas origin,
            // not the bounds. In the turned frame, centerY is used as the x coordinate. The turn is
            // undone afterwards, so what is drawn next is not turned.
            canvas.save();
            canvas.rotate(-TEXT_ROTATION);
            double heightTop = (bounds.height() - mIntrinsicHeight*0.75 - bounds.centerX());
            canvas.drawText(mText, 0, mText.length(), bounds.centerY(), (float)heightTop, mPaint);
            canvas.restore();
        }
        else
            canvas.drawText(mText, 0, mText.length(), bounds.centerX(), bounds.centerY(), mPaint);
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

    /**
     * Alpha and color filter go to the paint, so they apply to later draws.
     */
    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }
}
