/*
 * A LorveriaViewTag that also carries an image number; the two-argument constructor passes an
 * event mask of 0.
 */
package com.lorveria.utils;

public class LorveriaImageViewTag extends LorveriaViewTag {
    private int imageNumber;

    public LorveriaImageViewTag(int tagId, int imageNumber) {
        this(tagId, 0, imageNumber);
    }

    public LorveriaImageViewTag(int tagId, int eventMask, int imageNumber) {
        super(tagId, eventMask);

        this.imageNumber = imageNumber;
    }

    public int getImageNumber() {
        return imageNumber;
    }
}
