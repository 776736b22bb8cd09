/*
 * Height and width pair, used by MapAlign for both of its size fields.
 */
package com.garnoria.android.sdk.positioning.internal.survey.data;

public class Size {
    private double height;
    private double width;

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }
}
