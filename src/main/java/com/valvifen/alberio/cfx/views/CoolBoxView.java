package com.valvifen.alberio.cfx.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alberio.dometicui.Utils;
import com.valvifen.alberio.cfx.R;

/**
 * An ImageView that draws a single or double compartment cooler from stacked bitmap layers. An
 * open door lead is drawn as a negative top inset on its layer, changed by animation. On a double
 * box, a tap on either half is reported to the listener.
 */
public class CoolBoxView extends ImageView implements ValueAnimator.AnimatorUpdateListener {

    public static final int SINGLE_COMPARTMENT_TYPE = 1;
    public static final int DOUBLE_COMPARTMENT_TYPE = 2;

    public static final int ACTIVE_COMPARTMENT_NONE = 0;
    public static final int ACTIVE_COMPARTMENT_LEFT = 1;
    public static final int ACTIVE_COMPARTMENT_RIGHT = 2;
    /**
     * Active and open-door values are bit masks: left is bit 0, right is bit 1, and both together
     * is 3.
     */
    public static final int ACTIVE_COMPARTMENT_BOTH = ACTIVE_COMPARTMENT_LEFT | ACTIVE_COMPARTMENT_RIGHT;

    public static final int OPEN_DOOR_COMPARTMENT_NONE = 0;
    public static final int OPEN_DOOR_COMPARTMENT_LEFT = 1;
    public static final int OPEN_DOOR_COMPARTMENT_RIGHT = 2;
    public static final int OPEN_DOOR_COMPARTMENT_BOTH = OPEN_DOOR_COMPARTMENT_LEFT | OPEN_DOOR_COMPARTMENT_RIGHT;

    /**
     * Converted to pixels and negated by getDoorOpenMaxInset, so a fully open lead has a negative
     * top inset.
     */
    private static final int MAX_DOOR_LEAD_OPEN_INSET = 30; // this is in density independent pixels

    private int mBoxType = SINGLE_COMPARTMENT_TYPE;
    private int mActiveCompartment = ACTIVE_COMPARTMENT_NONE;
    private int mOpenDoorCompartment = OPEN_DOOR_COMPARTMENT_NONE;

    /**
     * Compartment 1 always refers to the left compartment of a double compartment cooler and
     * to the only compartment in a single compartment cooler.
     */
    private int mLeftLeadOpenInset;
    private ValueAnimator mLeftLeadAnimator = null;

    /**
     * Compartment 2 always refers to the right compartment only present in a double compartment cooler.
     */
    private int mRightLeadOpenInset;
    private ValueAnimator mRightLeadAnimator = null;

    private OnTouchCompartmentListener mOnTouchCompartmentListener;

    public CoolBoxView(Context context) {
        super(context);
        // With null attrs, every setting keeps its field default.
        init(null, 0);
    }

    public CoolBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CoolBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CoolBoxView, defStyle, 0);

        // Each attribute falls back to the field's initial value when the layout does not set it.
        mBoxType = a.getInt(R.styleable.CoolBoxView_boxType, mBoxType);
        mActiveCompartment = a.getInt(R.styleable.CoolBoxView_activeCompartment, mActiveCompartment);
        mOpenDoorCompartment = a.getInt(R.styleable.CoolBoxView_openDoorCompartment, mOpenDoorCompartment);

        // A TypedArray has to be recycled once its values are read.
        a.recycle();

        updateView();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Skips rebuilding the layers when the enabled state does not change.
        if (isEnabled() != enabled) {
            super.setEnabled(enabled);
            updateView();
        }
    }

    /**
     * @return the type of cool box to be displayed
     * @see #SINGLE_COMPARTMENT_TYPE
     * @see #DOUBLE_COMPARTMENT_TYPE
     */
    public int getBoxType() {
        return mBoxType;
    }

    /**
     * Sets the type of cool box to be displayed. This will reset the open doors state.
     *
     * @param boxType One of {@link #SINGLE_COMPARTMENT_TYPE} or {@link #DOUBLE_COMPARTMENT_TYPE}
     */
    public void setBoxType(int boxType) {
        if (boxType != mBoxType) {
            mBoxType = boxType;
            // The insets are zeroed directly here, so the leads snap closed without animating; a
            // running lead animation is stopped first, so it cannot write its inset again.
            mLeftLeadAnimator = setupAnimation(0, 0, mLeftLeadAnimator);
            mRightLeadAnimator = setupAnimation(0, 0, mRightLeadAnimator);
            mLeftLeadOpenInset = mRightLeadOpenInset = 0;
            mOpenDoorCompartment = OPEN_DOOR_COMPARTMENT_NONE;
            updateView();
        }
    }

    /**
     * @return a bit mask comprised of the active compartments
     * @see #ACTIVE_COMPARTMENT_NONE
     * @see #ACTIVE_COMPARTMENT_LEFT
     * @see #ACTIVE_COMPARTMENT_RIGHT
     * @see #ACTIVE_COMPARTMENT_BOTH
     */
    public int getActiveCompartment() {
        return mActiveCompartment;
    }

    /**
     * Sets the active compartment.
     *
     * @param activeCompartment A bit mask comprised of the active compartments
     * @see #ACTIVE_COMPARTMENT_NONE
     * @see #ACTIVE_COMPARTMENT_LEFT
     * @see #ACTIVE_COMPARTMENT_RIGHT
     * @see #ACTIVE_COMPARTMENT_BOTH
     */
    public void setActiveCompartment(int activeCompartment) {
        if (activeCompartment != mActiveCompartment) {
            mActiveCompartment = activeCompartment;
            updateView();
        }
    }

    /**
     * @return a bit mask comprised of the open door compartments
     * @see #OPEN_DOOR_COMPARTMENT_NONE
     * @see #OPEN_DOOR_COMPARTMENT_LEFT
     * @see #OPEN_DOOR_COMPARTMENT_RIGHT
     * @see #OPEN_DOOR_COMPARTMENT_BOTH
     */
    public int getOpenDoorCompartment() {
        return mOpenDoorCompartment;
    }

    /**
     * Sets the open door compartments and animates the door leads accordingly.
     *
     * @param openDoorCompartment A bit mask comprised of the open door compartments
     * @see #OPEN_DOOR_COMPARTMENT_NONE
     * @see #OPEN_DOOR_COMPARTMENT_LEFT
     * @see #OPEN_DOOR_COMPARTMENT_RIGHT
     * @see #OPEN_DOOR_COMPARTMENT_BOTH
     */
    public void setOpenDoorCompartment(int openDoorCompartment) {
        // There is no equality check, so each call sets up fresh animators from the current insets
        // toward the new targets.
        mOpenDoorCompartment = openDoorCompartment;

        // This value is negative; for example, 30 dp at density 2 gives -60.
        int inset = getDoorOpenMaxInset();
        ValueAnimator animator;

        if (getBoxType() == SINGLE_COMPARTMENT_TYPE) {

            // On a single box, any nonzero mask opens the only lead.
            inset = (getOpenDoorCompartment() == OPEN_DOOR_COMPARTMENT_NONE) ? 0 : inset;
            mLeftLeadAnimator = setupAnimation(mLeftLeadOpenInset, inset, mLeftLeadAnimator);
            animator = mLeftLeadAnimator;

        } else {

            int leftInset = ((getOpenDoorCompartment() & OPEN_DOOR_COMPARTMENT_LEFT) != 0) ? inset : 0;
            int rightInset = ((getOpenDoorCompartment() & OPEN_DOOR_COMPARTMENT_RIGHT) != 0) ? inset : 0;
            mLeftLeadAnimator = setupAnimation(mLeftLeadOpenInset, leftInset, mLeftLeadAnimator);
            mRightLeadAnimator = setupAnimation(mRightLeadOpenInset, rightInset, mRightLeadAnimator);

            // If only one lead has to move, that lead's animator is the only non-null one. If
            // neither moves, both are null and nothing starts.
            animator = (mLeftLeadAnimator != null) ? mLeftLeadAnimator : mRightLeadAnimator;
            if (mLeftLeadAnimator != null && mRightLeadAnimator != null) {
                animator = null;
                mLeftLeadAnimator.start();
                mRightLeadAnimator.start();
            }
        }

        if (animator != null) animator.start();
    }

    public void setOnTouchCompartmentListener(OnTouchCompartmentListener onCompartmentTouchedListener) {
        this.mOnTouchCompartmentListener = onCompartmentTouchedListener;
    }

    public OnTouchCompartmentListener getOnTouchCompartmentListener() {
        return mOnTouchCompartmentListener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {

        if (animation == mLeftLeadAnimator) {
            // The value is an Integer because the animators are built with ofInt.
            mLeftLeadOpenInset = (int) animation.getAnimatedValue();
        }

        if (animation == mRightLeadAnimator) {
            mRightLeadOpenInset = (int) animation.getAnimatedValue();
        }

        // The whole layer drawable is rebuilt on every animation frame.
        updateView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = true;
        // Disabled views and single boxes consume every touch without acting on it.
        if (!isEnabled() || getBoxType() == SINGLE_COMPARTMENT_TYPE) return handled;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int pointerIndex = event.getActionIndex();
                if (pointerIndex > -1) {
                    int compartment;

                    // 0 for the left half, 1 for the right half
                    if (event.getX(pointerIndex) * 2 < getWidth()) {
                        compartment = 0;

                    } else {
                        compartment = 1;
                    }

                    // XOR toggles the touched bit; for example, mask 1 with the right half touched
                    // gives 3. The new mask is not stored here.
                    int activeCompartment = getActiveCompartment()
                            ^ (compartment == 0 ? ACTIVE_COMPARTMENT_LEFT : ACTIVE_COMPARTMENT_RIGHT);

                    if (mOnTouchCompartmentListener != null) {
                        // The difference is positive only when the bit was just added, which means
                        // the touched compartment was not active. The listener decides whether to
                        // call setActiveCompartment.
                        mOnTouchCompartmentListener.onCompartmentTouched(this, compartment,
                                (activeCompartment - getActiveCompartment()) > 0);
                    }

                    // A handled release on a double box is the only case that returns false.
                    handled = false;
                }
                break;
        }

        return handled;
    }

    private ValueAnimator setupAnimation(int start, int end, ValueAnimator animator) {

        // The old animator is detached and stopped so it can no longer write its inset.
        if (animator != null) {
            animator.removeAllUpdateListeners();
            animator.cancel();
        }

        // Returns null when the lead is already at its target, and callers treat null as nothing
        // to animate.
        if (start != end) {
            animator = ValueAnimator.ofInt(start, end);
            animator.addUpdateListener(this);
            animator.setRepeatCount(0);
            // Runs once, for 400 ms.
            animator.setDuration(400);
            return animator;
        }

        return null;
    }

    /**
     * Keeps the non-null entries in their original order, so layer indices shift down past each
     * null. If every entry is null, the array is passed on as it is.
     */
    private LayerDrawable createLayerDrawable(Drawable[] drawables) {

        int nNulls = 0;
        int nLayers = drawables.length;

        for (Drawable d : drawables) {
            if (d == null) ++nNulls;
        }

        if (nNulls != nLayers) {

            Drawable[] layers = new Drawable[nLayers - nNulls];

            int i = 0;
            for (Drawable d : drawables) if (d != null) layers[i++] = d;

            drawables = layers;
        }

        LayerDrawable ld = new LayerDrawable(drawables);

        // setLayerGravity exists only from API 23; older devices keep the default layer bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0, n = drawables.length; i < n; ++i)
                ld.setLayerGravity(i, Gravity.CENTER);
        }

        return ld;
    }

    private void updateView() {

        LayerDrawable ld;
        Drawable top, middle, entire = null;
        BitmapDrawable cb = null, la = null, ra = null;
        BitmapDrawable ldp = null, rdp = null;
        BitmapDrawable lini = null, rini = null;
        boolean isLArrowHidden = false;
        boolean isRArrowHidden = false;

        if (mActiveCompartment == ACTIVE_COMPARTMENT_NONE) {

            setImageResource(mBoxType == SINGLE_COMPARTMENT_TYPE ?
                    (isEnabled() ? R.mipmap.cfx_android_ikoner_16 : R.mipmap.cfx_android_ikoner_16_off) :
                    (isEnabled() ? R.mipmap.cfx_android_ikoner_13 : R.mipmap.cfx_android_ikoner_13_off));

            if (mBoxType == SINGLE_COMPARTMENT_TYPE) {

                cb = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                        isEnabled() ? R.mipmap.cfx_android_ikoner_16 : R.mipmap.cfx_android_ikoner_16_off));
                la = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.single_arrows));
                lini = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_16t ));

                // Both sides are negative. With a maximum of -60, the arrow shows only once the
                // inset reaches -30 or below, so it stays hidden while the lead is closed.
                isLArrowHidden = (mLeftLeadOpenInset > (getDoorOpenMaxInset() / 2));

                if (isLArrowHidden) { // while the lead is less than half open
                    la = null;
                }

                ld = createLayerDrawable(new Drawable[] {
                        cb, la, lini
                        // the middle layer (the arrows icon) might not be visible depending on the door state
                });
            } else {
                cb = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                        isEnabled() ? R.mipmap.cfx_android_ikoner_13 : R.mipmap.cfx_android_ikoner_13_off));

                top = la = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.dual_arrows_left));
                middle = ra = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.dual_arrows_right));
                ldp = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_13_l));
                rdp = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_13_r));

                isLArrowHidden = (mLeftLeadOpenInset > (getDoorOpenMaxInset() / 2));
                isRArrowHidden = (mRightLeadOpenInset > (getDoorOpenMaxInset() / 2));

                if (isLArrowHidden) { // while the lead is less than half open
                    top = null;
                }

                if (isRArrowHidden) {
                    middle = null;
                }

                ld = createLayerDrawable(new Drawable[] {
                    cb,
                    // layers 1 and 2 are the arrows - each of them might be hidden depending on its door state
                    top,
                    middle,
                    ldp ,
                    rdp
                });
            }

        } else { // at least one compartment is active
            if (mBoxType == SINGLE_COMPARTMENT_TYPE) {

                Drawable[] layers;
                cb = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                        isEnabled() ? R.mipmap.cfx_android_ikoner_16 : R.mipmap.cfx_android_ikoner_16_off));
                la = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.single_arrows));
                lini = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_16t ));
                top = ra = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_17));

                isLArrowHidden = (mLeftLeadOpenInset > (getDoorOpenMaxInset() / 2));

                if (isLArrowHidden) {
                    la = null;
                }

                layers = new Drawable[] {
                        cb, la, lini, top
                        // the top layer represents the active compartment
                };

                ld = createLayerDrawable(layers);

            } else {
                // Masks other than 1, 2 and 3 leave entire, lini and rini null, and those nulls
                // are then dropped as layers.
                switch (mActiveCompartment) {
                    case ACTIVE_COMPARTMENT_LEFT:
                        entire = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_12 ));
                        break;
                    case ACTIVE_COMPARTMENT_RIGHT:
                        entire = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_15 ));
                        break;
                    case ACTIVE_COMPARTMENT_BOTH:
                        lini = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_12 ));
                        rini = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_15 ));
                        break;
                    default:

                }

                cb = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                        isEnabled() ? R.mipmap.cfx_android_ikoner_13 : R.mipmap.cfx_android_ikoner_13_off));

                top = la = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.dual_arrows_left));
                middle = ra = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.dual_arrows_right));
                ldp = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_13_l));
                rdp = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.mipmap.cfx_android_ikoner_13_r));

                isLArrowHidden = (mLeftLeadOpenInset > (getDoorOpenMaxInset() / 2));
                isRArrowHidden = (mRightLeadOpenInset > (getDoorOpenMaxInset() / 2));

                if (isLArrowHidden) { // while the lead is less than half open
                    top = null;
                }

                if (isRArrowHidden) {
                    middle = null;
                }

                if (entire != null) {

                    ld = createLayerDrawable(new Drawable[] {
                        cb,
                        // layers 1 and 2 are the arrows - each of them might be hidden depending on its door state
                        top,
                        middle,
                        ldp,
                        rdp,
                        entire // that is being used as the active compartment
                    });

                } else {
                    ld = createLayerDrawable(new Drawable[] {
                        cb,
                        // layers 1 and 2 are the arrows - each of them might be hidden depending on its door state
                        top,
                        middle,
                        ldp,
                        rdp,
                        lini,
                        rini
                    });
                }
            }
        }

        if (getBoxType() == SINGLE_COMPARTMENT_TYPE) {
            // A zero inset is skipped because new layers start with no inset.
            if (mLeftLeadOpenInset != 0) {
                // The layer order is base, arrows, lead. The lead sits at index 2, or at index 1
                // when the arrow layer was dropped.
                ld.setLayerInset(2 - (isLArrowHidden ? 1 : 0), 0, mLeftLeadOpenInset, 0, 0);
            }
        } else {
            if (mLeftLeadOpenInset != 0) {
                // The layer order is base, left arrow, right arrow, left lead, right lead. Each
                // hidden arrow moves both leads down one index.
                ld.setLayerInset(3 - (isLArrowHidden ? 1 : 0) - (isRArrowHidden ? 1 : 0), 0, mLeftLeadOpenInset, 0, 0);
            }
            if (mRightLeadOpenInset != 0) {
                ld.setLayerInset(4 - (isLArrowHidden ? 1 : 0) - (isRArrowHidden ? 1 : 0), 0, mRightLeadOpenInset, 0, 0);
            }
        }

        this.setImageDrawable(ld);
    }

    private final int getDoorOpenMaxInset() {
        // Rounds the pixel size up before negating; for example, 78.75 px becomes -79.
        return -(int)Math.ceil(Utils.pxFromDp(getContext(), MAX_DOOR_LEAD_OPEN_INSET));
    }

    /**
     * Callback for touches on a compartment.
     */
    public interface OnTouchCompartmentListener {

        /**
         * Invoked when a compartment has been touched
         * @param view The view that has had a compartment touched
         * @param compartment The compartment that has been touched, 0 for the left and 1 for the right one
         * @param closed true if the touched compartment is currently not active
         */
        void onCompartmentTouched(CoolBoxView view, int compartment, boolean closed);
    }
}
