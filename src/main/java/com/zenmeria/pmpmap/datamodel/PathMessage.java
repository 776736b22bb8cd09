/*
 * A plain mutable holder for one path message: an image name, a POI message, a step message, and
 * integer totals for distance and duration. Each field is null or 0 until its setter is called,
 * and nothing here checks or derives any value.
 */
package com.zenmeria.pmpmap.datamodel;

public class PathMessage {
	String imgName;
	String poiMsg;
	String stepMsg;
	int totalDistance;
	int totalDuration;

	public String getImgName() {
		return imgName;
	}

	public String getPoiMsg() {
		return poiMsg;
	}

	public String getStepMsg() {
		return stepMsg;
	}

	public int getTotalDistance() {
		return totalDistance;
	}

	public int getTotalDuration() {
		return totalDuration;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public void setPoiMsg(String poiMsg) {
		this.poiMsg = poiMsg;
	}

	public void setStepMsg(String stepMsg) {
		this.stepMsg = stepMsg;
	}

	public void setTotalDistance(int totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setTotalDuration(int totalDuration) {
		this.totalDuration = totalDuration;
	}
}
