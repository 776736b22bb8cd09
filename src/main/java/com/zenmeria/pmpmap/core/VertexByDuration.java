/*
 * Pairs a graph vertex id with a duration and a distance, and resolves the id to its Nodes entry
 * through the node map held by the shared PMPServerManager's server response. Only the distance
 * can change after construction, through setDistance.
 */
package com.zenmeria.pmpmap.core;

import com.pmp.mapsdk.cms.PMPServerManager;
import com.pmp.mapsdk.cms.model.Nodes;

import java.util.Map;

public class VertexByDuration {
	private int vertexId;
	private float duration;
	private float distance;

	public VertexByDuration(int vertexId, float duration, float distance) {
		this.vertexId = vertexId;
		this.duration = duration;
		this.distance = distance;
	}

	public static VertexByDuration create(int vertexId, float duration, float distance) {
		return new VertexByDuration(vertexId, duration, distance);
	}

	public float getDistance() {
		return distance;
	}

	public float getDuration() {
		return duration;
	}

	/**
	 * Returns null when no server response is loaded, when the response's node map is null, or
	 * when that map has no entry for this vertex id.
	 */
	public Nodes getNode() {

		Nodes node = null;
		if (PMPServerManager.getShared(null).getServerResponse() != null) {
			Map<Integer, Nodes> map = PMPServerManager.getShared().getServerResponse().getNodesMap();
			if (map != null) {
				if (map.containsKey(this.vertexId))
					node = map.get(this.vertexId);
			}
		}
		return node;
	}

	public int getVertexId() {
		return vertexId;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

}
