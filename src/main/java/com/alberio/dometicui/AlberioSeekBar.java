/*
 * Extends SeekBar so one control can lie horizontally or stand vertically, and every progress
 * change rebuilds both its background and its thumb. A vertical bar is measured with width and
 * height swapped, drawn on a canvas rotated by -90 degrees, and reads touch Y from its bottom end.
 * Touches and setProgress both go through setProgressInternally, which clamps to 0..getMax(),
 * rebuilds the TailDrawable background and the thumb layers, and calls the listener only when the
 * value changes. Progress is stored from 0 and shown with mMinDisplayableValue added, and a
 * Handler loop can pulse the background by feeding TailDrawable an animation level.
 */
package com.alberio.dometicui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

/**
 * A SeekBar supporting horizontal and vertical orientation, tails and show text/image/animation when moving.
 */
public class AlberioSeekBar extends SeekBar {

    /**
     * Values for mOrientation, also read from the orientation attribute; every check compares
     * against VERTICAL_ORIENTATION, so any other value is handled as horizontal.
     */
    public static final int HORIZONTAL_ORIENTATION = 0;
    public static final int VERTICAL_ORIENTATION = 1;

    private int mOrientation = HORIZONTAL_ORIENTATION;
    /**
     * Internal progress, before the display offset, at which the resting thumb shows the filled
     * ring; TailDrawable receives it with the offset added.
     */
    private int mStartProgress;
    /**
     * Pixel size from getDimensionPixelSize, used for both the thumb text and the TailDrawable
     * text.
     */
    private int mTextSize = 1;
    private int mBackgroundColor = Color.GRAY;
    private int mThumbColor = Color.GRAY;
    private int mTintColor = Color.GREEN;
    private int mDisabledColor = Color.DKGRAY;
    private int mMinDisplayableValue; //The minimum value the SeekBar can show
    private int mMaxDisplayableValue = 100; //The maximum value that the SeekBar can show
    private boolean mShowBalloon = true;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set and the balloon is
     * on, the thumb drops its value text and the background gets the balloon bitmap.
     */
    private boolean mIsMoving;

    /**
     * Kept here instead of being passed to SeekBar, so the superclass listener stays unset and
     * callbacks come only from the fire methods below.
     */
    private SeekBar.OnSeekBarChangeListener mOnChangeListener;

    // The angle in degrees used to rotate the bar into vertical orientation
    private static final float ROTATION_ANGLE = -90;
    // The length of one step is the AlberioSeekBar's total length(pixels) divided by the maximum value
    private float mStepLength;
    /**
     * Half a step; a remainder beyond it rounds a touch up to the next step.
     */
    private float mHalfStepLength;
    /**
     * Element 0 is also the thumb text colour; the whole array is passed to TailDrawable only
     * while enabled.
     */
    private int[] mTailColors;

    //Animation params
    private boolean showAnimation;
    /**
     * Level handed to TailDrawable, bounced between TailDrawable.MIN_ANIMATION_PROGRESS and 100.
     */
    private int mAnimationProgress = TailDrawable.MIN_ANIMATION_PROGRESS;
    /**
     * Signed increment that flips between +ANIMATION_STEP and -ANIMATION_STEP at either end.
     */
    private int mAnimationStep = ANIMATION_STEP;
    /**
     * Built without a Looper argument, so it binds to the constructing thread's Looper and each
     * animation tick runs there.
     */
    private Handler mHandler = new Handler();
    private static final int ANIMATION_DELAY = 100;
    private static final int ANIMATION_STEP = 5;

    public AlberioSeekBar(Context context) {
        super(context);
        init(null, 0);
    }

    public AlberioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AlberioSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Reads the styled attributes over the field defaults, then sets the internal range so that
     * progress 0 shows mMinDisplayableValue; min 16 and max 30 give getMax() 14. setProgress(0)
     * runs last because building the drawables needs mTailColors and the range.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.AlberioSeekBar, defStyle, 0);
        mOrientation = HORIZONTAL_ORIENTATION;
        // Replaced by the thumb that setProgress(0) builds at the end of init.
        setThumb(getResources().getDrawable(R.drawable.thumb_image));
        // This goes to the override below, which only stores the colour, so without a
        // backgroundColor attribute the track colour given to TailDrawable is transparent rather
        // than the gray field default.
        setBackgroundColor(Color.TRANSPARENT);

        try {
            if (a.hasValue(R.styleable.AlberioSeekBar_orientation)) {
                mOrientation = a.getInteger(R.styleable.AlberioSeekBar_orientation, mOrientation);
            }
            
            if(a.hasValue(R.styleable.AlberioSeekBar_startProgress)) {
                mStartProgress = a.getInteger(R.styleable.AlberioSeekBar_startProgress, mStartProgress);
            }

            if (a.hasValue(R.styleable.AlberioSeekBar_textSize)) {
                mTextSize = a.getDimensionPixelSize(R.styleable.AlberioSeekBar_textSize, mTextSize);
            }

            if (a.hasValue(R.styleable.AlberioSeekBar_backgroundColor)) {
                mBackgroundColor = a.getColor(R.styleable.AlberioSeekBar_backgroundColor, mBackgroundColor);
            }

            if (a.hasValue(R.styleable.AlberioSeekBar_thumbColor)) {
                mThumbColor = a.getColor(R.styleable.AlberioSeekBar_thumbColor, mThumbColor);
            }

            if (a.hasValue(R.styleable.AlberioSeekBar_tintColor)) {
                mTintColor = a.getColor(R.styleable.AlberioSeekBar_tintColor, mTintColor);
            }

            if (a.hasValue(R.styleable.AlberioSeekBar_disabledColor)) {
                mDisabledColor = a.getColor(R.styleable.AlberioSeekBar_disabledColor, mDisabledColor);
            }

            if (a.hasValue(R.styleable.AlberioSeekBar_minDisplayableValue)) {
                mMinDisplayableValue = a.getInteger(R.styleable.AlberioSeekBar_minDisplayableValue, mMinDisplayableValue);
            }

            if (a.hasValue(R.styleable.AlberioSeekBar_maxDisplayableValue)) {
                mMaxDisplayableValue = a.getInteger(R.styleable.AlberioSeekBar_maxDisplayableValue, mMaxDisplayableValue);
            }

            if (a.hasValue(R.styleable.AlberioSeekBar_showBalloon)) {
                mShowBalloon = a.getBoolean(R.styleable.AlberioSeekBar_showBalloon, mShowBalloon);
            }

        } finally {
            a.recycle();
        }

        // Rebuilt by setTintColor, so a later tint reaches the tail and the thumb text colour.
        mTailColors = new int[]{mTintColor, Color.TRANSPARENT};
        setMax(mMaxDisplayableValue - mMinDisplayableValue);
        setProgress(0);
    }

    public int getOrientation(){
        return mOrientation;
    }

    /**
     * Only stored; measuring, sizing, drawing and touch handling read it on each call.
     */
    public void setOrientation(int orientation){
        mOrientation = orientation;
    }

    public int getStartProgress(){
        return mStartProgress;
    }

    public void setStartProgress(int startProgress){
        mStartProgress = startProgress;
    }

    public int getTextSize(){
        return mTextSize;
    }

    public void setTextSize(int textSize){
        mTextSize = textSize;
    }

    public int getBackgroundColor(){
        return mBackgroundColor;
    }

    /**
     * Overrides View.setBackgroundColor without calling super, so it only changes the track colour
     * used by the next rebuilt background.
     */
    public void setBackgroundColor(int backgroundColor){
        mBackgroundColor = backgroundColor;
    }

    public int getThumbColor(){
        return mThumbColor;
    }

    public void setThumbColor(int thumbColor){
        mThumbColor = thumbColor;
    }

    public int getTintColor(){
        return mTintColor;
    }

    public void setTintColor(int tintColor){
        mTintColor = tintColor;
        mTailColors = new int[]{mTintColor, Color.TRANSPARENT};
    }

    public int getDisabledColor() { return mDisabledColor; }

    public void setDisabledColor(int disabledColor) { mDisabledColor = disabledColor; }

    public int getMinDisplayableValue(){
        return mMinDisplayableValue;
    }

    /**
     * Leaves getMax() unchanged; setMinMaxStartProgressValues recomputes it.
     */
    public void setMinDisplayableValue(int minDisplayableValue){
        mMinDisplayableValue = minDisplayableValue;
    }

    public int getMaxDisplayableValue(){
        return mMaxDisplayableValue;
    }

    public void setMaxDisplayableValue(int maxDisplayableValue){
        mMaxDisplayableValue = maxDisplayableValue;
    }

    public boolean getShowBalloon(){
        return mShowBalloon;
    }

    public void setShowBalloon(boolean showBalloon){
        mShowBalloon = showBalloon;
    }

    /**
     * Min 16, max 30 and progress 4 give getMax() 14 and a shown value of 20; progress is
     * internal, so passing 20 here is clamped to 14.
     */
    public void setMinMaxStartProgressValues(int minDisplayValue, int maxDisplayValue, int startProgress, int progress){
        mMinDisplayableValue = minDisplayValue;
        mMaxDisplayableValue = maxDisplayValue;
        mStartProgress = startProgress;
        setMax(mMaxDisplayableValue - mMinDisplayableValue);
        setProgress(progress);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures a horizontal bar against the swapped specs and the result is
        // swapped back, so a 400 x 48 bar becomes a 48 x 400 view.
        if(mOrientation == VERTICAL_ORIENTATION) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        }
        calculateSteps();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // SeekBar lays out its track and thumb in horizontal coordinates, so a vertical bar hands
        // it the swapped size.
        if(mOrientation == VERTICAL_ORIENTATION) {
            super.onSizeChanged(h, w, oldh, oldw);
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
        calculateSteps();
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and shifting by the height maps bar x to view y = height - x, putting
        // the bar's start at the bottom and its end at the top, which is why touch Y is measured
        // from the bottom.
        if(mOrientation == VERTICAL_ORIENTATION) {
            c.rotate(ROTATION_ANGLE);
            c.translate(-getHeight(), 0);
        }
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar still consumes each touch but changes nothing.
        if(!isEnabled()) { return true; }

        int motionEventType = event.getAction();
        float coordinate = 0f;
        // Only these actions use a position; ACTION_CANCEL leaves coordinate at 0 and never reads
        // it.
        if (motionEventType == MotionEvent.ACTION_DOWN
                || motionEventType == MotionEvent.ACTION_MOVE
                || motionEventType == MotionEvent.ACTION_UP) {

            if(mOrientation == VERTICAL_ORIENTATION) {
                coordinate = event.getY();
            } else {
                coordinate = event.getX();
            }

        }
        switch (motionEventType) {
            case MotionEvent.ACTION_DOWN:
                // Set before the update so the drawables are built in dragging style; the listener
                // gets onProgressChanged before onStartTrackingTouch.
                mIsMoving = true;
                setProgressInternally(translateEventToProgress(coordinate));
                fireOnStartTrackingTouch();
                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressInternally(translateEventToProgress(coordinate));
                setPressed(true);
                setSelected(true);
                break;
            case MotionEvent.ACTION_UP:
                // Cleared before the final update so the thumb returns to its resting form.
                mIsMoving = false;
                setProgressInternally(translateEventToProgress(coordinate));
                fireOnStopTrackingTouch();
                setPressed(false);
                setSelected(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsMoving = false;
                // Cancel does not move the value; the thumb and background are rebuilt without the
                // dragging style, super handles it and the listener still gets a stop call.
                setSeekBarValue(getProgress());
                super.onTouchEvent(event);
                fireOnStopTrackingTouch();
                setPressed(false);
                setSelected(false);
                break;
        }
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mOnChangeListener = listener;
    }

    public OnSeekBarChangeListener getOnSeekBarChangeListener(){
        return mOnChangeListener;
    }

    @Override
    public synchronized void setProgress(int progress) {
        setProgressInternally(progress);
    }

    /**
     * Removing the pending tick first keeps repeated calls from starting a second loop; the level
     * restarts at the minimum and the first tick follows after ANIMATION_DELAY ms.
     */
    public void startAnimation(){
        if(showAnimation){
            mHandler.removeCallbacks(mAnimate);
        }

        showAnimation = true;
        mAnimationProgress = TailDrawable.MIN_ANIMATION_PROGRESS;
        mHandler.postDelayed(mAnimate, ANIMATION_DELAY);
    }

    public void stopAnimation() {
        if(showAnimation){
            showAnimation = false;
            mAnimationProgress = TailDrawable.MIN_ANIMATION_PROGRESS;
            mHandler.removeCallbacks(mAnimate);
        }
    }

    /**
     * Each tick moves the level by 5 and reverses when the next move would pass 100 or drop below
     * the minimum: 95, 100, then 105 would exceed 100, so it goes back to 95. The background is
     * rebuilt at the current progress and the tick reposts itself until showAnimation is cleared.
     */
    public Runnable mAnimate = new Runnable() {
        @Override
        public void run() {
            if (showAnimation) {
                if(mAnimationProgress + mAnimationStep > 100) {
                    mAnimationStep = -ANIMATION_STEP;
                } else if(mAnimationProgress + mAnimationStep < TailDrawable.MIN_ANIMATION_PROGRESS) {
                    mAnimationStep = ANIMATION_STEP;
                }
                mAnimationProgress += mAnimationStep;
                setBackground(getProgress());
                mHandler.postDelayed(mAnimate, ANIMATION_DELAY);
            }
        }
    };


    /**
     * Overloads View.setBackground with a fresh TailDrawable whose values carry the display
     * offset, so progress 4 with min 16 becomes 20. When disabled it passes null tail colours and
     * the disabled track colour; the balloon bitmap is decoded only while dragging with the
     * balloon on.
     */
    private void setBackground(int progress) {
        int progressWithDisplayValue = progress+mMinDisplayableValue;
        int startProgressWithDisplayValue = mStartProgress+mMinDisplayableValue;
        Bitmap bitmap = null;

        if(mIsMoving && mShowBalloon){
            bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_23);
        }

        TailDrawable background = new TailDrawable(progressWithDisplayValue, startProgressWithDisplayValue, isEnabled()?mTailColors:null, isEnabled()?mBackgroundColor:mDisabledColor, mOrientation == VERTICAL_ORIENTATION, mMinDisplayableValue, mMaxDisplayableValue, (int)Utils.pxFromDp(getContext(), 36f), (int)Utils.pxFromDp(getContext(), 24f), bitmap, mTextSize, true, mAnimationProgress);
        setBackground(background);
    }

    /**
     * Chooses the thumb's top layer: the filled ring when disabled or resting on the start value,
     * the value text when resting elsewhere or dragging without the balloon, and none while
     * dragging with the balloon. With min 16 and start 0, progress 0 at rest shows the filled ring
     * and progress 4 shows the text 20.
     */
    private void setSeekBarValue(int progress) {
        setBackground(progress);

        int progressWithDisplayValue = progress+mMinDisplayableValue;
        int startProgressWithDisplayValue = mStartProgress+mMinDisplayableValue;
        int ringRes = isEnabled() ? R.drawable.thumb_ring_progress : R.drawable.thumb_ring_progress_disabled;
        Drawable textLayer = null;
        Drawable ring = ContextCompat.getDrawable(getContext(), ringRes);

        // Groups as (on the start value and not moving) or disabled.
        if(progressWithDisplayValue == startProgressWithDisplayValue && !mIsMoving || !isEnabled()) {
            int thumbFilledRingRes = isEnabled()?R.drawable.thumb_filled_ring_progress: R.drawable.thumb_filled_ring_progress_disabled;
            textLayer = ContextCompat.getDrawable(getContext(), thumbFilledRingRes);
        } else if(!mIsMoving || !mShowBalloon) {
            textLayer = new TextDrawable(String.valueOf(progressWithDisplayValue), mTextSize, mTailColors[0], mOrientation == VERTICAL_ORIENTATION);
        }
        // Because textLayer is declared as Drawable, overload resolution picks
        // createLayerDrawable(Drawable, Drawable).
        Drawable thumbDrawable = textLayer!=null?createLayerDrawable(ring, textLayer):ring;
        // mTailColors is null only while the superclass constructor calls setProgress, before
        // init. The seek bar is not fully built then, so no thumb is set yet.
        if (thumbDrawable != null && mTailColors != null) {
            // Bounds come from the ring, so the thumb keeps the ring's size whatever the text
            // layer measures.
            thumbDrawable.setBounds(0, 0, ring.getIntrinsicWidth(), ring.getIntrinsicHeight());
            setThumb(thumbDrawable);
        }
        //The following settings is required to correctly position the rendered glyphs on the SeekBar.
        setThumbOffset(0);
        setPadding(0, 0, 0, 0);
        // Refreshes drawable state so the new thumb picks up the current pressed and enabled
        // state.
        drawableStateChanged();
    }

    /**
     * From API 23 both layers are centred and each is sized to a square whose side is the
     * background's intrinsic width.
     */
    private LayerDrawable createLayerDrawable(Drawable background, TextDrawable text){
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { background, text });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layerDrawable.setLayerGravity(0, Gravity.CENTER);
            layerDrawable.setLayerGravity(1, Gravity.CENTER);
            layerDrawable.setLayerWidth(0, background.getIntrinsicWidth());
            layerDrawable.setLayerWidth(1, background.getIntrinsicWidth());
            layerDrawable.setLayerHeight(0, background.getIntrinsicWidth());
            layerDrawable.setLayerHeight(1, background.getIntrinsicWidth());
        }
        return layerDrawable;
    }

    /**
     * From API 23 only the gravity changes; below that both layers fill the thumb bounds, as
     * LayerDrawable does by default.
     */
    private LayerDrawable createLayerDrawable(Drawable background, Drawable text){
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { background, text });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            layerDrawable.setLayerGravity(0, Gravity.CENTER);
            layerDrawable.setLayerGravity(1, Gravity.CENTER);
        }
        return layerDrawable;
    }

    /**
     * Clamps to 0..getMax(); with max 14, -3 becomes 0 and 20 becomes 14.
     */
    private int adjustProgressWithinLimits(int progress) {
        if (progress < 0) {
            return 0;
        }
        final int range = getMax();
        if (progress > range) {
            return range;
        }
        return progress;
    }

    /**
     * Drawables are rebuilt before the comparison, so touch down and up refresh them even when the
     * value stays. super.setProgress runs before the listener, so getProgress() already holds the
     * new internal value, which is also what the callback receives. The closing onSizeChanged call
     * recomputes the step lengths from the current size.
     */
    private final void setProgressInternally(int progress) {
        progress = adjustProgressWithinLimits(progress);
        setSeekBarValue(progress);
        if (progress != getProgress()) {
            super.setProgress(progress);
            fireOnProgressChanged(progress);
        }
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    private void fireOnStartTrackingTouch() {
        if (mOnChangeListener != null) {
            mOnChangeListener.onStartTrackingTouch(this);
        }
    }

    private void fireOnProgressChanged(int progress) {
        if (mOnChangeListener != null) {
            mOnChangeListener.onProgressChanged(this, progress, true); //Always pass true for fromUser
        }
    }

    private void fireOnStopTrackingTouch() {
        if (mOnChangeListener != null) {
            mOnChangeListener.onStopTrackingTouch(this);
        }
    }

    /**
     * Maps a touch position to the nearest progress step. Example: length 400 and max 100 give a
     * step of 4 and a half step of 2. A touch 11 px from the min end gives 11/4 = 2 with remainder
     * 3 > 2, so the result is 3. The remainder is truncated before the comparison, so 2.9 stays at
     * 2. Touches outside the bar give values below 0 or above max, which the caller clamps.
     */
    private int translateEventToProgress(float coordinate) {
        float position;
        float barLength = mOrientation == VERTICAL_ORIENTATION?getHeight():getWidth();
        // A vertical bar is drawn rotated, so it is measured from the bottom end; a horizontal
        // bar from its left end, where the thumb is drawn at 0
        position = mOrientation == VERTICAL_ORIENTATION?barLength - coordinate:coordinate;
        // Remove fractional part and round down to nearest integer
        int progress = (int)(position/mStepLength);
        // Keeps only the distance into the current step for the rounding check.
        position %= mStepLength;

        if ((int) position > mHalfStepLength) {
            // Round up to nearest integer
            progress++;
        }

        return progress;
    }

    /**
     * A 400 px bar with getMax() 14 gives steps of about 28.57 px and a half step of about 14.29
     * px.
     */
    private void calculateSteps() {
        float barLength = mOrientation == VERTICAL_ORIENTATION?getHeight():getWidth();
        mStepLength = barLength/ getMax();
        mHalfStepLength = mStepLength/2f;
    }
}
