/*
 * A LinearLayout that, when inflated, reads a fade duration from its XML attributes and loads a
 * fade animation. Its animation listener sets the panel to GONE when an animation it is attached
 * to ends, and SavedState carries a visibility value through a Parcel.
 */
package com.garvevik.alarm.clock;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    /**
     * The superclass state is written before the visibility int, and the Parcel constructor reads
     * them in that same order, so both sides must change together.
     */
    static class SavedState extends BaseSavedState {

        int visibility;

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android finds this CREATOR by name to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // When the attribute is absent, the duration falls back to 300.
        duration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        // Recycle only after every read, since the TypedArray goes back to a shared pool.
        a.recycle();

        // Load the animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * GONE, unlike INVISIBLE, also frees the panel's layout space once an animation ends.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    };
}
