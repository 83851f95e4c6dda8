/*
 * A seek bar that draws its own track and thumb and can stand vertically. Displayed values run
 * from min to max displayable, mapped to progress 0..max-min; the shown value is progress plus the
 * minimum. Every progress change, from touch or code, passes through setProgressInternally. That
 * method clamps the value, rebuilds the TailDrawable background and the layered thumb, and
 * notifies the stored listener. Vertical mode swaps width and height in measuring and sizing and
 * rotates the canvas. Touch positions become progress through the step length kept by
 * calculateSteps. A Handler runnable bounces mAnimationProgress and redraws the background while
 * animation is on.
 */
package com.alberio.dometicseekbar;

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

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

public class AlberioSeekBar extends AppCompatSeekBar {

	/**
	 * ANIMATION_STEP is how far mAnimationProgress moves per tick; ANIMATION_DELAY is the wait in
	 * milliseconds between posted ticks.
	 */
	private static final int ANIMATION_STEP = 5;
	private static final int ANIMATION_DELAY = 100;
	public static final int HORIZONTAL_ORIENTATION = 0;
	public static final int VERTICAL_ORIENTATION = 1;
	private static final float ROTATION_ANGLE = -90F;
	private int mOrientation = HORIZONTAL_ORIENTATION;
	private int mTextSize = 1;
	private int mBackgroundColor = Color.GRAY;
	private int mThumbColor = Color.GRAY;
	private int mTintColor = Color.GREEN;
	private int mDisabledColor = Color.DKGRAY;
	/**
	 * Built in init as {tint, transparent}. It is null until init runs, and setSeekBarValue uses
	 * that to spot calls made during the superclass constructor.
	 */
	private int[] mTailColors;
	/**
	 * For example, min 16 and max 30 give setMax(14), and progress 4 is shown as 20.
	 */
	private int mMinDisplayableValue;
	private int mMaxDisplayableValue = 100;
	/**
	 * Progress at which the resting thumb shows a filled ring instead of a number.
	 */
	private int mStartProgress;
	private SeekBar.OnSeekBarChangeListener mOnChangeListener;
	/**
	 * Pixels per progress unit along the drag axis, recomputed on each measure and size change.
	 */
	private float mStepLength;
	private float mHalfStepLength;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while true, the background gets the
	 * balloon bitmap and the thumb drops its number.
	 */
	private boolean mIsMoving;
	private boolean mShowBalloon = true;
	private boolean mShowAnimation;
	/**
	 * Passed to TailDrawable and moved between MIN_ANIMATION_PROGRESS and 100 by
	 * AnimationRunnable.
	 */
	private int mAnimationProgress = TailDrawable.MIN_ANIMATION_PROGRESS;
	private int mAnimationStep = ANIMATION_STEP;
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that builds the
	 * view.
	 */
	private Handler mHandler = new Handler();
	public Runnable mAnimate = new AnimationRunnable();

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

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray attrsArray = getContext().obtainStyledAttributes(attrs, R.styleable.AlberioSeekBar, defStyle, 0);

		mOrientation = HORIZONTAL_ORIENTATION;

		// Placeholder thumb; the setProgress(0) at the end of init replaces it.
		setThumb(getResources().getDrawable(R.drawable.thumb_image));
		// The override below only stores the track color, so the default becomes transparent
		// unless the backgroundColor attribute is set.
		setBackgroundColor(Color.TRANSPARENT);

		try {
			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_orientation)) {
				mOrientation = attrsArray.getInteger(R.styleable.AlberioSeekBar_orientation, mOrientation);
			}

			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_startProgress)) {
				mStartProgress = attrsArray.getInteger(R.styleable.AlberioSeekBar_startProgress, mStartProgress);
			}

			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_textSize)) {
				mTextSize = attrsArray.getDimensionPixelSize(R.styleable.AlberioSeekBar_textSize, mTextSize);
			}

			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_backgroundColor)) {
				mBackgroundColor = attrsArray.getColor(R.styleable.AlberioSeekBar_backgroundColor, mBackgroundColor);
			}

			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_thumbColor)) {
				mThumbColor = attrsArray.getColor(R.styleable.AlberioSeekBar_thumbColor, mThumbColor);
			}

			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_tintColor)) {
				mTintColor = attrsArray.getColor(R.styleable.AlberioSeekBar_tintColor, mTintColor);
			}

			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_disabledColor)) {
				mDisabledColor = attrsArray.getColor(R.styleable.AlberioSeekBar_disabledColor, mDisabledColor);
			}

			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_minDisplayableValue)) {
				mMinDisplayableValue = attrsArray.getInteger(R.styleable.AlberioSeekBar_minDisplayableValue, mMinDisplayableValue);
			}

			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_maxDisplayableValue)) {
				mMaxDisplayableValue = attrsArray.getInteger(R.styleable.AlberioSeekBar_maxDisplayableValue, mMaxDisplayableValue);
			}

			if (attrsArray.hasValue(R.styleable.AlberioSeekBar_showBalloon)) {
				mShowBalloon = attrsArray.getBoolean(R.styleable.AlberioSeekBar_showBalloon, mShowBalloon);
			}

		} finally {
			attrsArray.recycle();
		}

		// Built after the attributes are read so that a tintColor attribute takes effect.
		mTailColors = new int[]{mTintColor, Color.TRANSPARENT};

		// With mTailColors now set, setProgress(0) builds the first real background and thumb.
		setMax(mMaxDisplayableValue - mMinDisplayableValue);
		setProgress(0);
	}

	public int getOrientation() {
		return mOrientation;
	}

	/**
	 * Only stores the value; it takes effect at the next measure, draw or progress change.
	 */
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.mBackgroundColor = backgroundColor;
	}

	public int getMinDisplayableValue() {
		return mMinDisplayableValue;
	}

	/**
	 * progress is in 0..max-min units and is clamped against the new max. For example, (0, 10, 5,
	 * 12) sets max 10 and progress 10.
	 */
	public void setMinMaxStartProgressValues(final int minDisplayableValue, final int maxDisplayableValue, final int startProgress, final int progress) {
		mMinDisplayableValue = minDisplayableValue;
		mMaxDisplayableValue = maxDisplayableValue;
		mStartProgress = startProgress;

		setMax(mMaxDisplayableValue - mMinDisplayableValue);
		setProgress(progress);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are swapped so the superclass measures a horizontal bar whose length follows
		// the height, and the result is swapped back.
		if (mOrientation == VERTICAL_ORIENTATION) {
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		}

		calculateSteps();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Swapped so the superclass lays out the track along the long side when vertical.
		if (mOrientation == VERTICAL_ORIENTATION) {
			super.onSizeChanged(height, width, oldHeight, oldWidth);
		} else {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
		}

		calculateSteps();
	}

	@Override
	protected void onDraw(Canvas c) {
		if (mOrientation == VERTICAL_ORIENTATION) {
			// Rotating by -90 and then translating by -height maps drawing x to view y = height -
			// x, so the horizontal drawing runs from the bottom to the top.
			c.rotate(ROTATION_ANGLE);
			c.translate(-getHeight(), 0);
		}

		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A disabled bar consumes every event and leaves progress unchanged.
		if (!isEnabled()) {
			return true;
		}

		float dimenPos = 0;
		int action = event.getAction();

		// Only these actions read a position; for ACTION_CANCEL, dimenPos stays 0 and is never
		// used.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			if (mOrientation == VERTICAL_ORIENTATION) {
				dimenPos = event.getY();
			} else {
				dimenPos = event.getX();
			}
		}

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Set before the progress update so the first rebuild already uses the dragging
				// look.
				mIsMoving = true;

				setProgressInternally(translateEventToProgress(dimenPos));
				fireOnStartTrackingTouch();
				setPressed(true);
				setSelected(true);
				break;

			case MotionEvent.ACTION_MOVE:
				setProgressInternally(translateEventToProgress(dimenPos));
				setPressed(true);
				setSelected(true);
				break;

			case MotionEvent.ACTION_UP:
				// Cleared before the final update so the thumb shows the number or the filled ring
				// again.
				mIsMoving = false;

				setProgressInternally(translateEventToProgress(dimenPos));
				fireOnStopTrackingTouch();
				setPressed(false);
				setSelected(false);
				break;

			case MotionEvent.ACTION_CANCEL:
				mIsMoving = false;

				// Cancel does not move progress. The thumb and track are rebuilt without the
				// dragging style, then the framework's handling runs.
				setSeekBarValue(getProgress());
				super.onTouchEvent(event);
				fireOnStopTrackingTouch();
				setPressed(false);
				setSelected(false);
				break;

			default:
				break;
		}
		// Always true, so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		// Not handed to the superclass, so the listener is reached only through the fire methods
		// below.
		mOnChangeListener = listener;
	}

	public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener() {
		return mOnChangeListener;
	}


	@Override
	public synchronized void setProgress(int progress) {
		// Sends every caller, including the superclass constructor, through clamping and the
		// rebuild.
		setProgressInternally(progress);
	}

	public void startAnimation() {
		// Removes any pending tick so only one chain of posts runs, then restarts from the
		// minimum.
		if (mShowAnimation) {
			mHandler.removeCallbacks(mAnimate);
		}
		mShowAnimation = true;
		mAnimationProgress = TailDrawable.MIN_ANIMATION_PROGRESS;
		mHandler.postDelayed(mAnimate, ANIMATION_DELAY);
	}

	public void stopAnimation() {
		if (mShowAnimation) {
			mShowAnimation = false;
			mAnimationProgress = TailDrawable.MIN_ANIMATION_PROGRESS;
			mHandler.removeCallbacks(mAnimate);
		}
	}

	private void setBackground(int progress) {
		int value = progress + mMinDisplayableValue;
		int startValue = mStartProgress + mMinDisplayableValue;

		Bitmap imageBitmap = null;
		// The bitmap is decoded on every rebuild while dragging with the balloon on. A disabled
		// bar passes null tail colors and uses the disabled color for the track.
		if (mIsMoving && mShowBalloon) {
			imageBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.cfx_android_ikoner_23);
		}

		TailDrawable tailDrawable =
				new TailDrawable(value,
						startValue,
						isEnabled() ? mTailColors : null,
						isEnabled() ? mBackgroundColor : mDisabledColor,
						mOrientation == VERTICAL_ORIENTATION,
						mMinDisplayableValue,
						mMaxDisplayableValue,
						(int) Utils.pxFromDp(getContext(), 36F),
						(int) Utils.pxFromDp(getContext(), 24F),
						imageBitmap,
						mTextSize,
						true,
						mAnimationProgress);

		setBackground(tailDrawable);
	}

	private void setSeekBarValue(int progress) {
		setBackground(progress);

		int value = progress + mMinDisplayableValue;
		int startValue = mStartProgress + mMinDisplayableValue;

		Drawable filledRing = ContextCompat.getDrawable(getContext(), isEnabled() ? R.drawable.thumb_ring_progress : R.drawable.thumb_ring_progress_disabled);
		Drawable textRing = null;
		// Thumb layers: a filled ring when resting on the start value or when disabled; the number
		// when resting elsewhere or when the balloon is off; the plain ring alone while dragging
		// with the balloon. For example, with start 0 and min 16, resting at progress 0 shows the
		// filled ring and resting at 3 shows "19".
		if ((value == startValue && !mIsMoving) || !isEnabled()) {
			textRing = ContextCompat.getDrawable(
					getContext(),
					isEnabled() ? R.drawable.thumb_filled_ring_progress : R.drawable.thumb_filled_ring_progress_disabled);
		} else if (!mIsMoving || !mShowBalloon) {
			textRing = new TextDrawable(String.valueOf(value), mTextSize, mTailColors[0], mOrientation == VERTICAL_ORIENTATION);
		}

		Drawable layerDrawable = filledRing;
		if (textRing != null) {
			layerDrawable = createLayerDrawable(filledRing, textRing);
		}

		if (layerDrawable != null) {
			// Bounds come from the ring's intrinsic size, so the thumb keeps the ring's size
			// whatever layers are added.
			layerDrawable.setBounds(0, 0, filledRing.getIntrinsicWidth(), filledRing.getIntrinsicHeight());

			// mTailColors is null only while the superclass constructor calls setProgress, before
			// init. The seek bar is not fully built then, so no thumb is set yet.
			if (mTailColors != null) {
				setThumb(layerDrawable);
			}
		}

		// With no offset or padding the track spans the whole view, which matches
		// translateEventToProgress measuring from the edge.
		setThumbOffset(0);
		setPadding(0, 0, 0, 0);

		if (mTailColors != null) {
			// Reapplies the pressed and selected states to the new thumb.
			drawableStateChanged();
		}
	}

	private LayerDrawable createLayerDrawable(Drawable filledRing, TextDrawable textRing) {
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{filledRing, textRing});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			layerDrawable.setLayerGravity(0, Gravity.CENTER);
			layerDrawable.setLayerGravity(1, Gravity.CENTER);
			layerDrawable.setLayerWidth(0, filledRing.getIntrinsicWidth());
			layerDrawable.setLayerWidth(1, filledRing.getIntrinsicWidth());
			layerDrawable.setLayerHeight(0, filledRing.getIntrinsicWidth());
			layerDrawable.setLayerHeight(1, filledRing.getIntrinsicWidth());
		}
		return layerDrawable;
	}

	/**
	 * From API 23 on, both layers are centered; older versions leave LayerDrawable's default
	 * placement.
	 */
	private LayerDrawable createLayerDrawable(Drawable filledRing, Drawable textRing) {
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{filledRing, textRing});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			layerDrawable.setLayerGravity(0, Gravity.CENTER);
			layerDrawable.setLayerGravity(1, Gravity.CENTER);
		}
		return layerDrawable;
	}

	/**
	 * For example, with max 14, -3 gives 0 and 20 gives 14.
	 */
	private int adjustProgressWithinLimits(int progress) {
		if (progress < 0) {
			progress = 0;
		} else {
			int max = getMax();
			if (progress > max) {
				progress = max;
			}
		}

		return progress;
	}

	private final void setProgressInternally(int progress) {
		progress = adjustProgressWithinLimits(progress);
		// The rebuild runs even when progress is unchanged, so drag-state changes still restyle
		// the thumb.
		setSeekBarValue(progress);

		if (progress != getProgress()) {
			// The superclass and the listener see only real changes, and the listener is always
			// told fromUser is true, even for calls from code.
			super.setProgress(progress);
			fireOnProgressChanged(progress);
		}

		// Passing the current size makes the superclass relayout the track and recomputes the step
		// length.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	private void fireOnStartTrackingTouch() {
		if (mOnChangeListener != null) {
			mOnChangeListener.onStartTrackingTouch(this);
		}
	}

	private void fireOnProgressChanged(int progress) {
		if (mOnChangeListener != null) {
			mOnChangeListener.onProgressChanged(this, progress, true);
		}
	}

	private void fireOnStopTrackingTouch() {
		if (mOnChangeListener != null) {
			mOnChangeListener.onStopTrackingTouch(this);
		}
	}

	private int translateEventToProgress(float dimenPos) {
		float dimen = (mOrientation == VERTICAL_ORIENTATION) ? getHeight() : getWidth();
		// A vertical bar is drawn rotated, so its position is measured from the bottom edge and
		// progress grows toward the top, as the thumb does. A horizontal bar is measured from the
		// left edge. For example, width 300 and max 10 give a step of 30; x = 200 gives 6 with
		// remainder 20 > 15, so 7. The result is clamped later.
		float pos = (mOrientation == VERTICAL_ORIENTATION) ? dimen - dimenPos : dimenPos;

		int progress = (int) (pos / mStepLength);

		// The remainder is cast to int first, so 20.9 counts as 20. A zero step makes pos / 0
		// infinite, which casts to Integer.MAX_VALUE and is clamped to max.
		if ((int) (pos % mStepLength) > mHalfStepLength) {
			progress += 1;
		}

		return progress;
	}

	private void calculateSteps() {
		// Calculate steps
		float dimen = (mOrientation == VERTICAL_ORIENTATION) ? getHeight() : getWidth();
		// If max is 0 the step is infinite, so any touch maps to progress 0.
		mStepLength = dimen / getMax();
		mHalfStepLength = mStepLength / 2F;
	}

	class AnimationRunnable implements Runnable {
		public void run () {
			if (mShowAnimation) {
				// The value bounces; for example, at 100 the step turns to -5 and counts down
				// until the next step would fall below MIN_ANIMATION_PROGRESS, then turns back to
				// +5.
				if (mAnimationProgress + mAnimationStep > 100) {
					mAnimationStep = -ANIMATION_STEP;
				}
				else if (mAnimationProgress + mAnimationStep < TailDrawable.MIN_ANIMATION_PROGRESS) {
					mAnimationStep = ANIMATION_STEP;
				}
				mAnimationProgress = mAnimationProgress + mAnimationStep;

				// Only the background is rebuilt; the thumb is left unchanged.
				setBackground(getProgress());

				// Reposts only while mShowAnimation is true, so after stopAnimation the chain
				// ends.
				mHandler.postDelayed(mAnimate, ANIMATION_DELAY);
			}
		}
	}
}
