/*
 * Parses a single [x, y] JSON array into a Vertex and reports POINT.
 */
package com.garnoria.android.sdk.positioning.internal.data.geometry;

import android.util.JsonReader;

import java.io.IOException;

public class Point extends Geometry
{
	/**
	 * Stays null until LoadGeoJson sets it, because the only constructor is the default one.
	 */
	private Vertex coordinate;

	public static Point LoadGeoJson(JsonReader reader) throws IOException
	{

		Point point = new Point();

		reader.beginArray();

		// Exactly two numbers are read. A third element makes the following endArray fail.
		final double x = reader.nextDouble();
		final double y = reader.nextDouble();

		reader.endArray();

		point.coordinate = new Vertex(x, y);

		return point;
	}

	@Override
	public Type getType()
	{
		return Type.POINT;
	}

	public Vertex getCoordinate()
	{
		return coordinate;
	}
}
