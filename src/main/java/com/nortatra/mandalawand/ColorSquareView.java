/*
 * Holds one HSV triple. onDraw paints the square for its hue and circles the point at saturation
 * times width and one minus value times height. Touches rewrite saturation and value and report
 * the new colour. setHue changes only the hue, while setColor replaces all three parts.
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

/**
 * The saturation and value square of the colour picker for the current hue: saturation grows to
 * the right and value to the top. Touching or dragging picks the colour under the finger.
 */
public class ColorSquareView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue, saturation and value; this starts as fully saturated, full-brightness red.
     */
    private final float[] hsv = {0f, 1f, 1f};
    private OnColorChangedListener listener;

    public ColorSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }

    public int getSelectedColor() {
        return Color.HSVToColor(hsv);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        int pure = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        paint.setStyle(Paint.Style.FILL);
        // White to the pure hue across gives saturation; the transparent-to-black layer painted
        // over it darkens toward the bottom, so the top right is the pure hue and the bottom is
        // black.
        paint.setShader(new LinearGradient(0, 0, width, 0, Color.WHITE, pure, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(new LinearGradient(0, 0, 0, height, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // The marker is black on bright colours and white on dark ones, so it stays visible.
        paint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(hsv[1] * width, (1 - hsv[2]) * height, 12, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Clamped to 0..1 so dragging outside the square holds the edge. On a 300 by 300 view,
            // x 150 gives saturation 0.5 and y 75 gives value 0.75.
            hsv[1] = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
            hsv[2] = 1 - Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            invalidate();
            if (listener != null) {
                listener.onColorChanged(getSelectedColor());
            }
        }
        // Returning true for every event keeps the move events of a drag coming.
        return true;
    }
}
