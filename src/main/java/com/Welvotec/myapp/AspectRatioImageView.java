/*
 * Sizes an image view so that its drawable keeps its intrinsic aspect ratio, following layout
 * attributes read once in the constructor. The constructor stores a mode bit set, an optional
 * ancestor view id and two ratios in final fields. onMeasure first shrinks the content box to a
 * fraction of that ancestor's size. It then builds exact measure specs from the drawable's
 * intrinsic width and height and hands them to ImageView's own measuring. With no drawable, no
 * mode bit set or no positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.Welvotec.myapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with defStyleAttr 0, so no default style attribute is applied.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
        int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The defaults are: mode 0 (neither dimension derived), parentViewId -1 (no ancestor cap)
        // and both ratios 1.0.
        TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // aspectMode is a bit set: 1 derives height from width, 2 derives width from height, and
        // both together fit the whole drawable inside the available box.
        heightFromWidth =  (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is recycled only after every attribute has been read and must not be
        // touched afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        double maxWidth, maxHeight;

        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // These are the limits of the content box: each spec's size minus the padding on that
        // axis; they can be zero or negative when the spec size is small.
        maxWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        maxHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // The ancestor cap applies only when an id is set and at least one ratio is not 1.0; with
        // both ratios at 1.0 the ancestor search is skipped entirely.
        if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent p = getParent();

            // Walks up the parent chain and stops at the first View with the matching id, or at
            // the first parent that is not a View.
            while ((p != null) && (p instanceof View)) {
                if (((View)p).getId() == parentViewId) {
                    ViewGroup.LayoutParams lp =
                        ((View)p).getLayoutParams();
                    if (lp != null) {
                        double parentWidth, parentHeight;

                        // A positive layout width is a fixed pixel size and is preferred;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // ancestor's last measured width. For example, lp.width 400, widthRatio
                        // 0.5 and padding 20 give 180.
                        if (lp.width > 0) {
                            parentWidth = (double)lp.width * widthRatio -
                                widthPadding;
                        }
                        else {
                            parentWidth = (double)(((View)p).
                                getMeasuredWidth()) * widthRatio -
                                widthPadding;
                        }

                        if (lp.height > 0) {
                            parentHeight = (double)lp.height * heightRatio -
                                heightPadding;
                        }
                        else {
                            parentHeight = (double)(((View)p).
                                getMeasuredHeight()) * heightRatio -
                                heightPadding;
                        }

                        // The ancestor limit only lowers the maximum, and only when it is
                        // positive; it never raises it.
                        if ((parentWidth > 0) && (maxWidth > parentWidth)) {
                            maxWidth = parentWidth;
                        }

                        if ((parentHeight > 0) && (maxHeight > parentHeight)) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                }

                p = p.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                int w = d.getIntrinsicWidth();
                int h = d.getIntrinsicHeight();

                // In fit mode the smaller ratio wins so that both sides fit. For example, a
                // 300x300 box and a 600x200 drawable give scale min(0.5, 1.5) = 0.5, so 300x100
                // plus padding. Adding 0.5 before the int cast rounds to the nearest pixel.
                if ((w > 0) && (h > 0)) {
                    double scale = Math.min(Math.abs(maxWidth / w),
                        Math.abs(maxHeight / h));

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((double)w *
                        scale + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((double)h * scale +
                        0.5) + heightPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (heightFromWidth) {
                // The width spec passes through and the height follows the drawable's ratio. For
                // example, maxWidth 200 and a 400x300 drawable give 200 * 300 / 400 = 150, plus
                // padding.
                int w = d.getIntrinsicWidth();

                if (w > 0) {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        (int)(maxWidth * (double)d.getIntrinsicHeight() /
                        (double)w + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthFromHeight) {
                // This mirrors the height-from-width case: the height spec passes through and the
                // width is maxHeight times the intrinsic width over the intrinsic height.
                int h = d.getIntrinsicHeight();

                if (h > 0) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(
                        maxHeight * (double)d.getIntrinsicWidth() / (double)h + 0.5) +
                        widthPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;
}
