/*
 * Holds one Wi-Fi scan as a FlatBuffers table: a vector of 24-byte ApStat structs in slot 0 and a
 * timestamp in slot 1. Writers open the vector with startApStatsVector and call createApStat once
 * per access point. They close it with endVector and pass its offset to createWifiScanResult
 * before finishing the buffer. Readers begin at getRootAsWifiScanResult and use apStats or
 * apStatsVector to walk the stats.
 */
package com.garnoria.android.sdk.positioning.internal.model;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class WifiScanResult extends Table {
  public static void ValidateVersion() { }
  public static WifiScanResult getRootAsWifiScanResult(ByteBuffer _bb) { return getRootAsWifiScanResult(_bb, new WifiScanResult()); }
  /**
   * Forces little-endian order and resolves the root offset stored at the buffer position to reach
   * the table.
   */
  public static WifiScanResult getRootAsWifiScanResult(ByteBuffer _bb, WifiScanResult obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public WifiScanResult __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
  public void __init(int _i, ByteBuffer _bb) {  __reset(_i, _bb); }
  public ApStat apStats(int j) { return apStats(new ApStat(), j); }
  /**
   * Returns null when slot 0 is absent. Otherwise element j starts j*24 bytes into the vector
   * data, so j=3 starts at byte 72.
   */
  public ApStat apStats(ApStat obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o) + j * 24, bb) : null; }
  /**
   * Returns 0 for an absent vector, so a loop up to this length is empty rather than failing on
   * null.
   */
  public int apStatsLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public ApStat.Vector apStatsVector() { return apStatsVector(new ApStat.Vector()); }
  public ApStat.Vector apStatsVector(ApStat.Vector obj) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o), 24, bb) : null; }
  public long timestamp() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static int createWifiScanResult(FlatBufferBuilder builder,
      int apStatsOffset,
      long timestamp) {
    // apStatsOffset must come from a vector already ended, because a table cannot be started while
    // a vector is still open.
    builder.startTable(2);
    WifiScanResult.addTimestamp(builder, timestamp);
    WifiScanResult.addApStats(builder, apStatsOffset);
    return WifiScanResult.endWifiScanResult(builder);
  }

  public static void startWifiScanResult(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addApStats(FlatBufferBuilder builder, int apStatsOffset) {
    // The default is 0, so offset 0 omits the field.
    builder.addOffset(0, apStatsOffset, 0);
  }
  public static void startApStatsVector(FlatBufferBuilder builder, int numElems) {
    // Opens a vector of 24-byte elements aligned to 8. Items are prepended, so the last
    // createApStat call becomes element 0.
    builder.startVector(24, numElems, 8);
  }
  /**
   * A timestamp of 0L equals the default and is not stored, so it reads back as 0 anyway.
   */
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(1, timestamp, 0L); }
  public static int endWifiScanResult(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static void finishWifiScanResultBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  /**
   * This form puts a 4-byte length before the root offset, which readers must skip before calling
   * getRootAsWifiScanResult.
   */
  public static void finishSizePrefixedWifiScanResultBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public WifiScanResult get(int j) { return get(new WifiScanResult(), j); }
    /**
     * Each element holds an offset to a table, which __indirect follows.
     */
    public WifiScanResult get(WifiScanResult obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
