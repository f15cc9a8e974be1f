/*
 * A number picker: a minus and a plus button, each inside a padded FrameLayout whose background
 * shows as a border, added to the base LinearLayout in that order. Clicks step the value by one
 * through incrementValue or decrementValue. These call setValue, which clamps to minimum and
 * maximum and, unless setEnabled(false) was called, disables the button at the reached bound.
 * Listeners hear of a click only when the value changed. Bounds and value all start at 0, and
 * changing a bound does not reclamp the value.
 */
package com.lorveria.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Creates a number-picker with + / - buttons
 */
public class LorveriaStepperView extends LorveriaValueView {

    private static final int BORDER_WIDTH = 2;
    private static final String TAG = "LorveriaStepperView";

    FrameLayout plusFrameLayout;
    FrameLayout minusFrameLayout;

    private Button plusButton, minusButton;

    private boolean userDisabled;
    private int minimum, maximum;

    public LorveriaStepperView( Context context ) {
        this( context, null );
    }

    public LorveriaStepperView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public LorveriaStepperView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );

        // Overrides the 22 set by the base constructor; it must come before the buttons are built,
        // as both copy getTextSize().
        setTextSize( 40 );  // initial size of text

        userDisabled = false;

        // ----------------------------- plus button -------------------------
        // framelayout with padding to add the black border and set its color
        plusFrameLayout = new FrameLayout( context );
        // make the text box
        plusButton = new Button( context );
        plusButton.setText( "+" );
        plusButton.setTextSize( getTextSize() );
        plusButton.setPadding( 0, 0, 0, 0 );
        plusButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                // With the starting bounds of 0 and 0, a plus click leaves the value at 0, fires
                // nothing, then disables plus since the value equals the maximum.
                if (incrementValue()) {
                    fireValueChangedEvent(getValue());
                }
                if (getValue() == getMaximum()) {
                    v.setEnabled(false);
                }
                // Runs on every click, changed or not, so minus is turned on even when no step
                // happened.
                minusButton.setEnabled( true );
            }
        } );

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER );
        plusButton.setLayoutParams( frameLayoutParams );

        // Weight 1 on both frames splits the layout's spare space evenly between minus and plus;
        // this object is reused for the minus frame.
        LayoutParams layoutParams = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1 );
        plusFrameLayout.setLayoutParams( layoutParams );
        // The padding leaves a BORDER_WIDTH strip of the frame's black background visible around
        // the button, forming its border.
        plusFrameLayout.setPadding( BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH );
        plusFrameLayout.setBackgroundColor( Color.BLACK );

        plusFrameLayout.addView( plusButton );

        // ---------------------------- minus button -------------------------------
        // framelayout with padding to add the black border and set its color
        minusFrameLayout = new FrameLayout( context );
        // make the text box
        minusButton = new Button( context );
        minusButton.setText( "-" );
        minusButton.setTextSize( getTextSize() );
        minusButton.setPadding( 0, 0, 0, 0 );
        // Minus starts disabled because the value starts at the minimum of 0.
        minusButton.setEnabled( false );
        minusButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                if (decrementValue()) {
                    fireValueChangedEvent(getValue());
                }
            }
        } );
        minusButton.setLayoutParams( frameLayoutParams );

        minusFrameLayout.setLayoutParams( layoutParams );
        minusFrameLayout.setPadding( BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH );
        minusFrameLayout.setBackgroundColor( Color.BLACK );

        minusFrameLayout.addView( minusButton );

        addView( minusFrameLayout );
        addView( plusFrameLayout );
    }

    @Override
    public void setBackgroundColor( int color ) {
        super.setBackgroundColor( color );
        if( minusFrameLayout != null ) {
            minusFrameLayout.setBackgroundColor( color );
        }
        if( plusFrameLayout != null ) {
            plusFrameLayout.setBackgroundColor( color );
        }
        if( minusButton != null ) {
            minusButton.setTextColor( color );
        }
        if( plusButton != null ) {
            plusButton.setTextColor( color );
        }
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Clamps to the maximum, then the minimum: with bounds 0..10, 15 becomes 10, disabling plus
     * and enabling minus; if the minimum exceeds the maximum, the minimum wins. Listeners are not
     * told.
     */
    @Override
    public void setValue( int value ) {
        // min/max values first...
        this.value = Math.min(value, getMaximum());
        this.value = Math.max(this.value, getMinimum());

        // Skipped after setEnabled(false) so a value change cannot turn the buttons back on.
        if (! userDisabled ) {
            minusButton.setEnabled( this.value != getMinimum() );
            plusButton.setEnabled(this.value != getMaximum());
        }
    }

    /**
     * Enabling turns both buttons on even at a bound, until the next setValue.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled( enabled );
        minusButton.setEnabled( enabled );
        plusButton.setEnabled( enabled );
        userDisabled = ! enabled;
    }

    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public int getRange() {
        return maximum - minimum;
    }

    /**
     * Steps through setValue so clamping and button states follow; the result tells the click
     * handlers whether to fire.
     */
    public boolean incrementValue() {
        boolean changed = false;
        if (value < getMaximum() ) {
            setValue( getValue() + 1 );
            changed = true;
        }
        return changed;
    }

    public boolean decrementValue() {
        boolean changed = false;
        if( getMinimum() < value ) {
            setValue( getValue() - 1 );
            changed = true;
        }
        return changed;
    }

    /**
     * Paints the button faces, replacing the buttons' default background.
     */
    @Override
    public void setLayoutBackgroundColor( int layoutBackgroundColor ) {
        super.setLayoutBackgroundColor( layoutBackgroundColor );
        if( minusButton != null ) {
            minusButton.setBackgroundColor( layoutBackgroundColor );
        }
        if( plusButton != null ) {
            plusButton.setBackgroundColor( layoutBackgroundColor );
        }

    }

    @Override
    public void setTypeface( Typeface typeface ) {
        super.setTypeface( typeface );
        minusButton.setTypeface( typeface );
        plusButton.setTypeface( typeface );
    }
}
