/*
 * Carries two sensitivity values, one for heading and one for orientation, fixed in the
 * constructor and readable through the public final fields or the getters; no range is checked, so
 * any double, including negative or NaN, is kept.
 */
package com.garnoria.android.sdk.positioning;

/**
 * 方向请求
 */
public class LCOrientationRequest
{
    public final double headingSensitivity;
    public final double orientationSensitivity;

    /**
     * 创建一个方向请求
     * @param headingSensitivity 朝向灵敏度
     * @param orientationSensitivity   方向灵敏度
     */
    public LCOrientationRequest(double headingSensitivity, double orientationSensitivity) {
        this.headingSensitivity = headingSensitivity;
        this.orientationSensitivity = orientationSensitivity;
    }

    /**
     * 获得朝向灵敏度
     * @return 朝向灵敏度
     */
    public double getHeadingSensitivity() {
        return headingSensitivity;
    }

    /**
     * 获得方向灵敏度
     * @return 方向灵敏度
     */
    public double getOrientationSensitivity() {
        return orientationSensitivity;
    }
}
