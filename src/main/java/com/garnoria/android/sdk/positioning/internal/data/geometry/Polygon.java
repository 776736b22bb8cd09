/*
 * Stores a polygon as one exterior ring and zero or more interior rings, each a list of Vertex.
 * The rings are either parsed from nested JSON arrays or supplied directly. LoadGeoJson treats the
 * first inner array as the exterior ring and each later one as a hole. closeRing makes every
 * parsed ring end on its first vertex. Rings passed to the constructor are stored as given and are
 * not closed.
 */
package com.garnoria.android.sdk.positioning.internal.data.geometry;

import android.util.JsonReader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Polygon extends Geometry
{
	private List<List<Vertex>> interiorRings = new LinkedList<List<Vertex>>();

	private List<Vertex> exteriorRing = new LinkedList<>();

	public Polygon()
	{

	}

	public Polygon(List<Vertex> exteriorRing, List<List<Vertex>> interiorRings)
	{
		// Both lists are kept by reference, not copied.
		this.interiorRings = interiorRings;
		this.exteriorRing = exteriorRing;
	}

	public static Polygon LoadGeoJson(JsonReader reader) throws IOException
	{

		Polygon polygon = new Polygon();

		// Expected input shape: [[exterior pairs], [hole pairs], ...], where each pair is [x, y].
		reader.beginArray();

		{
			reader.beginArray();

			while (reader.hasNext())
			{
				reader.beginArray();

				final double x = reader.nextDouble();
				final double y = reader.nextDouble();

				polygon.exteriorRing.add(new Vertex(x, y));
				reader.endArray();
			}
			// Closing runs before endArray, once every vertex of the ring has been read.
			polygon.closeRing(polygon.exteriorRing);
			reader.endArray();
		}

		// Every remaining array becomes an interior ring. If there are none, interiorRings stays
		// empty.
		while (reader.hasNext())
		{
			reader.beginArray();

			List<Vertex> interiorRing = new LinkedList<Vertex>();

			while (reader.hasNext())
			{
				reader.beginArray();

				final double x = reader.nextDouble();
				final double y = reader.nextDouble();

				interiorRing.add(new Vertex(x, y));

				reader.endArray();
			}
			polygon.closeRing(interiorRing);
			polygon.interiorRings.add(interiorRing);
			reader.endArray();
		}

		reader.endArray();

		return polygon;
	}

	/**
	 * An empty ring makes get(0) throw IndexOutOfBoundsException, so an empty ring array fails to
	 * parse. For example, ring (0,0),(1,0),(1,1) gets (0,0) appended, while a ring already ending
	 * on a vertex equal to its first by Vertex.equals is left alone.
	 */
	private void closeRing(List<Vertex> vertices)
	{
		final int lastIndex = vertices.size() - 1;
		if (!vertices.get(0).equals(vertices.get(lastIndex)))
		{
			// The first Vertex object itself is appended, not a copy.
			vertices.add(vertices.get(0));
		}
	}

	public List<Vertex> getExteriorRing()
	{
		return exteriorRing;
	}

	public List<List<Vertex>> getInteriorRings()
	{
		return interiorRings;
	}

	@Override
	public Type getType()
	{
		return Type.POLYGON;
	}

}
