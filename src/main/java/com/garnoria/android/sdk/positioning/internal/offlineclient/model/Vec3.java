package com.garnoria.android.sdk.positioning.internal.offlineclient.model;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

import java.nio.ByteBuffer;

/**
 * Fixed 24-byte inline record of three doubles: x at 0, y at 8, z at 16.
 */
@SuppressWarnings("unused")
public final class Vec3 extends Struct {
  public Vec3 __assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public double x() { return bb.getDouble(bb_pos + 0); }
  public double y() { return bb.getDouble(bb_pos + 8); }
  public double z() { return bb.getDouble(bb_pos + 16); }

  public static int createVec3(FlatBufferBuilder builder, double x, double y, double z) {
    builder.prep(8, 24);
    builder.putDouble(z);
    builder.putDouble(y);
    builder.putDouble(x);
    return builder.offset();
  }
}
