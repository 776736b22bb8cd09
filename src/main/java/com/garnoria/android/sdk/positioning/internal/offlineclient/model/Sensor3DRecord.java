package com.garnoria.android.sdk.positioning.internal.offlineclient.model;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One three-axis sensor sample: value (a Vec3 struct) in slot 0 and timestamp in slot 1.
 */
@SuppressWarnings("unused")
public final class Sensor3DRecord extends Table {
  public static Sensor3DRecord getRootAsSensor3DRecord(ByteBuffer _bb) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (new Sensor3DRecord().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public Sensor3DRecord __assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }
  public Vec3 value() { int o = __offset(4); return o != 0 ? new Vec3().__assign(o + bb_pos, bb) : null; }
  public long timestamp() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static void startSensor3DRecord(FlatBufferBuilder builder) { builder.startTable(2); }
  /**
   * createVec3 must be the last write before this call, so the struct lies within the table.
   */
  public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addStruct(0, valueOffset, 0); }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(1, timestamp, 0L); }
  public static int endSensor3DRecord(FlatBufferBuilder builder) { return builder.endTable(); }
}
