/*
 * A directed, weighted link from one Vertex to another that also stores a separate distance, an
 * int condition and an int path type taken from the nested constant holders. The class only stores
 * these values; whether a search uses the weight or the distance is up to the caller.
 */
package com.zenmeria.pmpmap.datamodel;

public class Edge {
	/**
	 * Int codes for the condition under which an edge is usable; edges built with the
	 * four-argument constructor default to FOOT.
	 */
	public static class Condition {
		public static int FOOT = 1;
		public static int WHEELCHAIR = 2;
	}

	/**
	 * Int codes for how an edge is traversed; edges built with the four-argument constructor
	 * default to Node.
	 */
	public static class PathType {
		public static int Node = 1;
		public static int Escalator_Up = 2;
		public static int Escalator_Down = 3;
		public static int Staircase_Up = 4;
		public static int Staircase_Down = 5;
		public static int Lift_Down = 6;
		public static int Lift_Up = 7;
		public static int Path_Entry = 8;
		public static int Immigration_Check = 9;
		public static int Automated_People_Mover = 10;
		public static int Shuttle_Bus = 11;
		public static int Moving_Walkway = 12;
		public static int Security_Check = 13;
		public static int Custom_Check = 14;
		public static int Arrival_Immigration_Check = 15;
	}

	double weight;
	double distance;

	Vertex fromVertex;
	Vertex toVertex;

	int condition = Condition.FOOT;
	int pathType = PathType.Node;

	/**
	 * Condition and pathType keep their field initialisers here, FOOT and Node.
	 */
	public Edge(Vertex fromVertex, Vertex toVertex, double weight, double distance) {
		this.weight = weight;

		this.fromVertex = fromVertex;
		this.toVertex = toVertex;
		this.distance = distance;
	}

	public Edge(Vertex fromVertex, Vertex toVertex, double weight, double distance, int condition, int pathType) {
		this.fromVertex = fromVertex;
		this.toVertex = toVertex;
		this.weight = weight;
		this.condition = condition;
		this.pathType = pathType;
		this.distance = distance;
	}

	public int getCondition() {
		return condition;
	}

	public double getDistance() {
		return distance;
	}

	public Vertex getFromVertex() {
		return fromVertex;
	}

	public int getPathType() {
		return pathType;
	}

	public Vertex getToVertex() {
		return toVertex;
	}

	public double getWeight() {
		return weight;
	}
}
