/*
 * A LorveriaViewTag for sliders that holds a minimum and maximum and converts between slider
 * positions, which start at 0, and values offset by the minimum. The constructors default the
 * event mask to 0 and the range to 0 to 100.
 */
package com.lorveria.utils;

public class LorveriaSliderViewTag extends LorveriaViewTag {
    private int minimum;
    private int maximum;

    public LorveriaSliderViewTag(int tagId) {
        this(tagId, 0);
    }

    public LorveriaSliderViewTag(int tagId, int eventMask) {
        this(tagId, eventMask, 0, 100);
    }

    public LorveriaSliderViewTag(int tagId, int minimum, int maximum) {
        this(tagId, 0, minimum, maximum);
    }

    public LorveriaSliderViewTag(int tagId, int eventMask, int minimum, int maximum) {
        super(tagId, eventMask);

        this.minimum = minimum;
        this.maximum = maximum;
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

    /**
     * Slider positions run from 0 to this value; a minimum of -50 and a maximum of 50 give 100.
     */
    public int getRange() {
        return maximum - minimum;
    }

    /**
     * Adds the minimum and narrows to short, so results outside -32768 to 32767 wrap; a minimum of
     * -50 and slider 75 give 25.
     */
    public short getLorveriaValueFromSlider(int sliderValue) {
        return (short) (minimum + sliderValue);
    }

    /**
     * Inverse of getLorveriaValueFromSlider: with minimum -50, value 25 gives slider 75.
     */
    public int getSliderValueFromLorveria(int lorveriaValue) {
        return lorveriaValue - minimum;
    }
}
