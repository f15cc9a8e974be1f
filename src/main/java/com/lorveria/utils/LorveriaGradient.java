package com.lorveria.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

/**
 * LorveriaRect filled with a vertical linear gradient, running from rectColor at the top to
 * endColor at the bottom.
 */
public class LorveriaGradient extends LorveriaRect {
    private static final String TAG = LorveriaGradient.class.getSimpleName();

    private int mStartColor = Color.WHITE;
    private int mEndColor = Color.BLACK;

    public LorveriaGradient(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.v(TAG, "onDraw size: " + getWidth() + "," + getHeight());

        Paint paint = new Paint();
        // The gradient spans the view height and the rect spans rectHeight. LorveriaRect.onMeasure
        // makes these equal. CLAMP extends the edge colours.
        Shader shader = new LinearGradient(0f, 0f, 0f, getHeight(), getRectColor(), getEndColor(), Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawRect(new RectF(0, 0, getWidth(), getRectHeight()), paint);
    }

    public int getEndColor() {
        return mEndColor;
    }

    public void setEndColor(int endColor) {
        mEndColor = endColor;
        invalidate();
    }
}
