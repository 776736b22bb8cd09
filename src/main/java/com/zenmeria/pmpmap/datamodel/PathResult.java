/*
 * The result of a route search between two vertices: the list of PathNode entries, the total
 * distance and an int age-restriction flag, all fixed at construction. isIntersectPathType scans
 * the nodes for a given path-type code.
 */
package com.zenmeria.pmpmap.datamodel;

import java.util.ArrayList;

public class PathResult {
	Vertex fromVertex;
	Vertex toVertex;
	ArrayList<PathNode> pathNodes;
	float totalDistance;
	int hasAgeRestrictedPath;

	public PathResult(Vertex fromVertex, Vertex toVertex, ArrayList<PathNode> pathNodes, float totalDistance, int hasAgeRestrictedPath) {
		this.fromVertex = fromVertex;
		this.pathNodes = pathNodes;
		this.totalDistance = totalDistance;
		this.toVertex = toVertex;
		this.hasAgeRestrictedPath = hasAgeRestrictedPath;
	}

	public Vertex getFromVertex() {
		return fromVertex;
	}

	public int getHasAgeRestrictedPath() {
		return hasAgeRestrictedPath;
	}

	public ArrayList<PathNode> getPathNodes() {
		return pathNodes;
	}

	public Vertex getToVertex() {
		return toVertex;
	}

	public float getTotalDistance() {
		return totalDistance;
	}

	/**
	 * A linear scan that returns true at the first node whose nextPathType equals type and false
	 * for an empty list; a null pathNodes list makes it throw NullPointerException.
	 */
	public boolean isIntersectPathType(int type) {
		for (PathNode node : this.pathNodes) {
			if (node.nextPathType == type)
				return true;
		}
		return false;
	}

}
