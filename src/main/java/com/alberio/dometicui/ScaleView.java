/*
 * Draws a column of integer labels, each followed by a dash, with each label placed by its value
 * between mMin at the bottom and mMax at the top. Values come from a string parsed by initValues,
 * which may name one value whose label is left blank. invalidateTextPaintAndMeasurements fixes the
 * text size and caches each label's width and the font metrics; onDraw uses them to right-align
 * every label at the widest one and to centre it vertically on its position.
 */
package com.alberio.dometicui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 *
 * A custom scale view that can be used together with the AlberioSeekBar.
 */
public class ScaleView extends View {
    private int mScaleColor = Color.GRAY;
    private int mMin = 0;
    private int mMax = 100;
    private String mValues;
    /**
     * Parsed values in string order; empty until a values string is given.
     */
    private int[] mIntValues = new int[0];
    /**
     * Value drawn with its dash but a blank label; 0 unless the values string sets it.
     */
    private int mZeroValue;

    private TextPaint mTextPaint;
    private float[] mTextWidths;
    /**
     * Ascent height, half of which centres each label on its position.
     */
    private float mTextHeight;
    private float mTextVerticalOffset;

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

        if (a.hasValue(R.styleable.ScaleView_scaleColor)) {
            mScaleColor = a.getColor(R.styleable.ScaleView_scaleColor, mScaleColor);
        }
        // Read without hasValue, so a missing min or max falls back to 0 or 100.
        mMin = a.getInteger(R.styleable.ScaleView_min, 0);
        mMax = a.getInteger(R.styleable.ScaleView_max, 100);
        mValues = a.getString(R.styleable.ScaleView_values);
        initValues(mValues);
        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(mScaleColor);

        // Update TextPaint and text measurements from attributes
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
        // Text size is fixed at 60 px, and the widths below depend on it.
        mTextPaint.setTextSize(60);
        if (mIntValues != null) {
            mTextWidths = new float[mIntValues.length];
            for (int i = 0; i < mTextWidths.length; i++) {
                mTextWidths[i] = mTextPaint.measureText(String.valueOf(mIntValues[i]));
            }
        }

        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        mTextHeight = -fontMetrics.ascent;
        // Gap between the font's top and ascent lines, subtracted from each baseline.
        mTextVerticalOffset = Math.abs(Math.round(fontMetrics.top-fontMetrics.ascent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the text.
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        int contentHeight = getHeight() - paddingTop - paddingBottom;
        int range = mMax - mMin;

        float longestStringWidth = 0f;
        // With no values string, mIntValues is empty, so nothing is drawn.
        for (int i = 0; i < mTextWidths.length; i++) {
            if(longestStringWidth < mTextWidths[i]){
                longestStringWidth = mTextWidths[i];
            }
        }

        //We draw the values using the right alignment
        float xPosition = paddingLeft+longestStringWidth;

        for (int i = mIntValues.length-1; i > -1; i--) {
            int value = mIntValues[i];
            String valueString = value == mZeroValue? " ":String.valueOf(value);
            //Higher values are drawn closer to the top of the view
            float yPosition = (mMax-mIntValues[i])*contentHeight/range + paddingTop + mTextHeight/2f - mTextVerticalOffset;
            canvas.drawText(valueString, xPosition, yPosition, mTextPaint);
            // Under right alignment each dash ends 40 px right of the labels' right edge.
            canvas.drawText("-", xPosition + 40, yPosition, mTextPaint);
        }
    }

    public int getScaleColor(){
        return mScaleColor;
    }

    public void setScaleColor(int scaleColor){
        mScaleColor = scaleColor;
        if(mTextPaint!=null){
            mTextPaint.setColor(mScaleColor);
        }
    }

    public int getMin(){
        return mMin;
    }

    public void setMin(int min){
        mMin = min;
        if(mIntValues != null && mIntValues.length > 0 && mIntValues[0] == min) {
            invalidateTextPaintAndMeasurements();
        }
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max){
        mMax = max;
        if(mIntValues != null && mIntValues.length > 0 && mIntValues[mIntValues.length-1] == max) {
            invalidateTextPaintAndMeasurements();
        }
    }

    public String getValues() {
        return mValues;
    }

    public void setValues(String values) {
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
     * The format is an optional "zero;" prefix followed by comma-separated integers, for example
     * "0;-10,0,10". Spaces around the numbers are ignored, and an empty list gives no values. A
     * null string keeps the previous values.
     */
    private void initValues(String values) {
        mValues = values;
        if (values != null) {
            // "5;" splits to just {"5"}, since split drops trailing empty strings, so the list
            // becomes empty and mZeroValue is kept.
            if(values.contains(";")) {
                String[] pair = values.split(";");
                if (pair != null && pair.length > 1) {
                    values = pair[1];
                    // A non-numeric prefix, including the empty one in ";5", makes parseInt throw
                    // NumberFormatException.
                    mZeroValue = Integer.parseInt(pair[0].trim());
                } else {
                    values = "";
                }
            }
            // Checking for empty first avoids splitting "" into one empty string, which parseInt
            // would reject.
            String[] valueStrings = values.trim().isEmpty() ? new String[0] : values.split(",");
            mIntValues = new int[valueStrings.length];
            int valueIndex = 0;
            for (String value : valueStrings) {
                // A non-integer entry throws NumberFormatException, leaving mIntValues partly
                // filled.
                mIntValues[valueIndex] = Integer.parseInt(value.trim());
                valueIndex++;
            }
        }
    }
}
