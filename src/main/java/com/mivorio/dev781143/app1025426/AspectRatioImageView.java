/*
 * Sizes an ImageView so that its measured box follows the aspect ratio of its drawable. The
 * constructor reads four styled attributes into final fields: a fitting-mode bitmask, the id of an
 * ancestor, and two ratios. onMeasure starts from the spec sizes minus padding. It can shrink them
 * to a fraction of the named ancestor's size, then scales one or both dimensions from the
 * drawable's intrinsic size and passes EXACTLY specs to ImageView. With no drawable, no usable
 * intrinsic size or no fitting bit, the parent's specs go to ImageView unchanged.
 */
package com.mivorio.dev781143.app1025426;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of fittingMode. Together with fitHeight, both dimensions scale as one; on its own,
     * height is derived from width.
     */
    private final boolean fitWidth;
    /**
     * Bit 2 of fittingMode. On its own, width is derived from height.
     */
    private final boolean fitHeight;
    /**
     * Resource id of an ancestor whose size caps this view's. It is -1 when the attribute is
     * absent, which turns the cap off.
     */
    private final int relativeToId;
    /**
     * Multiplier applied to the ancestor's width before it caps this view, as heightRatio is for
     * height; both default to 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * fittingMode is a bitmask, so 3 sets both flags, and the default 0 sets neither, which leaves
     * onMeasure deferring to ImageView.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int fittingMode = array.getInt(R.styleable.AspectRatioImageView_fittingMode, 0);
        fitWidth = (fittingMode & 1) == 1;
        fitHeight = (fittingMode & 2) == 2;
        relativeToId = array.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // A TypedArray must be recycled after use, so this comes only once every value has been
        // read into the fields.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding. It can go negative when the
        // padding is larger than the spec size.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // The ancestor cap is skipped when both ratios are 1, even if relativeTo is set.
        if (relativeToId != -1 && ((widthRatio != 1) || (heightRatio != 1))) {
            ViewParent parent = getParent();
            // Walks up the parent chain to the first ancestor with the matching id. If none
            // matches, the loop ends at the first parent that is not a View and nothing is capped.
            while (parent instanceof View) {
                View view = (View) parent;
                if (view.getId() == relativeToId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used in their place.
                        // Example: an ancestor measured at 1000 px with widthRatio 0.5 and 20 px
                        // of padding gives 480, which replaces an available width of 600.
                        double otherWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        otherWidth *= widthRatio;
                        otherWidth -= horizontalPadding;
                        double otherHeight;
                        if (layoutParams.height > 0) {
                            otherHeight = layoutParams.height * heightRatio - verticalPadding;
                        } else {
                            otherHeight = view.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // The cap only ever shrinks a dimension, and it is ignored when it works
                        // out to zero or less.
                        if (otherWidth > 0 && width > otherWidth) {
                            width = otherWidth;
                        }
                        if (otherHeight > 0 && height > otherHeight) {
                            height = otherHeight;
                        }
                    }

                    // Only the first matching ancestor is consulted, even when its layout params
                    // are null.
                    break;
                } else {
                    parent = view.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Example: 300x300 of content and a 200x100 drawable give scales of 1.5 and 3. The
                // smaller one, 1.5, yields 300x150 plus padding, so the image fits inside both
                // bounds.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // Math.abs keeps the scale non-negative when padding has pushed width or
                    // height below zero.
                    double widthScale = Math.abs(width / intrinsicWidth);
                    double heightScale = Math.abs(height / intrinsicHeight);
                    double scale = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int measuredWidth = (int) (intrinsicWidth * scale + 0.5);
                    measuredWidth += horizontalPadding;
                    int measuredHeight = (int) (intrinsicHeight * scale + 0.5);
                    measuredHeight += verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    // can't to anything better than this
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Height follows width at the drawable's aspect ratio, and the width spec
                    // passes through unchanged. Example: width 300 with a 200x100 drawable gives
                    // (int)(0.5 + 150) = 150.
                    int measuredHeight = (int) (0.5 + width * drawable.getIntrinsicHeight() / intrinsicWidth);
                    measuredHeight += verticalPadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    // can't to anything better than this
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // The mirror of the fitWidth case: width follows height, and the height spec
                    // passes through unchanged.
                    int measuredWidth = (int) (0.5 + height * drawable.getIntrinsicWidth() / intrinsicHeight);
                    measuredWidth += horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // can't to anything better than this
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // can't to anything better than this
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // can't to anything better than this
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
