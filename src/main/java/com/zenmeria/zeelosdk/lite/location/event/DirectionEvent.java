package com.zenmeria.zeelosdk.lite.location.event;

/**
 * Posted with each heading from the indoor engine, in degrees.
 */
public class DirectionEvent {
    private float direction;

    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }
}
