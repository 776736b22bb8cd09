package com.garnoria.android.sdk.positioning.internal.offlineclient.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The site's constraint polygons per floor, read from Constraint/: a position must lie inside
 * every out-constraint (the floor's outline) and outside every in-constraint (an obstacle).
 * Path constraints only bound path finding; switch zones are where indoor and outdoor may switch.
 */
public class MapConstraint {
    public static Map<String, List<List<Position>>> floorMapInConstraints = new HashMap<>();
    public static Map<String, List<List<Position>>> floorMapOutConstraints = new HashMap<>();
    public static Map<String, List<List<Position>>> floorMapPathConstraints = new HashMap<>();
    public static Map<String, List<List<Position>>> floorMapSwitchZone = new HashMap<>();

    /**
     * Reads every floor's polygons, one polygon a .txt file, one "x,y" vertex a line. Every floor
     * gets a list, empty when it has no such folder. Call after Settings.Site.init.
     */
    public static void init() {
        floorMapInConstraints.clear();
        floorMapOutConstraints.clear();
        floorMapPathConstraints.clear();
        floorMapSwitchZone.clear();
        for (String floor : Settings.Site.allFloors) {
            floorMapInConstraints.put(floor, readPolygons(Settings.Site.Constraint.getAllInConstraintPaths(floor), floor));
            floorMapOutConstraints.put(floor, readPolygons(Settings.Site.Constraint.getAllOutConstraintPaths(floor), floor));
            floorMapPathConstraints.put(floor, readPolygons(Settings.Site.Constraint.getAllPathConstraintPaths(floor), floor));
            floorMapSwitchZone.put(floor, readPolygons(Settings.Site.Constraint.getAllSwitchZoneConstraintPaths(floor), floor));
        }
    }

    /**
     * A file that can't be read or parsed is logged and left out.
     */
    private static List<List<Position>> readPolygons(List<String> paths, String floor) {
        List<List<Position>> polygons = new ArrayList<>();
        if (paths == null) return polygons;
        for (String path : paths) {
            try {
                List<Position> polygon = new ArrayList<>();
                for (String line : new TxtTool(path, TxtTool.TxtMode.read).getAllLinesInFile()) {
                    String[] xy = line.trim().split("[,\\s]+");
                    if (xy.length >= 2) {
                        polygon.add(new Position(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), floor));
                    }
                }
                polygons.add(polygon);
            } catch (Exception e) {
                Logger.w("MapConstraint", "fail to read " + path + ": " + e.getMessage());
            }
        }
        return polygons;
    }

    private static List<List<Position>> polygonsOf(Map<String, List<List<Position>>> floorMap, String areaId) {
        List<List<Position>> polygons = floorMap.get(areaId);
        return polygons != null ? polygons : Collections.emptyList();
    }

    /**
     * Every polygon whose edges a path on the floor must not cross: in, out and path constraints.
     */
    public static List<List<Position>> getAllConstraint(String areaId) {
        List<List<Position>> polygons = new ArrayList<>(polygonsOf(floorMapInConstraints, areaId));
        polygons.addAll(polygonsOf(floorMapOutConstraints, areaId));
        polygons.addAll(polygonsOf(floorMapPathConstraints, areaId));
        return polygons;
    }

    public static boolean checkValidPointForInOutConstraint(Position position, String areaId) {
        for (List<Position> polygon : polygonsOf(floorMapOutConstraints, areaId)) {
            if (!MathUtil.insidePolygon(polygon, position)) return false;
        }
        for (List<Position> polygon : polygonsOf(floorMapInConstraints, areaId)) {
            if (MathUtil.insidePolygon(polygon, position)) return false;
        }
        return true;
    }

    /**
     * True when the position lies in one of the switch zones of floor areaId.
     */
    public static boolean checkValidPointForSwitchZone(Position position, String areaId) {
        for (List<Position> polygon : polygonsOf(floorMapSwitchZone, areaId)) {
            if (MathUtil.insidePolygon(polygon, position)) return true;
        }
        return false;
    }

    /**
     * The position itself when it lies in one of the polygons or there are none, else the nearest
     * point on their edges.
     */
    public static Position fitPositionWithinPolygons(Position position, List<List<Position>> polygons) {
        if (polygons == null || polygons.isEmpty()) return position;
        for (List<Position> polygon : polygons) {
            if (MathUtil.insidePolygon(polygon, position)) return position;
        }
        return nearestOnEdges(position, polygons);
    }

    /**
     * The position when it is valid on its floor; else moved to the nearest point on the edge of
     * the out-constraint it left or the in-constraint it entered. The areaId stays.
     */
    public static Position run(Position position) {
        String areaId = position.getAreaId();
        for (List<Position> polygon : polygonsOf(floorMapOutConstraints, areaId)) {
            if (!MathUtil.insidePolygon(polygon, position)) {
                position = nearestOnEdges(position, Collections.singletonList(polygon));
            }
        }
        for (List<Position> polygon : polygonsOf(floorMapInConstraints, areaId)) {
            if (MathUtil.insidePolygon(polygon, position)) {
                position = nearestOnEdges(position, Collections.singletonList(polygon));
            }
        }
        return position;
    }

    private static Position nearestOnEdges(Position position, List<List<Position>> polygons) {
        Position nearest = position;
        double nearestDist = Double.MAX_VALUE;
        for (List<Position> polygon : polygons) {
            for (int k = 0; k < polygon.size(); k++) {
                Position a = polygon.get(k);
                Position b = polygon.get((k + 1) % polygon.size());
                double dx = b.getX() - a.getX();
                double dy = b.getY() - a.getY();
                double len2 = dx * dx + dy * dy;
                // share of the edge from a to the foot of the perpendicular, kept within the edge
                double t = len2 == 0 ? 0 : Math.max(0, Math.min(1,
                        ((position.getX() - a.getX()) * dx + (position.getY() - a.getY()) * dy) / len2));
                Position foot = new Position(a.getX() + t * dx, a.getY() + t * dy, position.getAreaId());
                double dist = position.dist(foot);
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = foot;
                }
            }
        }
        return nearest;
    }
}
