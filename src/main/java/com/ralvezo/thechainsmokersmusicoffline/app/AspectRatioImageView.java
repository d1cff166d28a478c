/*
 * Sizes an image view from its drawable's intrinsic aspect ratio. The constructor reads the fit
 * mode bits, an ancestor id and two ratios from layout attributes once. onMeasure first narrows
 * the content space given by the measure specs to a fraction of that ancestor's size. It then
 * scales the drawable into the space and hands EXACTLY specs to the ImageView measurement. With no
 * drawable, no usable intrinsic size or no fitted side, the incoming specs pass through unchanged.
 */
package com.ralvezo.thechainsmokersmusicoffline.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that keeps the aspect ratio of its drawable, and that may be limited to a
 * fraction of the width and height of an ancestor view.
 *
 * The fit mode attribute selects whether the width (1), the height (2), or both (3) are fitted.
 */
public class AspectRatioImageView extends ImageView {
  private final double widthRatio;
  private final double heightRatio;
  private final int parentViewId;
  private final boolean fixWidth;
  private final boolean fixHeight;
  
  public AspectRatioImageView (Context context, AttributeSet attributeSet) {
    this (context, attributeSet, 0);
  }
  
  public AspectRatioImageView (Context context, AttributeSet attributeSet, int defaultStyle) {
    super (context, attributeSet, defaultStyle);
    TypedArray a = context.obtainStyledAttributes (
        attributeSet, R.styleable.AspectRatioImageView, defaultStyle, 0);
    
    // Defaults are set as constants in Java, but can be overridden in XML layout files.
    fixWidth = (a.getInt (R.styleable.AspectRatioImageView_fitMode, 0) & 0x01) == 0x01;
    fixHeight = (a.getInt (R.styleable.AspectRatioImageView_fitMode, 0) & 0x02) == 0x02;
    // NO_ID turns off the ancestor limit in onMeasure.
    parentViewId = a.getResourceId (R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
    widthRatio = a.getFloat (R.styleable.AspectRatioImageView_widthRatio, 1f);
    heightRatio = a.getFloat (R.styleable.AspectRatioImageView_heightRatio, 1f);

    // All attribute values are copied into final fields before the TypedArray is recycled.
    a.recycle();
  }
  
  @Override
  protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    int widthSpecMode = MeasureSpec.getMode (widthMeasureSpec);
    int heightSpecMode = MeasureSpec.getMode (heightMeasureSpec);
    int widthSpecSize = MeasureSpec.getSize (widthMeasureSpec);
    int heightSpecSize = MeasureSpec.getSize (heightMeasureSpec);
    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();
    // Content space is taken from the spec size whatever its mode, so an UNSPECIFIED spec may give
    // 0 or a negative value after padding.
    double parentWidth = MeasureSpec.getSize (widthMeasureSpec) - paddingWidth;
    double parentHeight = MeasureSpec.getSize (heightMeasureSpec) - paddingHeight;

    // The ancestor search runs only when an id is set and at least one ratio differs from 1.
    if ((parentViewId != View.NO_ID) && ((widthRatio != 1f) || (heightRatio != 1.0f))) {
      // Limit the available size to a fraction of the given ancestor's size.
      ViewParent parent = getParent();
      while (true) {
        // A parent that is not a View, such as the view root, ends the search without changing the
        // limits.
        View view = (parent instanceof View) ? (View) parent : null;
        if (view == null) {
          break;
        } else if (view.getId() == parentViewId) {
          ViewGroup.LayoutParams params = view.getLayoutParams();
          double viewWidth;
          double viewHeight;
          if (params != null) {
            // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT are
            // negative, so the ancestor's last measured width is used instead, e.g. 1000 × 0.5 −
            // 20 padding = 480.
            viewWidth = (params.width > 0) ? params.width : view.getMeasuredWidth();
            viewWidth = (viewWidth * widthRatio) - paddingWidth;
            viewHeight = (params.height > 0) ? params.height : view.getMeasuredHeight();
            viewHeight = (viewHeight * heightRatio) - paddingHeight;
            // The limit only shrinks the available space, and a non-positive limit is ignored.
            if ((viewWidth > 0) && (parentWidth > viewWidth)) {
              parentWidth = viewWidth;
            }
            if ((viewHeight > 0) && (parentHeight > viewHeight)) {
              parentHeight = viewHeight;
            }
          }
          break;
        } else {
          parent = view.getParent();
        }
      }
    }    
    
    Drawable drawable = getDrawable();
    if (drawable != null) {
      if (fixWidth && fixHeight) {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, which falls back to normal measuring.
        if ((drawableWidth > 0) && (drawableHeight > 0)) {
          double scaleW = Math.abs (parentWidth / drawableWidth);
          double scaleH = Math.abs (parentHeight / drawableHeight);
          // The smaller scale keeps both sides inside the space, e.g. 400×300 space with a 200×200
          // drawable gives scaleW 2, scaleH 1.5, so 300×300; adding 0.5 before truncating rounds
          // to nearest.
          double scale = (scaleW < scaleH) ? scaleW : scaleH; // scale down to fit
          int width = (int) (scale * drawableWidth + 0.5);
          int height = (int) (scale * drawableHeight + 0.5);
          super.onMeasure (
              MeasureSpec.makeMeasureSpec (width + paddingWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec (height + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        }
      } else if (fixWidth) {
        double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0) {
          double drawableHeight = drawable.getIntrinsicHeight();
          // Height follows from the available width, e.g. 480 wide and a 200×100 drawable gives
          // 240, then padding is added back.
          int height = (int) (0.5 + (parentWidth * drawableHeight / drawableWidth));
          super.onMeasure (
              widthMeasureSpec, MeasureSpec.makeMeasureSpec (height + paddingHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        }
      } else if (fixHeight) {
        double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0) {
          double drawableWidth = drawable.getIntrinsicWidth();
          // Width follows from the available height in the same way, while the height spec stays
          // as given.
          int width = (int) (0.5 + (parentHeight * drawableWidth / drawableHeight));
          super.onMeasure (
              MeasureSpec.makeMeasureSpec (width + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure (widthMeasureSpec, heightMeasureSpec);
      }
      
    } else {
      super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    }
  }
}
