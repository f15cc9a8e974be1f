/*
 * Base for value widgets: a LinearLayout holding an int value, a text size, a typeface, a layout
 * background colour and a list of ValueChangedListener that subclasses notify through
 * fireValueChangedEvent. Its own background is a GradientDrawable with a transparent fill and a
 * BORDER_WIDTH outline, black at first. Text size, typeface and layout colour are only stored
 * here; subclasses apply them.
 */
package com.lorveria.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class LorveriaValueView extends LinearLayout {

    private static final float BORDER_RADIUS = 0;
    private static final int BORDER_WIDTH = 4;
    protected int value;
    protected float textSize;
    protected Typeface typeface;
    protected int layoutBackgroundColor;

    ArrayList<ValueChangedListener> listeners = new ArrayList<>();

    public LorveriaValueView( Context context ) {
        this( context, null );
    }

    public LorveriaValueView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public LorveriaValueView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
        // Subclass overrides of setBackgroundColor run here before the subclass's fields are set;
        // the black outline built next then replaces the transparent one this call made.
        setBackgroundColor( Color.TRANSPARENT );
        setPadding( 0, 0, 0, 0 );
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor( Color.TRANSPARENT );
        gradientDrawable.setStroke( BORDER_WIDTH, Color.BLACK );
        gradientDrawable.setCornerRadius( BORDER_RADIUS );
        setBackground( gradientDrawable );
        setTextSize( 22 );
    }

    // the color is used for the border stroke
    @Override
    public void setBackgroundColor( int color ) {
        // The colour background set here is replaced at once, so the fill stays transparent.
        super.setBackgroundColor(color);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor( Color.TRANSPARENT );
        gradientDrawable.setStroke( BORDER_WIDTH, color );
        gradientDrawable.setCornerRadius( BORDER_RADIUS );
        setBackground( gradientDrawable );
    }

    public interface ValueChangedListener {
        void onValueChanged( LorveriaValueView view, int newValue );
    }

    /**
     * The list keeps duplicates and has no removal, so a listener added twice is called twice per
     * change.
     */
    public void setOnValueChangedListener( ValueChangedListener listener ) {
        listeners.add( listener );
    }

    protected void fireValueChangedEvent( int newValue ) {
        for( ValueChangedListener listener : listeners ) {
            listener.onValueChanged( this, newValue );
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Stores without any range check; the stepper subclass adds clamping.
     */
    public void setValue( int value ) {
        this.value = value;
    }


    public void setTextSize( float textSize ) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setLayoutBackgroundColor( int layoutBackgroundColor ) {
        this.layoutBackgroundColor = layoutBackgroundColor;
    }

    public void setTypeface( Typeface typeface ) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

}
