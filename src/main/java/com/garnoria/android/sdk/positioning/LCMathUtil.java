package com.garnoria.android.sdk.positioning;

import java.util.List;

/**
 * 数学工具类
 */
public class LCMathUtil
{
    /**
     * 计算方位角差值
     * @param azi1 方位角1
     * @param azi2 方位角2
     * @return 差值<br>
     *      * e.g. azi1=190,azi2=20,ret=170
     *      * e.g. azi1=350,azi2=10,ret=20
     *      * e.g. azi1=100,azi2=200,ret=100
     *      * e.g. azi1=270,azi2=180,ret=90
     *      * e.g. azi1=190,azi2=350,ret=160
     */
    public static double calAzimuthDifference(double azi1, double azi2) {
        // Gives the smaller angle between two bearings, in 0..180, when both inputs lie in 0..360.
        // e.g. 350 and 10 give diff 340, so 20 is returned.
        double diff = Math.abs(azi1-azi2);
        if (diff>180) {
            return 360 - diff;
        } else {
            return diff;
        }
    }

    /**
     * 计算两个经纬坐标直接的距离
     * @param lng1 经度1
     * @param lat1 纬度1
     * @param lng2 经度2
     * @param lat2 纬度2
     * @return 两个经纬坐标之间的距离	(米)
     */
    public static double calLngLatDistanceInMeter(double lng1, double lat1, double lng2, double lat2) {
        final double R = 6371.0;		//地球平均半径
        // The haversine below takes its cosines of lat1 and lat2.
        double lngRad1 = Math.toRadians(lng1);		// 经1转换成弧度
        double latRad1 = Math.toRadians(lat1);		// 纬1转换成弧度
        double lngRad2 = Math.toRadians(lng2);		// 经2转换成弧度
        double latRad2 = Math.toRadians(lat2);		// 纬2转换成弧度
        double halfDiffLat = (latRad2-latRad1)/2;
        double halfDiffLng = (lngRad2-lngRad1)/2;
        // 计算直线距离
        double a = Math.sin(halfDiffLat)*Math.sin(halfDiffLat)
                + Math.cos(latRad1)*Math.cos(latRad2)
                *Math.sin(halfDiffLng)*Math.sin(halfDiffLng);
        double c = 2* Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        // R is in kilometres, so scale to metres. e.g. points one degree of latitude apart give
        // about 111195 m.
        return R*c*1000;	// 返回单位	米
    }

    /**
     * 判断某个点是否在多边形内 (射线法)
     * @param polygon 多边形
     * @param pointX 点x
     * @param pointY 点y
     * @return 是否在多边形内
     */
    public static boolean insidePolygonRayCast(List<List<Double>> polygon,double pointX,double pointY){
        int i, j = 0;
        boolean inside = false;

        for(i = 0; i < polygon.size(); j = ++i){
            List<Double> cur = polygon.get(i);
            // Wraps to vertex 0 after the last vertex, so the first point need not be repeated. An
            // empty polygon returns false.
            List<Double> next = polygon.get((j + 1) % polygon.size());
            // Vertex element 0 is tested against pointX and element 1 against pointY.
            double x1 = cur.get(0), y1 = cur.get(1), x2 = next.get(0), y2 = next.get(1);

            // The first test means the edge straddles pointY, so y2 != y1 and the division is
            // never by zero.
            if(((y1 > pointY) != (y2 > pointY))
                    && (pointX < (x2 - x1) * (pointY - y1) / (y2 - y1) + x1)){
                inside = !inside;
            }
        }

        return inside;
    }
}
