// A stand-in for the Toggle library (com.github.angads25.toggle), written for running this app here:
// only the members the app calls.
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

/**
 * A view with an on/off state. Setting the state from code redraws the view but does not tell the
 * listener; a tap flips the state and tells it.
 */
public abstract class ToggleableView extends View {
    protected boolean isOn;
    protected OnToggledListener onToggledListener;

    public ToggleableView(Context context) {
        super(context);
        init();
    }

    public ToggleableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToggleableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setFocusable(true);
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        if (isOn != on) {
            isOn = on;
            onStateChanged();
        }
    }

    public void setOnToggledListener(OnToggledListener onToggledListener) {
        this.onToggledListener = onToggledListener;
    }

    /** Redraws after a change of state. */
    protected void onStateChanged() {
        refreshDrawableState();
        invalidate();
    }

    /** A tap (the framework calls this on touch up) flips the state and tells the listener. */
    @Override
    public boolean performClick() {
        if (!isEnabled()) {
            return false;
        }
        isOn = !isOn;
        onStateChanged();
        if (onToggledListener != null) {
            onToggledListener.onSwitched(this, isOn);
        }
        super.performClick();
        return true;
    }
}
