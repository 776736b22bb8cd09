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
   * Sets little-endian on the caller's buffer and reads the root offset at its current position. A
   * size-prefixed buffer must already be moved past its 4-byte prefix.
   */
  public static BeaconScanResult getRootAsBeaconScanResult(ByteBuffer _bb, BeaconScanResult obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public BeaconScanResult __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
  public void __init(int _i, ByteBuffer _bb) {  __reset(_i, _bb); }
  public BeaconStat beaconStats(int j) { return beaconStats(new BeaconStat(), j); }
  /**
   * j must be below beaconStatsLength(). Records are read inline at 32-byte steps. Returns null
   * when the vector is absent.
   */
  public BeaconStat beaconStats(BeaconStat obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o) + j * 32, bb) : null; }
  public int beaconStatsLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public BeaconStat.Vector beaconStatsVector() { return beaconStatsVector(new BeaconStat.Vector()); }
  public BeaconStat.Vector beaconStatsVector(BeaconStat.Vector obj) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o), 32, bb) : null; }
  /**
   * Returns 0 when the field is absent.
   */
  public long timestamp() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static int createBeaconScanResult(FlatBufferBuilder builder,
      int beaconStatsOffset,
      long timestamp) {
    // Call order only changes the layout. Readers find the fields through vtable slots 0 and 1.
    builder.i();
    BeaconScanResult.addTimestamp(builder, timestamp);
    BeaconScanResult.addBeaconStats(builder, beaconStatsOffset);
    return BeaconScanResult.endBeaconScanResult(builder);
  }

  public static void startBeaconScanResult(FlatBufferBuilder builder) { builder.i(); }
  public static void addBeaconStats(FlatBufferBuilder builder, int beaconStatsOffset) {
    // An offset of 0 means no vector. The slot stays empty, so readers see length 0 and null.
    if (beaconStatsOffset != 0) {
      builder.prep(4, 0);
      // stored offset is relative to the position it is written at
      int relativeOffset = builder.offset() - beaconStatsOffset + 4;
      builder.bb.putInt(builder.space -= 4, relativeOffset);
      // Slot 0 is the one the readers reach through __offset(4).
      builder.vtable[0] = builder.offset();
    }
  }
  public static void startBeaconStatsVector(FlatBufferBuilder builder, int numElems) {
    if (builder.nested) {
      throw new AssertionError("FlatBuffers: object serialization must not be nested.");
    }
    builder.vector_num_elems = numElems;
    int size = 32 * numElems;
    // The first prep leaves room for the 4-byte length. The second aligns the 32-byte elements to
    // 8 for their long fields; 3 elements need 96 bytes.
    builder.prep(4, size);
    builder.prep(8, size);
    // Marks a vector as open. A further start throws until nested is cleared.
    builder.nested = true;
  }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.a(1, timestamp); }
  public static int endBeaconScanResult(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  public static void finishBeaconScanResultBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset, false); }
  public static void finishSizePrefixedBeaconScanResultBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset, true); }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public BeaconScanResult get(int j) { return get(new BeaconScanResult(), j); }
    /**
     * Table elements are stored as offsets, hence __indirect, unlike the inline struct vectors.
     */
    public BeaconScanResult get(BeaconScanResult obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
