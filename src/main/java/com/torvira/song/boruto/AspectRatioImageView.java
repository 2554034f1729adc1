package com.torvira.song.boruto;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio within the space it is offered. That
 * space can be capped further by an ancestor view's size, scaled by the ratio attributes.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		// Load attributes
		TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Adjustment flags: bit 0 adjusts the width, bit 1 the height
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
		// Id of the view whose size limits this one
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		// Both ratios default to 1.0. The reference view is consulted only when at least one ratio
		// differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int			widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int			heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int			widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int			heightSize = MeasureSpec.getSize(heightMeasureSpec);
		double		adjustedWidth;
		double		adjustedHeight;
		double		refHeight;
		double		refWidth;
		
		// Account for padding
		final int	widthAdjust = getPaddingLeft() + getPaddingRight();
		final int	heightAdjust = getPaddingTop() + getPaddingBottom();
		
		// Start with available dimensions as max available size
		adjustedWidth = MeasureSpec.getSize(widthMeasureSpec) - widthAdjust;
		adjustedHeight = MeasureSpec.getSize(heightMeasureSpec) - heightAdjust;
		
		// Is a reference view set for referencing aspect of another view?
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			final View	parent = (View)getParent();
			ViewGroup.LayoutParams	parentParams;
			View		refView;

			// The search starts at the direct parent, never this view, and stops at the first
			// ancestor whose id matches, or at the window's root, whose parent is no View.
			for(refView = parent; refView != null;
					refView = refView.getParent() instanceof View ? (View)refView.getParent() : null) {
				if(refView.getId() == referenceViewId) {
					// Reference view found
					parentParams = refView.getLayoutParams();
					if(parentParams != null) {
						if(parentParams.width > 0) {
							// Use exact pixel size
							refWidth = parentParams.width * widthRatio - widthAdjust;
						} else {
							// Use parent's measured dimensions
							refWidth = refView.getMeasuredWidth() * widthRatio - widthAdjust;
						}
						if(parentParams.height > 0) {
							// Use exact pixel size
							refHeight = parentParams.height * heightRatio - heightAdjust;
						} else {
							// Use parent's measured dimensions
							refHeight = refView.getMeasuredHeight() * heightRatio - heightAdjust;
						}
						
						// A reference size can only shrink the bound, never enlarge it. A
						// non-positive result is ignored.
						if(refWidth > 0 && adjustedWidth > refWidth) {
							adjustedWidth = refWidth;
						}
						if(refHeight > 0 && adjustedHeight > refHeight) {
							adjustedHeight = refHeight;
						}
					}
					break;
				}
			}
        }
		
        Drawable d = getDrawable();

        if (d != null) {
			double	widthD = d.getIntrinsicWidth(),
					heightD = d.getIntrinsicHeight(),
					ratio, scaledW, scaledH;
			if(adjustWidth && adjustHeight) {
				if(widthD > 0 && heightD > 0) {
					// Example: 300x400 available and a 100x50 drawable give ratio min(3, 8) = 3,
					// so the content is 300x150 plus padding. Adding 0.5 rounds to the nearest
					// pixel.
					// An unspecified dimension, as in a scrolling container, sets no bound. With
					// neither bounded, the drawable keeps its own size.
					ratio = Math.min(
						widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(adjustedWidth / widthD),
						heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(adjustedHeight / heightD));
					if(ratio == Double.MAX_VALUE)
						ratio = 1.0;
					// Scale the drawable so that it fits the available space
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(widthD * ratio + 0.5) + widthAdjust,
							MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
							(int)(heightD * ratio + 0.5) + heightAdjust,
							MeasureSpec.EXACTLY));
				} else {
					// Drawable size isn't known. Let the default measure determine the best fit.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustWidth) {
				// The width spec passes through unchanged and the height follows the drawable's
				// shape. Example: 200 available and a 100x50 drawable give a height of 100.
				if(widthD > 0) {
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
							(int)(adjustedWidth * heightD / widthD + 0.5) + heightAdjust,
							MeasureSpec.EXACTLY));
				} else {
					// Drawable size isn't known. Let the default measure determine the best fit.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(adjustHeight) {
				// The height spec passes through unchanged and the width follows the drawable's
				// shape.
				if(heightD > 0) {
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(adjustedHeight * widthD / heightD + 0.5) + widthAdjust,
							MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else {
					// Drawable size isn't known. Let the default measure determine the best fit.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Nothing to adjust. Let default measuring behave normally.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
