/*
 * Maps hue to horizontal position both ways. onDraw spreads the hue spectrum across the width and
 * draws a line at the current hue. Touches turn x into a hue, redraw and report it.
 */
package com.nortatra.mandalawand;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** The hue bar of the colour picker, from 0 at the left to 360 at the right. Touching or dragging picks a hue. */
public class HueSliderView extends View {

    public interface OnHueChangedListener {
        void onHueChanged(float hue);
    }

    /**
     * Seven colours at even spacing, since no positions are passed, put one stop every 60 degrees;
     * red at both ends makes 0 and 360 the same colour.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float hue;
    private OnHueChangedListener listener;

    public HueSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHue(float hue) {
        this.hue = hue;
        invalidate();
    }

    public void setOnHueChangedListener(OnHueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, width, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.BLACK);
        // On a 360-pixel bar, hue 180 puts the line at x 180.
        float x = hue / 360f * width;
        canvas.drawLine(x, 0, x, height, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Clamped to 0..1 before scaling, so a finger past the right end gives 360 and one
            // past the left gives 0.
            setHue(Math.max(0f, Math.min(1f, event.getX() / getWidth())) * 360f);
            if (listener != null) {
                listener.onHueChanged(hue);
            }
        }
        // True for every event so drag moves keep arriving.
        return true;
    }
}
