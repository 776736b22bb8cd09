package com.garnoria.android.sdk.positioning.internal.data.geometry;

/**
 * An x, y coordinate pair. Two vertices are equal when both coordinates are.
 */
public class Vertex
{
	public final double x;

	public final double y;

	public Vertex(final double x, final double y)
	{
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Vertex))
		{
			return false;
		}
		final Vertex other = (Vertex) o;
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
	}

	@Override
	public int hashCode()
	{
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}
}
