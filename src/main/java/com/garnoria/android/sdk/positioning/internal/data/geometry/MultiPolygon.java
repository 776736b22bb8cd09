/*
 * Builds a list of Polygons, either parsed from a JSON array of polygon coordinate arrays by
 * Polygon.LoadGeoJson or given by the caller, and reports MULTI_POLYGON.
 */
package com.garnoria.android.sdk.positioning.internal.data.geometry;

import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MultiPolygon extends Geometry
{
	private List<Polygon> polygons = new LinkedList<Polygon>();

	public MultiPolygon()
	{

	}

	public MultiPolygon(List<Polygon> polygons)
	{
		// Stores the caller's list itself, so later changes on either side are shared.
		this.polygons = polygons;
	}

	public static MultiPolygon LoadGeoJson(JsonReader reader) throws IOException
	{

		MultiPolygon multiPolygon = new MultiPolygon();

		reader.beginArray();

		while (reader.hasNext())
		{
			multiPolygon.polygons.add(Polygon.LoadGeoJson(reader));
		}

		reader.endArray();

		return multiPolygon;
	}

	@Override
	public Type getType()
	{
		return Type.MULTI_POLYGON;
	}

	public List<Polygon> getPolygons()
	{
		// Returns the live list, not a copy.
		return polygons;
	}
}
