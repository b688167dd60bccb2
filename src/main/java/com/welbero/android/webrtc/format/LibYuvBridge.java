/*
 * Loads native library yuvconv at class initialization and declares one native method taking three
 * strided plane buffers, width, height and an output buffer.
 */
package com.welbero.android.webrtc.format;

import java.nio.ByteBuffer;

public class LibYuvBridge {
  static {
    System.loadLibrary("yuvconv");
  }

  public final native void i420ToAbgrInternal(
      ByteBuffer yPlane,
      int yStride,
      ByteBuffer uPlane,
      int uStride,
      ByteBuffer vPlane,
      int vStride,
      int width,
      int height,
      ByteBuffer abgr);
}
