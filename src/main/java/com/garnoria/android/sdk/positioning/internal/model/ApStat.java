/*
 * Reads and writes one access point's record as a fixed 24-byte FlatBuffers struct: mac, rssi and
 * frequency sit at byte offsets 0, 8 and 12, and timestamp at 16. Vector steps through a packed
 * array of these records.
 */
package com.garnoria.android.sdk.positioning.internal.model;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class ApStat extends Struct {
  public ApStat __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }

  public long mac() { return bb.getLong(bb_pos + 0); }
  public float rssi() { return bb.getFloat(bb_pos + 8); }
  /**
   * The mask reads the 16 bits as unsigned, so a stored short of -5536 reads back as 60000.
   */
  public int frequency() { return bb.getShort(bb_pos + 12) & 0xFFFF; }
  public long timestamp() { return bb.getLong(bb_pos + 16); }

  public static int createApStat(FlatBufferBuilder builder, long mac, float rssi, int frequency, long timestamp) {
    // prep aligns to 8 and reserves 24 bytes. The builder grows downward, so fields are put last
    // to first, with two bytes of padding at offsets 14–15.
    builder.prep(8, 24);
    builder.putLong(timestamp);
    // two bytes of padding after the frequency field
    builder.pad(2);
    // The cast keeps only the low 16 bits, so 70000 would read back as 4464.
    builder.putShort((short) frequency);
    builder.putFloat(rssi);
    builder.putLong(mac);
    return builder.offset();
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public ApStat get(int j) { return get(new ApStat(), j); }
    /**
     * __element(j) is the vector start plus j*24. Passing obj reuses one accessor instead of
     * allocating.
     */
    public ApStat get(ApStat obj, int j) {  return obj.__assign(__element(j), bb); }
  }
}
