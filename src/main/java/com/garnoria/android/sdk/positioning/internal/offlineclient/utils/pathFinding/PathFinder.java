/*
 * Finds a shortest route between a start and an end position over a graph of fixed connection
 * points and floor switch links, held in static arrays that all calls share. init builds the graph
 * from Settings.Site: node 0 is kept for the start, the last node for the end, and the nodes
 * between are the connection points followed by two nodes per switch link. Callers then set the
 * endpoints with setStartPos and setEndPos and call calculate, which drops the previous endpoints'
 * edges, links the new endpoints to visible nodes and searches from node 0 to the last node. Each
 * other public method reads points, so init must run first.
 */
package com.garnoria.android.sdk.positioning.internal.offlineclient.utils.pathFinding;

import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Logger;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.MapConstraint;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.MathUtil;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Position;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PathFinder {
    /**
     * Parallel to neighbors: edgeWeights[i].get(j) is the weight of the edge from node i to
     * neighbors[i].get(j), so both lists must always change together.
     */
    private static List<Double>[] edgeWeights;
    private static List<Integer>[] neighbors;
    /**
     * Index 0 is the start, the last index is the end, and indices 1..n hold webPoints shifted by
     * one.
     */
    private static Position[] points;
    /**
     * Keyed by the webPoints indices of each switch link's two ends, in the order init added them.
     */
    private static Map<FloorSwitchPair, FloorSwitchPoint> switchPoints;

    /**
     * Key for switchPoints; equals and hashCode use both indices in order, so (3,4) and (4,3) are
     * different keys.
     */
    public static class FloorSwitchPair{
        public FloorSwitchPair(int fromIndex, int toIndex){
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
        }
        int fromIndex;
        int toIndex;

        @Override
        public boolean equals(Object o) {
            return o instanceof FloorSwitchPair && ((FloorSwitchPair) o).fromIndex == fromIndex
                    && ((FloorSwitchPair) o).toIndex == toIndex;
        }

        @Override
        public int hashCode() {
            // Example: (3,4) hashes to 31*3+4 = 97; other pairs can share a hash, and equals then
            // tells them apart.
            return 31 * fromIndex + toIndex;
        }
    }

    /**
     * Removes every edge touching node 0 or the last node, so a new start and end can be linked
     * without edges left from an earlier calculate. Each other node's lists are rebuilt together,
     * keeping weights paired with neighbors by position.
     */
    private static void pruneEndpointEdges() {
        // Start and end points must not participate in other segments creation

        neighbors[0].clear();
        neighbors[points.length-1].clear();
        edgeWeights[0].clear();
        edgeWeights[points.length-1].clear();

        for (int i = 0; i < neighbors.length; i++) {
            List<Integer> newN = new ArrayList<>();
            List<Double> newE = new ArrayList<>();
            for (int j = 0; j < neighbors[i].size(); j++) {
                Integer n = neighbors[i].get(j);
                if (n != 0 && n != points.length-1) {
                    newN.add(n);
                    newE.add(edgeWeights[i].get(j));
                }
            }
            neighbors[i] = newN;
            edgeWeights[i] = newE;
        }
    }

    /**
     * Adds edges from node pI to each node on the same area whose straight segment to it crosses
     * no edge of that area's constraint polygons. If the point lies outside any out-constraint
     * polygon of its area, it gets no new edges at all.
     */
    private static void connectPoint(int pI) {
        Position point = points[pI];

        // Point must lie inside every out-constraint polygon
        for (List<Position> outConstraintPolygon : MapConstraint.floorMapOutConstraints.get(point.getAreaId())) {
            if (!MathUtil.insidePolygon(outConstraintPolygon, point)) {
                Logger.d("MyPathFinder", "point " + point + " is not inside outConstraint");
                return;
            }
        }

        for (int j = 0; j < points.length; j++) {
            if (j == pI) {
                continue;
            }

            Position testPoint = points[j];

            if (!point.getAreaId().equals(testPoint.getAreaId())) {
                continue;
            }

            boolean canConnect = true;
            for (List<Position> outConstraintPolygon : MapConstraint.getAllConstraint(testPoint.getAreaId())) {
                for (int k = 0; k < outConstraintPolygon.size(); k++) {
                    Position p1 = outConstraintPolygon.get(k);
                    // Each polygon is closed by pairing its last vertex with vertex 0; a single
                    // crossing rejects the pair.
                    Position p2 = outConstraintPolygon.get(k + 1 == outConstraintPolygon.size() ? 0 : k + 1);

                    if (MathUtil.checkLinesIntersection(point, testPoint, p1, p2)) {
                        canConnect = false;
                        break;
                    }
                }

                if (!canConnect) {
                    break;
                }
            }

            if (canConnect) {
                neighbors[pI].add(j);

                // Example: a distance of 50 with an area scale of 10 gives weight 5; findPath sums
                // these weights with switchWeightInMeters on the same route.
                double edgeDist = point.dist(testPoint) / Settings.Site.floorsMapScales.get(point.getAreaId()).floatValue();
                edgeWeights[pI].add(edgeDist);

                // Skips the reverse edge into the other endpoint, because connectPoint for that
                // endpoint adds it itself; without this check the start-to-end edge would be
                // stored twice in each direction.
                if (j != 0 && j != points.length-1) {
                    neighbors[j].add(pI);
                    edgeWeights[j].add(edgeDist);
                }
            }
        }
    }

    /**
     * Picks each next node by a linear scan over all nodes, so one search costs O(n²) in the node
     * count. Returns the positions from ps to pe, or an empty list when pe cannot be reached; dist
     * uses -1 for unreached nodes.
     */
    private static ArrayList<Position> findPath(int ps, int pe) {
        // Standard Dijkstra Shortest Path Algorithm

        int nodeCount = neighbors.length;

        double[] dist = new double[nodeCount];
        Arrays.fill(dist, -1);
        dist[ps] = 0;

        int[] prev = new int[neighbors.length];
        // Only prev[ps] is set here; every other entry is written when its node is first reached,
        // so the walk back from pe meets -1 only at the start.
        prev[ps] = -1;

        boolean[] visited = new boolean[neighbors.length];

        while (true) {
            // ps is the node just chosen as closest, so reaching pe means its distance is final.
            if (ps == pe) {
                LinkedList<Position> path = new LinkedList<>();
                path.addFirst(points[pe]);
                int p = prev[pe];
                // Walks prev back to the start, prepending so the list runs start to end. A node
                // is left out when the hop back from it and the hop before that are both switch
                // links sharing one id: for x→y→z over two links of id X, z is left out and y is
                // followed by the node after z.
                while (p != -1) {
                    FloorSwitchPoint pointSwitch = getSwitchPoint(p, prev[p]);
                    if (pointSwitch != null) {
                        // prev[p] is a real node here, since getSwitchPoint gives non-null only
                        // for non-negative indices; prev[prev[p]] may be -1, which getSwitchPoint
                        // turns into null.
                        FloorSwitchPoint prevSwitch = getSwitchPoint(prev[p], prev[prev[p]]);

                        if (prevSwitch != null && prevSwitch.id.equals(pointSwitch.id)) {
                            p = prev[p];
                            continue;
                        }
                    }


                    path.addFirst(points[p]);
                    p = prev[p];
                }

                return new ArrayList<>(path);
            }

            visited[ps] = true;

            for (int j = 0; j < neighbors[ps].size(); j++) {
                int v = neighbors[ps].get(j);

                if (visited[v]) {
                    continue;
                }

                double edgeWeight = edgeWeights[ps].get(j);

                // -1 marks unreached, so the first path found to v always sets dist[v].
                if (dist[v] == -1 || dist[v] > dist[ps] + edgeWeight) {
                    dist[v] = dist[ps] + edgeWeight;
                    prev[v] = ps;
                }
            }

            // Example: unvisited distances {5, -1, 3} select the node at 3; if every unvisited
            // node is -1, closestV stays -1 and miniDist stays MAX_VALUE.
            double miniDist = Double.MAX_VALUE;
            int closestV = -1;

            for (int v = 0; v < nodeCount; v++) {
                if (visited[v]) {
                    continue;
                }

                if (dist[v] == -1) {
                    continue;
                }

                if (dist[v] < miniDist) {
                    miniDist = dist[v];
                    closestV = v;
                }
            }

            // ps is set before the check, but when nothing is reachable the method returns before
            // index -1 is used.
            ps = closestV;

            if (miniDist == Double.MAX_VALUE) {
                // no valid paths
                return new ArrayList<>();
            }
        }
    }

    /**
     * Needs init, setStartPos and setEndPos first, and returns an empty list when either endpoint
     * is null. Each call rebuilds the endpoint edges against the current start and end, so it can
     * be repeated after moving either point.
     */
    public static ArrayList<Position> calculate() {

        Logger.d("MyPathFinder", "points[0] = " + points[0] + "; points[points.length - 1] = " + points[points.length - 1]);
        if (points[0] == null || points[points.length - 1] == null) {
            return new ArrayList<Position>();
        }

        pruneEndpointEdges();

        connectPoint(0);
        connectPoint(points.length-1);

        return findPath(0, points.length-1);
    }

    public static Position getEndPos() {
        return points[points.length - 1];
    }

    /**
     * Builds the fixed part of the graph from Settings.Site, replacing any earlier graph; start
     * and end positions set before this are lost, because points is reallocated.
     */
    public static void init() {
        List<Position> webPoints = new ArrayList<>();

        // Connection points of all areas are concatenated; the map's iteration order only decides
        // node numbering.
        for (Map.Entry<String, List<Position>> entry : Settings.Site.floorMapConnectionPoints.entrySet()) {
            List<Position> connectPoints = entry.getValue();
            webPoints.addAll(connectPoints);
        }

        // Floor switch points
        switchPoints = new HashMap<>();
        for (FloorSwitchPoint fsp : Settings.Site.floorSwitchPoints) {
            // The pair key stores webPoints indices, one less than the matching points indices.
            int index1 = webPoints.size();
            webPoints.add(fsp.location1);
            int index2 = webPoints.size();
            webPoints.add(fsp.location2);
            switchPoints.put(new FloorSwitchPair(index1, index2), fsp);
        }

        // Two extra slots: 0 for the start and the last for the end, both null until set.
        points = new Position[webPoints.size() + 2];
        for (int i = 0; i < webPoints.size(); i++) {
            points[i + 1] = webPoints.get(i);
        }

        neighbors = new ArrayList[webPoints.size() + 2];
        for (int i = 0; i < neighbors.length; i++) {
            neighbors[i] = new ArrayList<Integer>();
        }

        edgeWeights = new ArrayList[webPoints.size() + 2];
        for (int i = 0; i < edgeWeights.length; i++) {
            edgeWeights[i] = new ArrayList<Double>();
        }

        for (int i = 0; i < webPoints.size(); i++) {
            Position p1 = webPoints.get(i);
            // A point failing this check gets no edges here, yet it stays in points and
            // connectPoint may still link it to an endpoint.
            if (!MapConstraint.checkValidPointForInOutConstraint(p1, p1.getAreaId())) {
                continue;
            }

            // j starts after i so each pair is tested once; both directions are then added with
            // the same weight.
            for (int j = i + 1; j < webPoints.size(); j++) {
                Position p2 = webPoints.get(j);
                if (!p1.getAreaId().equals(p2.getAreaId())) {
                    continue;
                }

                if (!MapConstraint.checkValidPointForInOutConstraint(p2, p2.getAreaId())) {
                    continue;
                }

                boolean canConnect = true;
                for (List<Position> outConstraintPolygon : MapConstraint.getAllConstraint(p2.getAreaId())) {
                    for (int k = 0; k < outConstraintPolygon.size(); k++) {
                        Position l1p1 = outConstraintPolygon.get(k);
                        Position l1p2 = outConstraintPolygon.get(k + 1 == outConstraintPolygon.size() ? 0 : k + 1);

                        if (MathUtil.checkLinesIntersection(p1, p2, l1p1, l1p2)) {
                            canConnect = false;
                            break;
                        }
                    }

                    if (!canConnect) {
                        break;
                    }
                }

                if (canConnect) {
                    double edgeDist = p1.dist(p2) / Settings.Site.floorsMapScales.get(p1.getAreaId()).floatValue();

                    // Adding 1 turns webPoints indices into points indices.
                    neighbors[i + 1].add(j + 1);
                    edgeWeights[i + 1].add(edgeDist);

                    neighbors[j + 1].add(i + 1);
                    edgeWeights[j + 1].add(edgeDist);
                }
            }
        }

        // Now try to add area switch points
        Iterator<Map.Entry<FloorSwitchPair, FloorSwitchPoint>> itr = switchPoints.entrySet().iterator();
        // Switch links get no area or crossing test, only the validity check on each end, and use
        // the fixed switchWeightInMeters instead of a distance.
        while(itr.hasNext()) {
            Map.Entry<FloorSwitchPair, FloorSwitchPoint> thisSwitchPoint = itr.next();
            FloorSwitchPair thisSwitchPair = thisSwitchPoint.getKey();
            FloorSwitchPoint thisSwitchData = thisSwitchPoint.getValue();
            int index1 = thisSwitchPair.fromIndex;
            int index2 = thisSwitchPair.toIndex;

            Position location1 = webPoints.get(index1);
            Position location2 = webPoints.get(index2);
            if (!MapConstraint.checkValidPointForInOutConstraint(location1, location1.getAreaId())) {
                continue;
            }
            if (!MapConstraint.checkValidPointForInOutConstraint(location2, location2.getAreaId())) {
                continue;
            }

            neighbors[index1 + 1].add(index2+1);
            edgeWeights[index1 + 1].add(thisSwitchData.switchWeightInMeters);
            neighbors[index2 + 1].add(index1+1);
            edgeWeights[index2 + 1].add(thisSwitchData.switchWeightInMeters);
        }
    }

    /**
     * Stores point as the end node and overwrites its area id with endAreaId, changing the
     * caller's object; connectPoint then looks up constraints and scale by that id.
     */
    public static void setEndPos(Position point, String endAreaId) {
        points[points.length - 1] = point;
        point.setAreaId(endAreaId);
    }

    /**
     * Stores point as the start node; its own area id selects the constraints and scale used in
     * connectPoint.
     */
    public static void setStartPos(Position point) {
        points[0] = point;
        point.setAreaId(point.getAreaId());
    }

    /**
     * Takes points indices; the pair keys hold webPoints indices, one less. Negative indices, such
     * as the -1 that ends a prev chain, return null. The pair is queried in both orders.
     */
    private static FloorSwitchPoint getSwitchPoint(int index1, int index2) {
        if (index1 < 0 || index2 < 0)
            return null;
        FloorSwitchPoint thisPoint = switchPoints.get(new FloorSwitchPair(index1 - 1, index2 - 1));
        if (thisPoint == null)
            return switchPoints.get(new FloorSwitchPair(index2 - 1, index1 - 1));
        return thisPoint;
    }
}
