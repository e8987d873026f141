/*
 * Stand-in for com.hjq.shape.builder.ShapeDrawableBuilder (ShapeView library, not served by any
 * registry here): keeps fill, stroke and corner radii for one view and draws them as a
 * GradientDrawable background.
 */
package com.hjq.shape.builder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ShapeDrawableBuilder {
    private final View view;
    private int solidColor = Color.TRANSPARENT;
    private int strokeColor = Color.TRANSPARENT;
    private int strokeWidth = 0;
    // top-left, top-right, bottom-left, bottom-right
    private final float[] radius = new float[4];

    /** Starts from the view's current background: a plain colour, or a shape's colour and corners. */
    public ShapeDrawableBuilder(View view) {
        this.view = view;
        Drawable bg = view.getBackground();
        if (bg instanceof ColorDrawable) {
            solidColor = ((ColorDrawable) bg).getColor();
        } else if (bg instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) bg;
            ColorStateList color = gd.getColor();
            if (color != null) {
                solidColor = color.getDefaultColor();
            }
            float[] radii = gd.getCornerRadii();
            if (radii != null) {
                setRadius(radii[0], radii[2], radii[6], radii[4]);
            } else {
                setRadius(gd.getCornerRadius());
            }
        }
    }

    public ShapeDrawableBuilder setSolidColor(int color) {
        solidColor = color;
        return this;
    }

    public ShapeDrawableBuilder setStrokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public ShapeDrawableBuilder setStrokeWidth(int width) {
        strokeWidth = width;
        return this;
    }

    public ShapeDrawableBuilder setRadius(float radius) {
        return setRadius(radius, radius, radius, radius);
    }

    public ShapeDrawableBuilder setRadius(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        radius[0] = topLeft;
        radius[1] = topRight;
        radius[2] = bottomLeft;
        radius[3] = bottomRight;
        return this;
    }

    private GradientDrawable buildBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(solidColor);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        // GradientDrawable takes x/y pairs clockwise from the top-left corner.
        drawable.setCornerRadii(new float[]{
                radius[0], radius[0], radius[1], radius[1],
                radius[3], radius[3], radius[2], radius[2]});
        return drawable;
    }

    /** Draws the current settings as the view's background. */
    public void intoBackground() {
        view.setBackground(buildBackgroundDrawable());
    }
}
