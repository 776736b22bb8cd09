package com.garnoria.android.sdk.positioning;

/**
 * 方向变化的监听者，包含位置变化与朝向变化
 */
public interface LCOrientationListener
{
    /**
     * 方向 回调
     * @param timestamp 监测到方向的时间戳
     * @param orientation 方向
     */
    void onOrientationChange(long timestamp, double[] orientation);

    /**
     * 朝向 回调
     * @param timestamp 监测到朝向的时间戳
     * @param heading 朝向角度
     */
    void onHeadingChanged(long timestamp, double heading);
}
