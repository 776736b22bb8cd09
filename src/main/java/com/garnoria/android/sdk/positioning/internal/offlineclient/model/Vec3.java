package com.garnoria.android.sdk.positioning.internal.offlineclient.model;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Struct;

/**
 * Fixed 24-byte inline record of three doubles: x at 0, y at 8, z at 16.
 */
public final class Vec3 extends Struct {
  public static int createVec3(FlatBufferBuilder builder, double x, double y, double z) {
    builder.prep(8, 24);
    builder.putDouble(z);
    builder.putDouble(y);
    builder.putDouble(x);
    return builder.offset();
  }
}
