package com.garnoria.android.sdk.positioning.internal.offlineclient.model;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

/**
 * One three-axis sensor sample: value (a Vec3 struct) in slot 0 and timestamp in slot 1.
 */
public final class Sensor3DRecord extends Table {
  public static void startSensor3DRecord(FlatBufferBuilder builder) { builder.startTable(2); }
  /**
   * createVec3 must be the last write before this call, so the struct lies within the table.
   */
  public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addStruct(0, valueOffset, 0); }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(1, timestamp, 0L); }
  public static int endSensor3DRecord(FlatBufferBuilder builder) { return builder.endTable(); }
}
