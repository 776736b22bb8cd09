/*
 * Holds one Bluetooth beacon scan as a FlatBuffers table with two slots: a vector of 32-byte
 * BeaconStat structs in slot 0 and a timestamp in slot 1. To write one, build the struct vector
 * first with startBeaconStatsVector, createBeaconStat and endVector. Then pass its offset to
 * createBeaconScanResult, or call start, add and end yourself, and finish the buffer. Reading
 * starts at getRootAsBeaconScanResult, and each accessor finds its field through the table's
 * vtable.
 */
package com.garnoria.android.sdk.positioning.internal.model;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class BeaconScanResult extends Table {
  public static void ValidateVersion() { }
  public static BeaconScanResult getRootAsBeaconScanResult(ByteBuffer _bb) { return getRootAsBeaconScanResult(_bb, new BeaconScanResult()); }
  /**
   * Sets little-endian order, which every read assumes. Then it adds the 32-bit root offset stored
   * at the buffer's position to that position to find the table.
   */
  public static BeaconScanResult getRootAsBeaconScanResult(ByteBuffer _bb, BeaconScanResult obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public BeaconScanResult __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
  public void __init(int _i, ByteBuffer _bb) {  __reset(_i, _bb); }
  public BeaconStat beaconStats(int j) { return beaconStats(new BeaconStat(), j); }
  /**
   * vtable entry 4 is slot 0, and __offset gives 0 when the field was never written, so the result
   * is null. Element j starts j*32 bytes into the vector data, so j=2 starts at byte 64.
   */
  public BeaconStat beaconStats(BeaconStat obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o) + j * 32, bb) : null; }
  public int beaconStatsLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public BeaconStat.Vector beaconStatsVector() { return beaconStatsVector(new BeaconStat.Vector()); }
  public BeaconStat.Vector beaconStatsVector(BeaconStat.Vector obj) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o), 32, bb) : null; }
  /**
   * A missing timestamp reads as 0L. addLong skips writing a value equal to that default, so a
   * zero timestamp and a missing one read the same.
   */
  public long timestamp() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static int createBeaconScanResult(FlatBufferBuilder builder,
      int beaconStatsOffset,
      long timestamp) {
    // The vector must already be closed with endVector before this call, because the builder
    // cannot open a table while a vector is open. The order of the adds does not change the slots.
    builder.startTable(2);
    BeaconScanResult.addTimestamp(builder, timestamp);
    BeaconScanResult.addBeaconStats(builder, beaconStatsOffset);
    return BeaconScanResult.endBeaconScanResult(builder);
  }

  public static void startBeaconScanResult(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addBeaconStats(FlatBufferBuilder builder, int beaconStatsOffset) {
    // Passing offset 0, the default, leaves the field out, and beaconStatsLength then reports 0.
    builder.addOffset(0, beaconStatsOffset, 0);
  }
  public static void startBeaconStatsVector(FlatBufferBuilder builder, int numElems) {
    // Each element is 32 bytes, aligned to 8. The builder prepends, so the last createBeaconStat
    // call becomes element 0.
    builder.startVector(32, numElems, 8);
  }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(1, timestamp, 0L); }
  public static int endBeaconScanResult(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static void finishBeaconScanResultBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  /**
   * This form writes a 4-byte length before the root offset. Readers must skip that length before
   * calling getRootAsBeaconScanResult.
   */
  public static void finishSizePrefixedBeaconScanResultBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public BeaconScanResult get(int j) { return get(new BeaconScanResult(), j); }
    /**
     * Each element is a 4-byte offset to a table, which __indirect follows.
     */
    public BeaconScanResult get(BeaconScanResult obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
