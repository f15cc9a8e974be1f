/*
 * A value view whose choices are buttons, one per added segment, each wrapped in a FrameLayout
 * whose background shows through its padding as a border. Clicking a button sets the value to that
 * segment's index and fires the value-changed event, and setValue recolours every button so the
 * selected one is inverted. The overrides of setBackgroundColor, setValue, setEnabled and
 * setTypeface cast each child to a FrameLayout holding a Button at index 0, so children must come
 * from addSegment.
 */
package com.lorveria.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorveria.simbleeformobile.R;

public class LorveriaSegmentedView extends LorveriaValueView {

    /**
     * Padding in pixels of each holder, i.e. the border thickness around its button.
     */
    private static final int BORDER_WIDTH = 2;
    /**
     * Colour of the borders and of the selected button's fill; replaced by setBackgroundColor.
     */
    private int selectedColor = Color.BLUE;

    public LorveriaSegmentedView(Context context) {
        this(context, null);
    }

    public LorveriaSegmentedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LorveriaSegmentedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addSegment(String segmentText) {
        FrameLayout segmentHolder = new FrameLayout(getContext());

        // N.B., can't make these a member variable, as we need one per segment
        Button segmentButton = new Button(getContext());
        segmentButton.setText(segmentText);
        segmentButton.setTextSize(getTextSize());
        segmentButton.setTextColor(Color.BLUE);
        segmentButton.setBackgroundColor(layoutBackgroundColor);
        segmentButton.setPadding(0, 0, 0, 0);
        segmentButton.setTypeface(getTypeface());
        // The index is the child count before this segment is added, so segments are numbered 0,
        // 1, 2 in the order they are added.
        segmentButton.setTag(R.id.LORVERIA_NUMERIC_TAG, getChildCount());

        segmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setValue runs before the event fires, so the view already shows the new choice
                // when listeners are told.
                int segment = (Integer) v.getTag(R.id.LORVERIA_NUMERIC_TAG);
                setValue(segment);
                fireValueChangedEvent(segment);
            }
        });

        // Weight 1 in a LinearLayout parent gives every segment an equal share of the space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        segmentHolder.setLayoutParams(params);
        segmentHolder.setPadding(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH);
        segmentHolder.setBackgroundColor(Color.BLUE);
        segmentHolder.addView(segmentButton);

        addView(segmentHolder);
    }

    @Override
    public void setBackgroundColor(int bgColor) {
        super.setBackgroundColor(bgColor);
        // The view's background colour doubles as the selected colour and the border colour;
        // buttons keep their old colours until the next setValue.
        selectedColor = bgColor;

        // Also set it for the child segments
        for (int i = 0; i < getChildCount(); i++) {
            FrameLayout segmentHolder = (FrameLayout) getChildAt(i);
            segmentHolder.setBackgroundColor(bgColor) ;
        }
    }

    @Override
    public void setValue(int value) {
        super.setValue(value);

        for (int i = 0; i < getChildCount(); i++) {
            FrameLayout segmentHolder = (FrameLayout) getChildAt(i);
            Button segmentButton = (Button) segmentHolder.getChildAt(0);
            // The selected button gets a selectedColor fill with layoutBackgroundColor text, and
            // the others the reverse; a value matching no index, e.g. -1, leaves every button
            // unselected.
            segmentButton.setBackgroundColor((i == value) ? selectedColor : layoutBackgroundColor);
            segmentButton.setTextColor((i == value) ? layoutBackgroundColor : selectedColor);
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);

        for (int i = 0; i < getChildCount(); i++) {
            FrameLayout segmentHolder = (FrameLayout) getChildAt(i);
            Button segmentButton = (Button) segmentHolder.getChildAt(0);
            segmentButton.setEnabled(isEnabled);
        }
    }

    @Override
    public void setTypeface(Typeface typeface) {
        super.setTypeface(typeface);

        for (int i = 0; i < getChildCount(); i++) {
            FrameLayout segmentHolder = (FrameLayout) getChildAt(i);
            Button segmentButton = (Button) segmentHolder.getChildAt(0);
            segmentButton.setTypeface(typeface);
        }
    }
}
