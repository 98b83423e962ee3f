/*
 * Sizes an ImageView so its drawable keeps its own proportions, fitting height, width or both to
 * the space offered. The constructor reads the styled attributes once into final fields. onMeasure
 * first takes the content space from the measure specs, then may shrink it to a fraction of an
 * ancestor found by id. From that space and the drawable's intrinsic size it builds EXACTLY specs
 * and hands them to ImageView's own measuring. With no drawable or no positive intrinsic size it
 * measures with the incoming specs unchanged.
 */
package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * -1 means no ancestor limit is applied in onMeasure.
     */
    private final int constraintViewId;
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: 1 adjusts height, 2 adjusts width, and 3 adjusts both.
        this.adjustHeight = ((0x1 & typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 1);
        this.adjustWidth = ((0x2 & typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0)) == 2);
        this.constraintViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_limitViewId, -1);
        // Both ratios default to 1.0, and while both stay 1.0 onMeasure ignores the ancestor even
        // when an id is set.
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The spec's size is used whatever its mode, minus padding, so these hold the space for
        // the drawable itself.
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if ((this.constraintViewId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
            // Limit the size to a fraction of the ancestor that has the constraint view id
            ViewParent parent = getParent();
            // Walks up the parents until one has the id; if none matches, the limits from the
            // specs stay.
            while (parent != null) {
                View view = (View) parent;
                if (view.getId() == this.constraintViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width is used when positive; MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the ancestor's last measured
                        // width. Example: measured 1000, widthRatio 0.5, padding 20 gives 480.
                        double constraintWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * this.widthRatio
                                - horizontalPadding;
                        double constraintHeight;
                        if (layoutParams.height > 0) {
                            constraintHeight = layoutParams.height * this.heightRatio - verticalPadding;
                        } else {
                            constraintHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }
                        // A limit replaces the spec's space only if it is positive and tighter.
                        if (constraintWidth > 0.0D && maxWidth > constraintWidth) {
                            maxWidth = constraintWidth;
                        }
                        if (constraintHeight > 0.0D && maxHeight > constraintHeight) {
                            maxHeight = constraintHeight;
                        }
                    }
                    // The search stops at the nearest match, even when its layout params are null
                    // and nothing was limited.
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (this.adjustHeight && this.adjustWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Drawables reporting -1 or 0 for either side skip this and reach the default measure
            // at the end.
            if (intrinsicWidth > 0.0D && intrinsicHeight > 0.0D) {
                // Scaling by the smaller ratio keeps both sides within bounds. Example: 200x100
                // into 300x300 gives scale 1.5, so 300x150 plus padding.
                double scale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
                // back because the spec covers the whole view.
                super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scale + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
                return;
            }
        } else if (this.adjustHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth > 0.0D) {
                // The width spec passes through and the height follows the drawable's aspect at
                // the available width. Example: 400x200 drawable, maxWidth 300 gives 150 plus
                // vertical padding.
                super.onMeasure(widthMeasureSpec,
                        View.MeasureSpec.makeMeasureSpec((int) (0.5D + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding,
                                View.MeasureSpec.EXACTLY));
                return;
            }
        } else if (this.adjustWidth) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight > 0.0D) {
                // Mirror of the height case: 200x100 drawable, maxHeight 50 gives width 100 plus
                // horizontal padding, with the height spec unchanged.
                super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (0.5D + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight)
                        + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
        }
        // Reached when neither flag is set or the intrinsic size the chosen branch needs is not
        // positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
