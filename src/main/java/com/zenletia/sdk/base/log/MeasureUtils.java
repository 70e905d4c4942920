/*
 * Static helpers for custom View measurement: they derive a child MeasureSpec from the parent's
 * spec, subtract padding from a spec, add margins to a measured size, and pick a final size from a
 * desired size and a spec. The margin helpers read getMeasuredWidth/Height, so they give
 * meaningful results only after the view has been measured.
 */
package com.zenletia.sdk.base.log;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

public class MeasureUtils {


    /**
     * 根据父spec、子view尺寸和padding计算子view的spec
     */
    public static int getChildMeasureSpec(int spec, int childDimension, int padding) {
        int specSize = MeasureSpec.getSize(spec);

        // Padding larger than the parent size clamps the size to 0 instead of going negative.
        int size = Math.max(specSize - padding, 0);

        // Example: parent EXACTLY 300 with padding 40 gives 260; MATCH_PARENT yields EXACTLY 260
        // whatever the parent mode, WRAP_CONTENT yields AT_MOST 260, or UNSPECIFIED 260 under an
        // UNSPECIFIED parent.
        if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int specMode = MeasureSpec.getMode(spec);
            if (specMode != MeasureSpec.EXACTLY && specMode != MeasureSpec.AT_MOST) {
                return MeasureSpec.makeMeasureSpec(size, MeasureSpec.UNSPECIFIED);
            }
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
        }
        // A fixed child size is used as is, ignoring both the parent size and the padding.
        return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
    }

    /**
     * 从spec的尺寸中减去padding
     */
    public static int shrinkMeasureSpec(int spec, int padding) {
        int specMode = MeasureSpec.getMode(spec);
        int specSize = MeasureSpec.getSize(spec);
        int size = Math.max(0, specSize - padding);
        // The parent's mode is kept; only the size shrinks.
        return MeasureSpec.makeMeasureSpec(size, specMode);
    }

    /**
     * 获取view高度（含上下外边距）
     */
    public static int getOuterHeight(View view) {
        int height = view.getMeasuredHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Plain LayoutParams or null params carry no margins, so the measured height is returned
        // unchanged.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
            height += margin.topMargin + margin.bottomMargin;
        }
        return height;
    }

    /**
     * 获取view宽度（含左右外边距）
     */
    public static int getOuterWidth(View view) {
        int width = view.getMeasuredWidth();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
            width += margin.leftMargin + margin.rightMargin;
        }
        return width;
    }


    /**
     * 用于编写自定义组件时对放入容器中的内容进行测量
     */
    public static int resolveSize(int size, int measureSpec) {
        // 将传入的measureSpec信息分离出specMode测量模式、specSize测量的宽/高值
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 0;
        switch (specMode) {
            case MeasureSpec.AT_MOST:  // 不超过spec给出的尺寸
                // Example: desired 500 under AT_MOST 300 gives 300, while desired 200 gives 200.
                result = Math.min(specSize, size);
                break;
            case MeasureSpec.EXACTLY:  // 宽/高设为精确的值
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED: // 如果没有指定大小，就设置为默认大小
                result = size;
                break;
            default:
                break;
        }
        return result;
    }
}
