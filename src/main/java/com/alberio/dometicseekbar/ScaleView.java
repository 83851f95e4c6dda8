/*
 * Draws a column of integer labels for a vertical scale, each followed by a dash tick. XML
 * attributes or setters give the min, max, color and a values string. initValues parses that
 * string into mIntValues, and invalidateTextPaintAndMeasurements then measures each label at a
 * fixed text size of 60. onDraw places each label at a height that grows with how far its value is
 * below mMax, and right-aligns every label to the widest one.
 */
package com.alberio.dometicseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a vertical scale of numeric labels, each followed by a tick mark.
 */
public class ScaleView extends View {

    private int mScaleColor = Color.GRAY;
    private int mMin = 0;
    private int mMax = 100;
    /**
     * Starts empty, so a view without a values attribute draws no labels.
     */
    private int mIntValues[] = new int[0];
    /**
     * One measured width per label, index-aligned with mIntValues; onDraw only needs the largest.
     */
    private float[] mTextWidths;
    /**
     * Height from baseline to ascent; onDraw adds half of it to y so a label is centred on its
     * value's position.
     */
    private float mTextHeight;
    private float mTextVerticalOffset;
    private TextPaint mTextPaint;
    private String mValues;
    /**
     * Labels equal to this value are drawn blank, but their tick is still drawn.
     */
    private int mZeroValue;

    public ScaleView(Context context) {
        super(context);
        init(null, 0);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ScaleView, defStyle, 0);

        // Only a color given in XML replaces the gray default.
        if(a.hasValue(R.styleable.ScaleView_scaleColor))
            mScaleColor = a.getColor(R.styleable.ScaleView_scaleColor, mScaleColor);
        mMin = a.getInteger(R.styleable.ScaleView_min, 0);
        mMax = a.getInteger(R.styleable.ScaleView_max, 100);

        // May be null, in which case initValues keeps the empty label list.
        mValues = a.getString(R.styleable.ScaleView_values);
        initValues(mValues);

        // Every attribute has been read by this point; a recycled TypedArray must not be read
        // again.
        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // With right alignment the x passed to drawText is the label's right edge, so all labels
        // end at the same x.
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(mScaleColor);
        // Must run after initValues, because it measures the parsed labels.
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
        mTextPaint.setTextSize(60);
        if(mIntValues != null) {
            mTextWidths = new float[mIntValues.length];
            for(int i = 0; i < mTextWidths.length; i++) {
                mTextWidths[i] = mTextPaint.measureText(String.valueOf(mIntValues[i]));
            }
        }
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // Ascent is negative above the baseline, so negating it gives a positive height.
        mTextHeight = -fontMetrics.ascent;
        mTextVerticalOffset = Math.abs(Math.round(fontMetrics.top - fontMetrics.ascent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the values
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        final int contentHeight = getHeight() - paddingTop - paddingBottom;
        final int range = mMax-mMin;
        float longestStringWidth = 0;
        for(int i = 0; i < mTextWidths.length; i++)
            if(longestStringWidth < mTextWidths[i])
                longestStringWidth = mTextWidths[i];
        // Right edge shared by all labels, so the widest label starts right at the left padding.
        float x = paddingLeft + longestStringWidth;

        for(int i = mIntValues.length-1; i > -1; i--) {
            String value = ((mIntValues[i] == mZeroValue)?" ":String.valueOf(mIntValues[i]));
            // (mMax - value)*contentHeight/range is integer arithmetic and truncates before the
            // float terms are added. Example: min 0, max 100, content height 500 and value 25 give
            // 75*500/100 = 375 below the top padding.
            float y = paddingTop + (mMax - mIntValues[i])*contentHeight/range + mTextHeight/2.0f - mTextVerticalOffset;
            canvas.drawText(value, x, y, mTextPaint);
            //line:
            canvas.drawText("-", x+40.0f, y, mTextPaint);
        }
    }

    public int getScaleColor() {
        return mScaleColor;
    }

    public void setScaleColor(int scaleColor) {
        mScaleColor = scaleColor;
        if(mTextPaint != null)
            mTextPaint.setColor(mScaleColor);
    }

    public int getMin() {
        return mMin;
    }

    public void setMin(int min) {
        // onDraw reads mMin directly for positions; remeasuring happens only when the first label
        // equals the new min.
        mMin = min;
        if(mIntValues != null && mIntValues.length > 0)
            if(mIntValues[0] == min)
                invalidateTextPaintAndMeasurements();
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
        // Same rule as setMin, checked against the last label.
        if(mIntValues != null && mIntValues.length > 0)
            if(mIntValues[mIntValues.length-1] == max)
                invalidateTextPaintAndMeasurements();
    }

    public String getValues() {
        return mValues;
    }

    public void setValues(String values) {
        // Reparses and remeasures without changing mMin or mMax.
        initValues(values);
        invalidateTextPaintAndMeasurements();
    }

    public void setMinMaxValues(int min, int max, String values) {
        mMin = min;
        mMax = max;
        initValues(values);
        invalidateTextPaintAndMeasurements();
    }

    /**
     * Parses "zero;v1,v2,...". The integer before ';' becomes mZeroValue, whose label is drawn
     * blank, and the list after ';' gives the labels. Example: "0;-10,0,10" gives mZeroValue 0 and
     * labels -10, 0 and 10. Spaces around the numbers are ignored, and an empty list gives no
     * labels. Without ';' mZeroValue keeps its earlier value, which starts at 0. A null string
     * leaves the parsed labels unchanged.
     */
    private void initValues(String values) {
        mValues = values;
        if(values != null) {
            if(values.contains(";")) {
                String[] valuesArray = values.split(";");
                if (valuesArray != null && valuesArray.length > 1) {
                    String zeroValue = valuesArray[0];
                    String valuesNoZero = valuesArray[1];
                    mZeroValue = Integer.parseInt(zeroValue.trim());
                    values = valuesNoZero;
                } else {
                    // Covers strings such as "5;", where split drops the trailing empty part and
                    // leaves one element, so no labels result and mZeroValue is kept.
                    values = "";
                }
            }
            // The empty check avoids parsing the single empty string that split would return.
            String[] valuesStrings = values.trim().isEmpty() ? new String[0] : values.split(",");
            mIntValues = new int[valuesStrings.length];
            int i = 0;
            for (String s : valuesStrings) {
                // An item that is not an integer throws NumberFormatException after mIntValues has
                // already been replaced.
                mIntValues[i++] = Integer.parseInt(s.trim());
            }
        }
    }
}
