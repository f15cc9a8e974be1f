/*
 * A plain View that measures itself to exactly rectWidth by rectHeight, ignoring the parent's size
 * specs, and fills that area with one colour. Both size fields start at 0, so the view takes no
 * space until they are set.
 */
package com.lorveria.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class LorveriaRect extends View {
    private static final String TAG = LorveriaRect.class.getSimpleName();

    protected int rectHeight;
    protected int rectWidth;
    protected int rectColor = Color.WHITE;

    public LorveriaRect(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(getRectColor());
        // Width comes from the view and height from the field; onMeasure makes both match the
        // configured rect.
        canvas.drawRect(new RectF(0, 0, getWidth(), getRectHeight()), paint);
    }


    // Always measure to exactly the configured rect size
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(getRectWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getRectHeight(), MeasureSpec.EXACTLY));
    }

    public int getRectWidth() {
        return rectWidth;
    }

    /**
     * requestLayout is needed because the size feeds onMeasure; invalidate alone would redraw at
     * the old size.
     */
    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
        requestLayout();
        invalidate();
    }

    public int getRectHeight() {
        return rectHeight;
    }

    public void setRectHeight(int rectHeight) {
        this.rectHeight = rectHeight;
        requestLayout();
        invalidate();
    }

    public int getRectColor() {
        return rectColor;
    }

    /**
     * Colour does not affect size, so only a redraw is requested.
     */
    public void setRectColor(int rectColor) {
        this.rectColor = rectColor;
        invalidate();
    }

}
