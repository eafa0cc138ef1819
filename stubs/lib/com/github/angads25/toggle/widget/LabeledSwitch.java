// A stand-in for the Toggle library (com.github.angads25.toggle), written for running this app here:
// only the members the app calls.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.angads25.toggle.model.ToggleableView;

/**
 * A pill-shaped switch: coloured with the knob on the right and the label "ON" when on, grey with
 * the knob on the left and the label "OFF" when off.
 */
public class LabeledSwitch extends ToggleableView {
    /**
     * The labels and both colours are fixed here; the library's LabeledSwitch takes them, and the
     * starting state, from XML attributes and setters.
     */
    public static final String LABEL_ON = "ON";
    public static final String LABEL_OFF = "OFF";
    private static final int COLOR_ON = Color.parseColor("#CD36A6");
    private static final int COLOR_OFF = Color.parseColor("#BDBDBD");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public LabeledSwitch(Context context) {
        super(context);
        updateDescription();
    }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateDescription();
    }

    public LabeledSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateDescription();
    }

    /** The label the switch shows for its current state. */
    private String getLabel() {
        return isOn ? LABEL_ON : LABEL_OFF;
    }

    /** The colour of the track for its current state. */
    private int getTrackColor() {
        return isOn ? COLOR_ON : COLOR_OFF;
    }

    @Override
    protected void onStateChanged() {
        updateDescription();
        super.onStateChanged();
    }

    private void updateDescription() {
        setContentDescription(getLabel());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = resolveSize((int) (64 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (28 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) return;
        float height = bottom - top, radius = height / 2f;

        track.set(left, top, right, bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isEnabled() ? getTrackColor() : Color.LTGRAY);
        canvas.drawRoundRect(track, radius, radius, paint);

        float inset = height * 0.12f, knobRadius = radius - inset;
        // The knob jumps straight to its side; the library's switch animates the change.
        float knobX = isOn ? right - radius : left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(knobX, top + radius, knobRadius, paint);

        paint.setColor(isOn ? Color.WHITE : Color.DKGRAY);
        paint.setTextSize(height * 0.42f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        float textX = isOn ? (left + right - 2 * radius) / 2f : (left + 2 * radius + right) / 2f;
        float textY = top + radius - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(getLabel(), textX, textY, paint);
    }
}
