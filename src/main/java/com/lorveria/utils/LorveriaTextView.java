/*
 * Draws its text itself: onDraw paints a plain colour background, then each line of the text,
 * split on the platform line separator, left-aligned and ellipsized at the view width. onMeasure
 * ignores the parent's limits and takes the exact size from getPreferredSize, so the view is as
 * wide as its longest line and as tall as its line count gives. Both take line height from the
 * bounds of a sample string with capitals and descenders. Setters that change the size request a
 * new layout as well as a redraw.
 */
package com.lorveria.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 *
 * A simple class that allows for very dumb drawing of text.
 *
 * Text is split into lines on the line separator and each line is ellipsized to the view width.  No center aligning.
 *
 * The background color is controlled via the background property.
 */
public class LorveriaTextView extends View {

    /**
     * Null or empty text draws nothing and measures 0 by 0.
     */
    private CharSequence text;
    private int textColor;
    private float textHeight;
    private static final String TAG = "LorveriaTextView";
    private Typeface typeface;

    public LorveriaTextView(Context context ) {
        this( context, null );
    }

    public LorveriaTextView( Context context, AttributeSet attrs ) {
        super( context, attrs );
        typeface = Typeface.DEFAULT;
        setWillNotDraw( false );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw( canvas );
        TextPaint textPaint = new TextPaint();

        // A plain colour background fills the whole view first, so the text is drawn over a
        // cleared area. Any other background, or none, is left as the view drew it.
        if( getBackground() instanceof ColorDrawable ) {
            ColorDrawable background = (ColorDrawable) getBackground();
            textPaint.setColor( background.getColor() );
            canvas.drawRect(new RectF(0, 0, getWidth(), getHeight()), textPaint);
        }

        if( ! TextUtils.isEmpty( text ) ) {
            textPaint.setColor( textColor );
            textPaint.setTextSize( textHeight );
            textPaint.setTypeface(typeface);

            String[] lines = text.toString().split(System.getProperty("line.separator"));
            int x = 0;
            int y = 0;
            Rect bounds = new Rect();
            String extremeString = "IXyg";
            textPaint.getTextBounds( extremeString, 0, extremeString.length(), bounds );
            // Every line uses this one height, whatever its own glyphs.
            int yDelta = bounds.height();

            for (String line : lines) {
                textPaint.getTextBounds(line, 0, line.length(), bounds);
                // Each baseline advances 1.12 of the sample height before drawing and 0.2 after,
                // each part cut to an int: for a height of 20 the baselines fall at 22, 48 and 74.
                y = y + (int) (yDelta * 1.12);
                CharSequence txt = TextUtils.ellipsize( line, textPaint, getWidth(), TextUtils.TruncateAt.END );
                canvas.drawText(txt, 0, txt.length(), x, y, textPaint);
                y = y + (int) (yDelta * 0.2);
            }
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // Exact specs make the measured size equal the preferred size, whatever the parent
        // offered.
        Rect bounds = getPreferredSize();
        super.onMeasure( MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec( bounds.height(), MeasureSpec.EXACTLY ) );
    }

    public Rect getPreferredSize() {
        int maxWidth = 0;
        int height = 0;
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize( textHeight );

        Rect bounds = new Rect();
        String extremeString = "IXyg";
        paint.getTextBounds( extremeString, 0, extremeString.length(), bounds );
        // A sample height of 20 gives 24 pixels per line; half the text height is added below, so
        // three lines at text height 30 measure 72 plus 15, 87.
        int lineHeight = (int) Math.round( bounds.height() * 1.2 );

        if( ! TextUtils.isEmpty( text ) ) {
            String[] lines = text.toString().split(System.getProperty("line.separator"));
            for (String line : lines ) {
                height += lineHeight;
                int width = Math.round(paint.measureText(line));
                maxWidth = Math.max(maxWidth, width);
            }
            height += Math.round( textHeight / 2. );
        }
        return new Rect( 0, 0, maxWidth, height );
    }

    /**
     * Colour does not change the size, so only a redraw is asked for.
     */
    public void setTextColor( int textColor ) {
        this.textColor = textColor;
        invalidate();
    }

    public void setText( CharSequence text ) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    public void setTextHeight( float textHeight ) {
        this.textHeight = textHeight;
        requestLayout();
        invalidate();
    }

    public void setTypeface( Typeface typeface ) {
        this.typeface = typeface;
        requestLayout();
        invalidate();
    }
}
