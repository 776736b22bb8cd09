/*
 * Represents a planar position tagged with an area id, a radius and a millisecond timestamp, built
 * on Vertex coordinates. Constructors without a radius set it to Float.MAX_VALUE. Constructors
 * without a timestamp use the current wall-clock time. isNear only compares positions in the same
 * area.
 */
package com.garnoria.android.sdk.positioning.internal.data;

import com.garnoria.android.sdk.positioning.internal.data.geometry.Vertex;

public class Location extends Vertex
{
	public final String areaId;

	public final double radius;

	public final long timestamp;

	public Location(final String areaId, final double x, final double y, final double radius, final long timestamp)
	{
		super(x, y);
		this.areaId = areaId;
		this.radius = radius;
		this.timestamp = timestamp;
	}

	public Location(final double x, final double y, final String areaId, final double radius)
	{
		super(x, y);
		this.areaId = areaId;
		this.radius = radius;
		this.timestamp = System.currentTimeMillis();
	}

	public Location(final double x, final double y, final String areaId)
	{
		super(x, y);
		this.areaId = areaId;
		// Float.MAX_VALUE, widened to double, stands in when no radius is given.
		this.radius = Float.MAX_VALUE;
		this.timestamp = System.currentTimeMillis();
	}

	public Location(final Vertex p, final String areaId)
	{
		super(p.x, p.y);
		this.areaId = areaId;
		this.timestamp = System.currentTimeMillis();
		this.radius = Float.MAX_VALUE;
	}

	public boolean isNear(final Location otherLocation, final double diameter)
	{
		// otherLocation.areaId is dereferenced, so if it is null this throws. A null own areaId
		// with a non-null other id returns false.
		if (!otherLocation.areaId.equals(this.areaId))
		{
			return false;
		}
		// If any coordinate is NaN, the result is not near, even when a location is compared with
		// itself.
		if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(otherLocation.x) || Double.isNaN(otherLocation.y))
		{
			return false;
		}
		final double deltaX = otherLocation.x - x;
		final double deltaY = otherLocation.y - y;
		// The check is inclusive Euclidean distance against the diameter argument. For example,
		// from (0,0) to (3,4) the distance is 5, so a diameter of 5 returns true and 4.9 returns
		// false.
		return (Math.sqrt(deltaX * deltaX + deltaY * deltaY) <= diameter);
	}
}
