package com.garnoria.android.sdk.positioning.internal.offlineclient.utils;

import com.garnoria.android.sdk.positioning.LCMathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MathUtil {
    /**
     * Ray casting on x and y; the last vertex joins the first. An empty polygon holds no point.
     */
    public static boolean insidePolygonRayCast(List<Position> polygon, Position point) {
        List<List<Double>> vertices = new ArrayList<>();
        for (Position vertex : polygon) {
            vertices.add(Arrays.asList(vertex.getX(), vertex.getY()));
        }
        return LCMathUtil.insidePolygonRayCast(vertices, point.getX(), point.getY());
    }

    public static boolean insidePolygon(List<Position> polygon, Position point) {
        return insidePolygonRayCast(polygon, point);
    }

    /**
     * True when segment a1-a2 crosses segment b1-b2. Segments that only touch at an end or run
     * along each other don't cross.
     */
    public static boolean checkLinesIntersection(Position a1, Position a2, Position b1, Position b2) {
        double d1 = cross(b1, b2, a1);
        double d2 = cross(b1, b2, a2);
        double d3 = cross(a1, a2, b1);
        double d4 = cross(a1, a2, b2);
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    // > 0 when p lies left of the line from a to b, < 0 when right, 0 when on it
    private static double cross(Position a, Position b, Position p) {
        return (b.getX() - a.getX()) * (p.getY() - a.getY()) - (b.getY() - a.getY()) * (p.getX() - a.getX());
    }
}
