/*
 * Holds the view state of a map (selected POI, pivot, position, scale, tilt, rotation, map id,
 * indoor flag and mode) and converts it to and from a JSONObject. createJSONObject writes every
 * field under the key constants, and the JSONObject constructor reads them back, so a state
 * written by one is restored by the other. Keys missing from the input leave the field defaults in
 * place, so a partial object still loads. The coordinates are stored as float but read from JSON
 * as double and narrowed. The class is also Serializable, so the same fields can travel through
 * Java serialization.
 */
package com.zenmeria.pmpmap.datamodel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MapState implements Serializable {
    /**
     * These strings are the JSON format itself; lookups are exact, so changing any of them stops
     * JSON written earlier from restoring that field, which then falls back to its default.
     */
    private static final String SELECTED_POI_ID_KEY     = "selectedPOIId";
    private static final String MAP_COORD_PIVOT_X_KEY   = "mapCoordPivotX";
    private static final String MAP_COORD_PIVOT_Y_KEY   = "mapCoordPrivotY";
    private static final String MAP_COORD_POSITION_X_KEY= "mapCoordPositionX";
    private static final String MAP_COORD_POSITION_Y_KEY= "mapCoordPositionY";
    private static final String MAP_COORD_SCALE_KEY     = "mapCoordScale";
    private static final String MAP_COORD_TILT_KEY      = "mapCoordTilt";
    private static final String MAP_COORD_ROTATION_KEY  = "mapCoordRotation";
    private static final String MAP_ID_KEY              = "mapId";
    private static final String INDOOR_KEY              = "indoor";
    private static final String MAP_MODE_KEY            = "mapMode";
    
    /**
     * These defaults apply whenever a key is absent from the JSON given to the constructor:
     * selectedPOIId -1, scale 1, indoor false and every other coordinate 0.
     */
    private int selectedPOIId   = -1;
    private float mapCoordPivotX   = 0;
    private float mapCoordPivotY   = 0;
    private float mapCoordPositionX= 0;
    private float mapCoordPositionY= 0;
    private float mapCoordScale    = 1;
    private float mapCoordTilt     = 0;
    private float mapCoordRotation = 0;
    private boolean indoor = false;
    
    /**
     * No initialiser, so both are 0 on a new object and whenever their keys are missing from the
     * JSON.
     */
    private int mapId;
    private int mapMode;

    /**
     * Leaves every field at its default, the same state the JSON constructor gives for an empty
     * object.
     */
    public MapState() {}
    
    /**
     * Each field is read only if its key is present, so a missing key keeps the default instead of
     * throwing; a key that is present with a value of the wrong type makes getInt, getDouble or
     * getBoolean throw JSONException. Doubles are cast to float, so any precision beyond float is
     * dropped.
     */
    public MapState(JSONObject memento) throws JSONException {
		if(memento.has(SELECTED_POI_ID_KEY))
			selectedPOIId = memento.getInt(SELECTED_POI_ID_KEY);
		if(memento.has(MAP_COORD_PIVOT_X_KEY))
			mapCoordPivotX = (float)memento.getDouble(MAP_COORD_PIVOT_X_KEY);
		if(memento.has(MAP_COORD_PIVOT_Y_KEY))
			mapCoordPivotY = (float)memento.getDouble(MAP_COORD_PIVOT_Y_KEY);
		if(memento.has(MAP_COORD_POSITION_X_KEY))
			mapCoordPositionX = (float)memento.getDouble(MAP_COORD_POSITION_X_KEY);
		if(memento.has(MAP_COORD_POSITION_Y_KEY))
			mapCoordPositionY = (float)memento.getDouble(MAP_COORD_POSITION_Y_KEY);
		if(memento.has(MAP_COORD_SCALE_KEY))
			mapCoordScale = (float)memento.getDouble(MAP_COORD_SCALE_KEY);
		if(memento.has(MAP_COORD_TILT_KEY))
			mapCoordTilt = (float)memento.getDouble(MAP_COORD_TILT_KEY);
		if(memento.has(MAP_ID_KEY))
			mapId = memento.getInt(MAP_ID_KEY);
		if(memento.has(INDOOR_KEY))
			indoor = memento.getBoolean(INDOOR_KEY);
		if(memento.has(MAP_MODE_KEY))
			mapMode = memento.getInt(MAP_MODE_KEY);
		if(memento.has(MAP_COORD_ROTATION_KEY))
			mapCoordRotation = (float)memento.getDouble(MAP_COORD_ROTATION_KEY);
	}
    
    /**
     * Writes all eleven fields every time, so the output always has every key. Float values are
     * widened to double when put, and the constructor narrows them back, so a round trip gives the
     * same float.
     */
    public JSONObject createJSONObject() throws JSONException {
    	JSONObject memento = new JSONObject();
    	memento.put(SELECTED_POI_ID_KEY, selectedPOIId);
    	memento.put(MAP_COORD_PIVOT_X_KEY, mapCoordPivotX);
    	memento.put(MAP_COORD_PIVOT_Y_KEY, mapCoordPivotY);
    	memento.put(MAP_COORD_POSITION_X_KEY, mapCoordPositionX);
    	memento.put(MAP_COORD_POSITION_Y_KEY, mapCoordPositionY);
    	memento.put(MAP_COORD_SCALE_KEY, mapCoordScale);
    	memento.put(MAP_COORD_TILT_KEY, mapCoordTilt);
    	memento.put(MAP_ID_KEY, mapId);
    	memento.put(INDOOR_KEY, indoor);
    	memento.put(MAP_MODE_KEY, mapMode);
    	memento.put(MAP_COORD_ROTATION_KEY, mapCoordRotation);
		
		return memento;
    	
    }

	public float getMapCoordPivotX() {
		return mapCoordPivotX;
	}

	public float getMapCoordPivotY() {
		return mapCoordPivotY;
	}

	public float getMapCoordPositionX() {
		return mapCoordPositionX;
	}

	public float getMapCoordPositionY() {
		return mapCoordPositionY;
	}

	public float getMapCoordRotation() {
		return mapCoordRotation;
	}

	public float getMapCoordScale() {
		return mapCoordScale;
	}

	public float getMapCoordTilt() {
		return mapCoordTilt;
	}

	public int getMapId() {
		return mapId;
	}

	public int getMapMode() {
		return mapMode;
	}

	public int getSelectedPOIId() {
		return selectedPOIId;
	}

	public boolean isIndoor() {
		return indoor;
	}

	public void setIndoor(boolean indoor) {
		this.indoor = indoor;
	}

	public void setMapCoordPivotX(float mapCoordPivotX) {
		this.mapCoordPivotX = mapCoordPivotX;
	}

	public void setMapCoordPivotY(float mapCoordPivotY) {
		this.mapCoordPivotY = mapCoordPivotY;
	}

	public void setMapCoordPositionX(float mapCoordPositionX) {
		this.mapCoordPositionX = mapCoordPositionX;
	}

	public void setMapCoordPositionY(float mapCoordPositionY) {
		this.mapCoordPositionY = mapCoordPositionY;
	}

	public void setMapCoordRotation(float mapCoordRotation) {
		this.mapCoordRotation = mapCoordRotation;
	}

	public void setMapCoordScale(float mapCoordScale) {
		this.mapCoordScale = mapCoordScale;
	}

	public void setMapCoordTilt(float mapCoordTilt) {
		this.mapCoordTilt = mapCoordTilt;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public void setMapMode(int mapMode) {
		this.mapMode = mapMode;
	}

	public void setSelectedPOIId(int selectedPOIId) {
		this.selectedPOIId = selectedPOIId;
	}

}
