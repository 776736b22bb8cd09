/*
 * Reads and writes one beacon sighting as a fixed 32-byte FlatBuffers struct. It holds a 128-bit
 * UUID split into two longs, unsigned 16-bit major and minor, an rssi float and a timestamp.
 */
package com.garnoria.android.sdk.positioning.internal.model;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class BeaconStat extends Struct {
  public BeaconStat __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }

  public long uuidLow64() { return bb.getLong(bb_pos + 0); }
  public long uuidHigh64() { return bb.getLong(bb_pos + 8); }
  /**
   * The mask returns major and minor as 0–65535 rather than as negative shorts.
   */
  public int major() { return bb.getShort(bb_pos + 16) & 0xFFFF; }
  public int minor() { return bb.getShort(bb_pos + 18) & 0xFFFF; }
  public float rssi() { return bb.getFloat(bb_pos + 20); }
  public long timestamp() { return bb.getLong(bb_pos + 24); }

  public static int createBeaconStat(FlatBufferBuilder builder, long uuid_low_64, long uuid_high_64, int major, int minor, float rssi, long timestamp) {
    // The two UUID halves, two shorts and a float fill exactly 24 bytes, so timestamp is aligned
    // at 24 with no padding. Fields are written last to first.
    builder.prep(8, 32);
    builder.putLong(timestamp);
    builder.putFloat(rssi);
    builder.putShort((short) minor);
    builder.putShort((short) major);
    // The high half is written before the low half, so the low half lands at offset 0 and the high
    // half at 8.
    builder.putLong(uuid_high_64);
    builder.putLong(uuid_low_64);
    return builder.offset();
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public BeaconStat get(int j) { return get(new BeaconStat(), j); }
    /**
     * The element address is the vector start plus j*32.
     */
    public BeaconStat get(BeaconStat obj, int j) {  return obj.__assign(__element(j), bb); }
  }
}
