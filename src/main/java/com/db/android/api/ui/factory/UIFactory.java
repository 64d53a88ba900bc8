/*
 * Builds RelativeLayout parameters from design-space coordinates and scales them to the screen
 * through Axis, so Axis.init must already have run.
 */
package com.db.android.api.ui.factory;

import android.widget.RelativeLayout;

/**
 * 创建尺寸相关工厂类
 */
public class UIFactory {

    /**
     * A width or height of -1 means wrap content, -2 means match parent.
     */
    public static RelativeLayout.LayoutParams createRelativeLayoutParams(int left, int top, int width, int height, boolean uniformScale) {
        // left and top become the left and top margins; the right and bottom margins are set to 0.
        left = Axis.scaleX(left);
        top = Axis.scaleY(top);
        if (width == -1){
            width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else if (width == -2){
            width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }else {
            // With uniformScale, both sides scale by the shorter screen side, which keeps the
            // aspect ratio. Otherwise width follows the screen width and height the screen height.
            // On 1280x800 a 300x300 box becomes 222x222 with uniformScale, or 200x222 without it.
            if (uniformScale){
                width = Axis.scale(width);
            }else {
                width = Axis.scaleX(width);
            }
        }
        if (height == -1) {
            height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else if (height == -2) {
            height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            if (uniformScale) {
                height = Axis.scale(height);
            } else {
                height = Axis.scaleY(height);
            }
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, 0, 0);
        return layoutParams;
    }

}
