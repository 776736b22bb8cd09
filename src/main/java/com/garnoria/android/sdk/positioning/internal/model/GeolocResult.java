/*
 * Holds a computed position as a FlatBuffers table: a Geoloc struct stored inline in slot 0 and a
 * timestamp in slot 1. No single create helper exists, so writers call startGeolocResult, add the
 * struct and the timestamp, call endGeolocResult and then finish. Readers use
 * getRootAsGeolocResult and the accessors, which return null or 0 for absent fields.
 */
package com.garnoria.android.sdk.positioning.internal.model;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class GeolocResult extends Table {
  public static void ValidateVersion() { }
  public static GeolocResult getRootAsGeolocResult(ByteBuffer _bb) { return getRootAsGeolocResult(_bb, new GeolocResult()); }
  /**
   * Switches the buffer to little-endian and finds the table by adding the root offset to the
   * current position.
   */
  public static GeolocResult getRootAsGeolocResult(ByteBuffer _bb, GeolocResult obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public GeolocResult __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
  public void __init(int _i, ByteBuffer _bb) {  __reset(_i, _bb); }
  public Geoloc geoloc() { return geoloc(new Geoloc()); }
  /**
   * The struct is inline, so its address is the field offset plus the table start, with no
   * indirection.
   */
  public Geoloc geoloc(Geoloc obj) { int o = __offset(4); return o != 0 ? obj.__assign(o + bb_pos, bb) : null; }
  /**
   * An absent timestamp and a written 0 both read as 0L.
   */
  public long timestamp() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  /**
   * The table has two slots, matching addGeoloc's slot 0 and addTimestamp's slot 1.
   */
  public static void startGeolocResult(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addGeoloc(FlatBufferBuilder builder, int geolocOffset) {
    // createGeoloc must be the last write before this call, so the struct lies within the table;
    // slot 0 matches __offset(4) in geoloc().
    builder.addStruct(0, geolocOffset, 0);
  }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(1, timestamp, 0L); }
  public static int endGeolocResult(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static void finishGeolocResultBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  /**
   * Readers of a size-prefixed buffer must skip the 4-byte length before calling
   * getRootAsGeolocResult.
   */
  public static void finishSizePrefixedGeolocResultBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public GeolocResult get(int j) { return get(new GeolocResult(), j); }
    /**
     * Vector elements are offsets to tables, which __indirect resolves.
     */
    public GeolocResult get(GeolocResult obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
