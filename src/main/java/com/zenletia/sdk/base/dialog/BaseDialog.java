/*
 * Shows a centered dialog whose content sits inside one inner frame. The frame sizes itself from
 * the real display size, the caller's padding and the min and max limits. The constructor applies
 * the style, centers the window, installs that frame as the real content view and copies the
 * owning activity's system UI flags. The setContentView overrides swap the single child inside the
 * frame rather than replacing the window content, so the custom measuring always runs. Whenever
 * the frame's size changes, it writes its measured size into the window attributes, so the window
 * follows the frame.
 */
package com.zenletia.sdk.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.log.MeasureUtils;

public class BaseDialog extends Dialog {
    private FrameLayout contentLayout;
    /**
     * Pixel gap kept between each display edge and the dialog; it is subtracted from the real
     * display size on every measure.
     */
    private Rect padding = new Rect();
    /**
     * Limits in pixels applied after padding; the minimums default to 0 and the maximums to
     * Integer.MAX_VALUE, so by default only the display bounds the size.
     */
    private int minHeight;
    private int minWidth;
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public BaseDialog(Context context) {
        super(context, R.style.Zenletia_DialogStyle);

        // Runs in the constructor so that contentLayout already exists when a subclass's onCreate
        // calls setContentView or setPadding.
        setupWindow();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clearing first keeps at most one content view in the frame; inflating with the frame as
        // parent but without attaching gives the view layout params that the frame understands,
        // which onMeasure reads as margin params.
        contentLayout.removeAllViews();
        View view = getLayoutInflater().inflate(layoutResID, contentLayout, false);
        contentLayout.addView(view);
    }

    @Override
    public void setContentView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentLayout.removeAllViews();
        contentLayout.addView(view, params);
    }

    /**
     * Negative values are ignored; otherwise the new limit takes effect on the next measure, which
     * requestLayout triggers.
     */
    public void setMaxWidth(int maxWidth) {
        if (maxWidth >= 0) {
            this.maxWidth = maxWidth;
            if (contentLayout != null) {
                contentLayout.requestLayout();
            }
        }
    }

    public void setMaxHeight(int maxHeight) {
        if (maxHeight >= 0) {
            this.maxHeight = maxHeight;
            if (contentLayout != null) {
                contentLayout.requestLayout();
            }
        }
    }

    public void setMinHeight(int minHeight) {
        if (minHeight >= 0) {
            this.minHeight = minHeight;
            if (contentLayout != null) {
                contentLayout.requestLayout();
            }
        }
    }

    public void setMinWidth(int minWidth) {
        if (minWidth >= 0) {
            this.minWidth = minWidth;
            if (contentLayout != null) {
                contentLayout.requestLayout();
            }
        }
    }

    /**
     * Values are pixels and are stored as given, with no range check; they are subtracted from the
     * display size on the next measure.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
        contentLayout.requestLayout();
    }

    private void setupWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Centered with zero margins, so the padding rect is the only gap between the display
        // edges and the dialog.
        params.gravity = Gravity.CENTER;
        params.horizontalMargin = 0;
        params.verticalMargin = 0;
        window.setAttributes(params);

        contentLayout = new ContentFrame(getContext());
        // The super call installs the frame as the window content directly; going through this
        // class's override would try to add the frame into itself.
        super.setContentView(contentLayout);

        // Inherit the system UI flags of the owning activity
        Context context = getContext();
        if (context instanceof Activity) {
            int uiOptions = ((Activity) context).getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Ignores the parent's specs and measures its children inside a box derived from the display,
     * then takes the largest child extent on each axis.
     */
    public class ContentFrame extends FrameLayout {
        public ContentFrame(Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the real display size, including areas taken by system bars, as the starting
            // box.
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = BaseDialog.this.getWindow().getWindowManager().getDefaultDisplay();
            display.getRealMetrics(metrics);

            // Example: a 1080 px wide display with 150 px padding on each side gives 780; a
            // minimum of 960 raises that to 960, and a maximum of 1020 leaves it at 960.
            int widthSpecSize = metrics.widthPixels - padding.left - padding.right;
            widthSpecSize = Math.max(widthSpecSize, minWidth);

            int heightSpecSize = metrics.heightPixels - padding.top - padding.bottom;
            heightSpecSize = Math.max(heightSpecSize, minHeight);

            // The maximum is applied after the minimum, so if the two conflict, the maximum wins.
            if (widthSpecSize > maxWidth) {
                widthSpecSize = maxWidth;
            }

            if (heightSpecSize >= maxHeight) {
                heightSpecSize = maxHeight;
            }

            // AT_MOST lets the content be smaller than the box but not larger.
            int widthSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST);

            // Removes the frame's own view padding from the box before children are measured.
            int childWidthMeasureSpec = MeasureUtils.shrinkMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight());
            int childHeightMeasureSpec = MeasureUtils.shrinkMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom());

            int childWidthSize = 0;
            int childHeightSize = 0;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View child = getChildAt(i);
                // GONE children are neither measured nor counted.
                if (child.getVisibility() != View.GONE) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    int adjustLeftRight = layoutParams.leftMargin + layoutParams.rightMargin;
                    int adjustTopBottom = layoutParams.topMargin + layoutParams.bottomMargin;

                    // Each child's margins are passed along with its requested width or height to
                    // build its spec.
                    int childWidth = MeasureUtils.getChildMeasureSpec(childWidthMeasureSpec, layoutParams.width, adjustLeftRight);
                    int childHeight = MeasureUtils.getChildMeasureSpec(childHeightMeasureSpec, layoutParams.height, adjustTopBottom);
                    child.measure(childWidth, childHeight);

                    int outerWidth = MeasureUtils.getOuterWidth(child);
                    int outerHeight = MeasureUtils.getOuterHeight(child);

                    // Width and height maxima are tracked separately, so the result can take its
                    // width from one child and its height from another.
                    if (outerWidth > childWidthSize) {
                        childWidthSize = outerWidth;
                    }
                    if (outerHeight > childHeightSize) {
                        childHeightSize = outerHeight;
                    }
                }
            }

            // Each axis is resolved from the largest child extent against the bounded spec.
            int finalWidth = MeasureUtils.resolveSize(childWidthSize, widthSpec);
            int finalHeight = MeasureUtils.resolveSize(childHeightSize, heightSpec);

            setMeasuredDimension(finalWidth, finalHeight);
        }

        /**
         * Keeps the dialog window the same size as the frame; it runs only when the measured size
         * actually changes.
         */
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            Window window = BaseDialog.this.getWindow();
            if (window == null) {
                return;
            }

            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            windowLayoutParams.width = getMeasuredWidth();
            windowLayoutParams.height = getMeasuredHeight();
            window.setAttributes(windowLayoutParams);
        }
    }
}
