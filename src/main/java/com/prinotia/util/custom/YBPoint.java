package com.prinotia.util.custom;

/**
 * A point on the colour panel as a fraction of its width and height (0..1 each), so it keeps its
 * place whatever size the panel is drawn at.
 */
public class YBPoint {
    public float x;
    public float y;

    public YBPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
