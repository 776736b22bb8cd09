/*
 * Base for GeoJSON-style shapes. Each subclass reports a fixed Type, and isType compares it by
 * identity.
 */
package com.garnoria.android.sdk.positioning.internal.data.geometry;

public abstract class Geometry
{

	public enum Type
	{
		POINT,
		LINE_STRING,
		POLYGON,
		MULTI_POINT,
		MULTI_LINE_STRING,
		MULTI_POLYGON,
	}
	
	public abstract Type getType();
	
	
	public boolean isType(Type type)
	{
		return getType() == type;
	}
	
}
