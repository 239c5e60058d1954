/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, optionally capped to a fraction of a
 * chosen ancestor's size. The constructor reads the mode bits, ancestor id and two fractions from
 * styled attributes once into final fields. onMeasure first shrinks the padded available width and
 * height to the ancestor limit if one applies, then turns the drawable's intrinsic size into an
 * EXACTLY spec for one or both dimensions. Any case it cannot handle falls back to ImageView's
 * normal measuring.
 */
package com.mivorio.dev377547.app795739;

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
   * Bit 1 of attribute index 0; a value of 3 sets both flags and fits the drawable inside both
   * dimensions.
   */
  private final boolean useWidthRatio;
  private final boolean useHeightRatio;
  /**
   * Ancestor id from attribute index 2; -1 means no ancestor cap.
   */
  private final int parentId;
  /**
   * Fraction of the ancestor's width from attribute index 3, and height fraction from index 1,
   * both defaulting to 1.0.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Attribute values are read by index, so the order of the AspectRatioImageView styleable must
    // match the indices used below.
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    this.useWidthRatio = (a.getInt(0, 0) & 1) == 1;
    this.useHeightRatio = (a.getInt(0, 0) & 2) == 2;
    this.parentId = a.getResourceId(2, -1);
    this.widthRatio = a.getFloat(3, 1.0f);
    this.heightRatio = a.getFloat(1, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    final int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    final int wSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
    final int hSpecSize =  MeasureSpec.getSize(heightMeasureSpec);
    final int xPadding = getPaddingLeft() + getPaddingRight();
    final int yPadding = getPaddingTop() + getPaddingBottom();
    // Content-box limits, taken from the spec size minus padding; they can go negative when
    // padding exceeds the spec size.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;
    // The ancestor is only looked up when a fraction differs from 1.0, so with both at 1.0 the
    // parent id is ignored.
    if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // Limit the available size to a fraction of the given ancestor's size
      for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
        final View parent = (View) p;
        if (parent.getId() == parentId) {
          ViewGroup.LayoutParams lp = parent.getLayoutParams();
          if (lp != null) {
            // A positive layout size is a fixed pixel size; otherwise the ancestor's last measured
            // size is used, and a result of 0 or less is skipped by the checks below.
            double parentWidth = (lp.width > 0) ? lp.width : parent.getMeasuredWidth();
            double parentHeight = (lp.height > 0) ? lp.height : parent.getMeasuredHeight();
            parentWidth = parentWidth * widthRatio - (double) xPadding;
            parentHeight = parentHeight * heightRatio - (double) yPadding;
            // The cap only shrinks the limit. With ancestor width 600, ratio 0.5 and 20 px
            // padding, the limit becomes 280, but only if the spec allowed more.
            if (parentWidth > 0.0 && maxWidth > parentWidth) maxWidth = parentWidth;
            if (parentHeight > 0.0 && maxHeight > parentHeight) maxHeight = parentHeight;
          }
          // The search stops at the first ancestor with a matching id, even if it has no layout
          // params.
          break;
        }
      }
    }
    final Drawable drawable = getDrawable();
    if (drawable != null) {
      if (useWidthRatio && useHeightRatio) {
        double intrinsicWidth = (double) drawable.getIntrinsicWidth();
        double intrinsicHeight = (double) drawable.getIntrinsicHeight();
        if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
          // Uses the smaller scale so the drawable fits both limits; Math.abs keeps the factor
          // non-negative. With limits 300x400 and a 100x50 drawable, the scale is min(3, 8) = 3,
          // giving 300x150 plus padding.
          final double scaleFactor = Math.min(Math.abs(maxWidth /
              intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
          intrinsicWidth *= scaleFactor;
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          intrinsicWidth += 0.5;
          final int horizontal = xPadding + (int) intrinsicWidth;
          intrinsicHeight *= scaleFactor;
          intrinsicHeight += 0.5;
          final int vertical = yPadding + (int) intrinsicHeight;
          super.onMeasure(MeasureSpec.makeMeasureSpec(horizontal, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(vertical, MeasureSpec.EXACTLY));
        } else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (useWidthRatio) {
        final double intrinsicWidth = (double) drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0.0) {
          double intrinsicHeight = (double) drawable.getIntrinsicHeight();
          // Height follows the width limit at the drawable's ratio: a 200x100 drawable with
          // maxWidth 300 gives 100*300/200 = 150, while the width spec passes through unchanged.
          intrinsicHeight *= maxWidth;
          intrinsicHeight /= intrinsicWidth;
          intrinsicHeight += 0.5;
          final int vertical = yPadding + (int) intrinsicHeight;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(vertical, MeasureSpec.EXACTLY));
        } else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (useHeightRatio) {
        final double intrinsicHeight = (double) drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0.0) {
          double intrinsicWidth = (double) drawable.getIntrinsicWidth();
          // Mirror case: width is derived from the height limit, and the height spec is passed
          // through unchanged.
          intrinsicWidth *= maxHeight;
          intrinsicWidth /= intrinsicHeight;
          intrinsicWidth += 0.5;
          final int horizontal = xPadding + (int) intrinsicWidth;
          super.onMeasure(MeasureSpec.makeMeasureSpec(horizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
