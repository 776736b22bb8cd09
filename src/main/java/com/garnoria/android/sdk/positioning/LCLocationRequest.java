/*
 * Holds one location request's settings: the shortest callback interval, the smallest displacement
 * and a power mode. Their defaults are 1000, 0 and high accuracy. create() returns a fresh
 * instance with those defaults, and each setter returns the same object so calls chain, e.g.
 * create().setPriority(PRIORITY_LOW_POWER).setFastestInterval(500).
 */
package com.garnoria.android.sdk.positioning;

/**
 * 位置请求
 */
@SuppressWarnings({"UnusedReturnValue"})
public class LCLocationRequest
{
    /**
     * 定位功耗模式 低耗模式
     */
    public static final int PRIORITY_LOW_POWER = 0x1;

    /**
     * 定位功耗模式 高精度模式 (默认)
     */
    public static final int PRIORITY_HIGH_ACCURACY = 0x2;

    /**
     * 定位功耗模式 巡航模式
     */
    public static final int PRIORITY_CART_MODE = 0x3;



    public long fastestInterval = 1000;
    public float smallestDisplacement = 0;
    public int priority = PRIORITY_HIGH_ACCURACY;

    /**
     * 创建一个定位请求
     * @return 创建的新位置请求
     */
    public static LCLocationRequest create() {
        return new LCLocationRequest();
    }


    /**
     * 获得最短位置回调间隔
     * @return 最短位置回调间隔
     */
    public long getFastestInterval(){
        return fastestInterval;
    }

    /**
     * 获得定位功耗模式
     * @return 定位功耗模式
     */
    public int getPriority(){
        return priority;
    }

    /**
     * 获得最小位置移动距离
     * @return 最小位置移动距离
     */
    public float getSmallestDisplacement(){
        return smallestDisplacement;
    }

    /**
     * 设置最短位置回调间隔
     * @param fastestInterval 最短位置回调间隔
     */
    public LCLocationRequest setFastestInterval(long fastestInterval){
        // No range check here: zero or negative values are stored as given.
        this.fastestInterval = fastestInterval;
        return this;
    }

    /**
     * 设置定位功耗模式<br>
     * 定位功耗模式：{@link #PRIORITY_LOW_POWER},{@link #PRIORITY_HIGH_ACCURACY},{@link #PRIORITY_CART_MODE}
     * @param priority 定位功耗模式
     */
    public LCLocationRequest setPriority(int priority){
        // Only the three mode constants 1, 2 and 3 pass. Any other value, such as 0 or 4, throws
        // IllegalArgumentException with no message and leaves the current mode unchanged.
        if (priority == PRIORITY_CART_MODE
                || priority == PRIORITY_HIGH_ACCURACY
                || priority == PRIORITY_LOW_POWER){
            this.priority = priority;
        } else {
            throw new IllegalArgumentException();
        }
        return this;
    }

    /**
     * 设置最小位置移动距离
     * @param smallestDisplacement 距离
     */
    public LCLocationRequest setSmallestDisplacement(float smallestDisplacement){
        // Stored as given, with no check on sign or unit.
        this.smallestDisplacement = smallestDisplacement;
        return this;
    }
}
