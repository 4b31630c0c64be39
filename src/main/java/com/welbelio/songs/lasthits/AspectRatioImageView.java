/*
 * Sizes this ImageView so its box follows the drawable's intrinsic proportions. onMeasure starts
 * from the space the parent offers, minus padding. It may shrink that space to a fraction of a
 * chosen ancestor's size, then derives an exact width, height or both from the drawable. It hands
 * the result to ImageView's own measuring. All settings come from XML attributes read once in the
 * constructor.
 */
package com.welbelio.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the drawable's aspect ratio, optionally limited
 * by a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 1 of the fill flags attribute, while fitHeight uses bit 2, so a flags value of
	 * 3 turns both on and fits the image inside both limits.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * Resource id of the ancestor whose size caps the image, or -1 when none is set; widthRatio
	 * and heightRatio are the fractions of that ancestor's width and height used as the cap, each
	 * 1.0 when absent.
	 */
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// attribute indices: 0 = fill flags, 1 = height ratio, 2 = target view, 3 = width ratio
		fitWidth = (a.getInt(0, 0) & 1) == 1;
		fitHeight = (a.getInt(0, 0) & 2) == 2;
		targetViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		// Recycling hands the TypedArray back, so every attribute has to be read before this line.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		final int WPadding = getPaddingLeft() + getPaddingRight();
		final int HPadding = getPaddingTop() + getPaddingBottom();
		// The starting space is the offered size minus padding, taken the same way whatever the
		// spec mode is.
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - WPadding;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - HPadding;
		// The ancestor cap is skipped when both ratios are exactly 1.0, so a target id alone with
		// default ratios applies no cap.
		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Look up the parent chain for the target view
			View targetView = null;
			ViewParent parent = getParent();
			while (parent instanceof View) {
				targetView = (View)parent;
				if (targetView.getId() == targetViewId) {
					break;
				}
				parent = targetView.getParent();
			}
			// parent is a View only when the loop stopped on a matching id. If no ancestor has
			// that id, no limit is applied.
			if (parent instanceof View) {
				final ViewGroup.LayoutParams params = targetView.getLayoutParams();
				if (params != null) {
					// A fixed layout size on the ancestor is preferred; for non-positive values
					// such as match_parent or wrap_content its last measured size is used instead.
					// Example: width 1000, widthRatio 0.5 and horizontal padding 20 give a cap of
					// 480, and a cap can only lower the desired size, never raise it.
					final double ratioWidth = (params.width > 0 ? params.width : targetView.getMeasuredWidth()) * widthRatio - WPadding;
					final double ratioHeight = (params.height > 0 ? params.height : targetView.getMeasuredHeight()) * heightRatio - HPadding;
					if (ratioWidth > 0 && desiredWidth > ratioWidth) {
						desiredWidth = ratioWidth;
					}
					if (ratioHeight > 0 && desiredHeight > ratioHeight) {
						desiredHeight = ratioHeight;
					}
				}
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				// Fit maximum width and height
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Example: desired 300 by 200 with a 100 by 100 drawable gives scales 3 and 2;
					// the smaller, 2, keeps the whole image inside, so both specs become EXACTLY
					// 200 by 200 plus padding.
					final double widthScale = Math.abs(desiredWidth / intrinsicWidth);
					final double heightScale = Math.abs(desiredHeight / intrinsicHeight);
					final double ratio = Math.min(widthScale, heightScale);
					int idealWidth = (int)(intrinsicWidth * ratio + 0.5) + WPadding;
					int idealHeight = (int)(intrinsicHeight * ratio + 0.5) + HPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(idealWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(idealHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// Height follows the desired width, capped or not: width 300 with a 200 by 100
					// drawable gives 150 plus vertical padding, while the incoming width spec is
					// passed on unchanged.
					double idealHeight = (int)(0.5 + desiredWidth * intrinsicHeight / intrinsicWidth) + HPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)idealHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// Mirrors the width case: width is derived from the desired height, and the
					// height spec is passed on unchanged.
					double idealWidth = (int)(0.5 + desiredHeight * intrinsicWidth / intrinsicHeight) + WPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)idealWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
