/*
 * Holds drawing settings for a GraphView: colors, text size, label width and alignment, and
 * spacing values. The constructor fills in defaults. Spacing and padding fields that are not set
 * there stay zero, and only text color, label width and vertical spacing have setters.
 * applyThemeTextColor can replace the default white text with the theme's primary text color.
 */
package com.seltefen.galsazo.graphview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ContextThemeWrapper;

/**
 * Style class holds style information for drawing the {@link GraphView}.
 */
public class GraphStyle {

    private int backgroundColor;
    private int gridColor;
    private int textColor;
    private float textSize;
    private int labelWidth;
    private int verticalSpacing;
    private int horizontalSpacing;
    private int verticalPadding;
    private int labelMargin;
    private int axisMargin;
    private int borderWidth;

    private Paint.Align labelAlign;

    public GraphStyle() {
        initDefaults();
    }

    private void initDefaults() {
        backgroundColor = Color.BLACK;
        textColor = Color.WHITE;
        gridColor = Color.GRAY;
        // Text size is scaled through GraphView.dp, while labelWidth, labelMargin and axisMargin
        // stay raw numbers.
        textSize = GraphView.dp(15);
        labelWidth = 120;
        labelMargin = 10;
        axisMargin = 10;
        borderWidth = 0;
        labelAlign = Paint.Align.RIGHT;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    public int getVerticalPadding() {
        return verticalPadding;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public float getTextSize() {
        return textSize;
    }

    public Paint.Align getLabelAlign() {
        return labelAlign;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setLabelWidth(int labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
    }

    /**
     * Apply the text color based on the theme
     */
    public void applyThemeTextColor(Context context) {
        // Only a ContextThemeWrapper, such as an Activity, is read; any other context leaves the
        // text color unchanged.
        if (context instanceof ContextThemeWrapper) {
            TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {
                    android.R.attr.textColorPrimary});
            // If the theme has no textColorPrimary, the background color is used instead. The
            // array is recycled before the color is stored.
            int textColor = array.getColor(0, getBackgroundColor());
            array.recycle();
            setTextColor(textColor);
        }
    }

}
