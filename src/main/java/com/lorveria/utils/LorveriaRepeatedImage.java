/*
 * Builds a fixed set of empty ImageViews in its constructor and later puts one picture in all of
 * them, tiling it hr times across and vr times down. A single row or column is a flat LinearLayout
 * of ImageViews, and any other shape nests a horizontal LinearLayout per row. Both setters walk at
 * most two levels of children, which covers both shapes.
 */
package com.lorveria.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LorveriaRepeatedImage extends LinearLayout
{
    /**
     * Read only by the constructor and the getters; the children are built once, so changing these
     * later does not rebuild them.
     */
    int horizontalRepeat, verticalRepeat;

    public LorveriaRepeatedImage(Context context, int hr, int vr) {
        this(context, null, hr, vr);
    }

    public LorveriaRepeatedImage(Context context, AttributeSet attrs, int hr, int vr) {
        this(context, attrs, 0, hr, vr);
    }

    public LorveriaRepeatedImage(Context context, AttributeSet attrs, int defStyle, int hr, int vr) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.TRANSPARENT);
        setPadding(0, 0, 0, 0);

        horizontalRepeat = hr;
        verticalRepeat = vr;

        // hr 1 gives one column of vr images, e.g. hr 1 and vr 4 give four stacked images, and hr
        // 1 with vr 1 also lands here as a single image. vr 1 with any other hr gives one row. A
        // count of 0 or less adds no ImageViews.
        if (horizontalRepeat == 1) {
            setOrientation(LinearLayout.VERTICAL);
            for(int i = 0; i < verticalRepeat; i++)
            {
                ImageView imageView = new ImageView(context);
                this.addView(imageView);
            }
        } else if (verticalRepeat == 1) {
            setOrientation(LinearLayout.HORIZONTAL);
            for(int i = 0; i < horizontalRepeat; i++)
            {
                ImageView imageView = new ImageView(context);
                this.addView(imageView);
            }
        } else {
            // Grid case: vr horizontal rows of hr images each, so hr 3 and vr 2 give 2 rows and 6
            // images.
            setOrientation(LinearLayout.VERTICAL);
            for(int i = 0; i < verticalRepeat; i++)
            {
                LinearLayout verticalLayout = new LinearLayout(context);
                verticalLayout.setOrientation(LinearLayout.HORIZONTAL);
                for(int j = 0; j < horizontalRepeat; j++)
                {
                    ImageView imageView = new ImageView(context);
                    verticalLayout.addView(imageView);
                }
                this.addView(verticalLayout);
            }
        }
    }

    /**
     * Sets the resource on every ImageView, whether it is a direct child or inside a row layout;
     * anything nested deeper would be skipped.
     */
    public void setImageResource(int imageResource)
    {
        for(int i = 0; i < this.getChildCount(); i++)
        {
            View child = this.getChildAt(i);
            if (child instanceof ImageView)
            {
                ImageView childImageView = (ImageView) child;
                childImageView.setImageResource(imageResource);
            }
            else if (child instanceof LinearLayout)
            {
                LinearLayout horizontalLayout = (LinearLayout) child;
                for(int j = 0; j < horizontalLayout.getChildCount(); j++)
                {
                    View grandChild = horizontalLayout.getChildAt(j);
                    if (grandChild instanceof ImageView)
                    {
                        ImageView grandChildImageView = (ImageView) grandChild;
                        grandChildImageView.setImageResource(imageResource);
                    }
                }
            }
        }
    }

    /**
     * Same walk as setImageResource, giving every tile the same Bitmap object.
     */
    public void setImageBitmap(Bitmap bitmap)
    {
        for(int i = 0; i < this.getChildCount(); i++)
        {
            View child = this.getChildAt(i);
            if (child instanceof ImageView)
            {
                ImageView childImageView = (ImageView) child;
                childImageView.setImageBitmap(bitmap);
            }
            else if (child instanceof LinearLayout)
            {
                LinearLayout horizontalLayout = (LinearLayout) child;
                for(int j = 0; j < horizontalLayout.getChildCount(); j++)
                {
                    View grandChild = horizontalLayout.getChildAt(j);
                    if (grandChild instanceof ImageView)
                    {
                        ImageView grandChildImageView = (ImageView) grandChild;
                        grandChildImageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    public int getHorizontalRepeat() {
        return horizontalRepeat;
    }

    public int getVerticalRepeat() {
        return verticalRepeat;
    }
}
