/*
 * Reads a JSON array of [x, y] pairs into Points through Point.LoadGeoJson and reports
 * MULTI_POINT.
 */
package com.garnoria.android.sdk.positioning.internal.data.geometry;

import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class MultiPoint extends Geometry
{
	private List<Point> points = new LinkedList<Point>();

	/**
	 * The reader must be at the start of the coordinates array. An empty array yields an empty
	 * list.
	 */
	public static MultiPoint LoadGeoJson(JsonReader reader) throws IOException
	{

		MultiPoint multiPoint = new MultiPoint();

		reader.beginArray();

		while (reader.hasNext())
		{
			multiPoint.points.add(Point.LoadGeoJson(reader));
		}

		reader.endArray();

		return multiPoint;
	}

	@Override
	public Type getType()
	{
		return Type.MULTI_POINT;
	}

	public List<Point> getPoints()
	{
		// Returns the live internal list, so changes made by callers alter this shape.
		return this.points;
	}
}
