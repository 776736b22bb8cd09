/*
 * Reads and writes a position as a fixed 24-byte FlatBuffers struct of three doubles: latitude,
 * longitude and accuracy at offsets 0, 8 and 16. Vector reads packed arrays of them.
 */
package com.garnoria.android.sdk.positioning.internal.model;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class Geoloc extends Struct {
  public Geoloc __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }

  public double lat() { return bb.getDouble(bb_pos + 0); }
  public double lon() { return bb.getDouble(bb_pos + 8); }
  public double accuracy() { return bb.getDouble(bb_pos + 16); }

  public static int createGeoloc(FlatBufferBuilder builder, double lat, double lon, double accuracy) {
    // Reserves 24 bytes aligned to 8, then writes in reverse, so the last value put, lat, ends up
    // at offset 0.
    builder.prep(8, 24);
    builder.putDouble(accuracy);
    builder.putDouble(lon);
    builder.putDouble(lat);
    return builder.offset();
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public Geoloc get(int j) { return get(new Geoloc(), j); }
    /**
     * Elements sit inline, so j=1 is 24 bytes past the vector start.
     */
    public Geoloc get(Geoloc obj, int j) {  return obj.__assign(__element(j), bb); }
  }
}
