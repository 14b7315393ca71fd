package com.pelrolia.rif.gfx;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * VertexBuffer for mapping a vertex to an attribute.
 */
public class VertexBuffer {

  /**
   * 16 / 8 = 2 and 32 / 8 = 4 bytes; used to turn element counts into byte sizes.
   */
  static final int BYTES_PER_SHORT = Short.SIZE / 8;
  static final int BYTES_PER_FLOAT = Float.SIZE / 8;

  // Opengl handles
  private final boolean mIndexed;
  private final int mVBOHandle;
  private final int mIBOHandle;
  /**
   * Counts floats, not vertices: a six-vertex square with three floats each gives 18.
   */
  private int mSize;

  /**
   * Constructor for an indexed vertex buffer object (VBO).
   */
  public VertexBuffer(final float[] vertexData, final short[] indices) {
    this(true);
    setVertexData(vertexData);
    setIndiceData(indices);
  }

  /**
   * Constructor for a non-indexed vertex buffer object (VBO).
   */
  public VertexBuffer(final float[] vertexData) {
    this(false);
    setVertexData(vertexData);
  }

  /**
   * Constructor for a vertex buffer object (VBO).
   */
  public VertexBuffer(final boolean indexed) {
    // Indexed buffers get two names, vertex then index; otherwise mIBOHandle stays 0 and
    // setIndiceData throws.
    mIndexed = indexed;

    // create the vbo handle and save it
    if (indexed) {
      final int buffers[] = new int[2];
      GLES20.glGenBuffers(buffers.length, buffers, 0);
      mVBOHandle = buffers[0];
      mIBOHandle = buffers[1];
    } else {
      final int buffers[] = new int[1];
      GLES20.glGenBuffers(buffers.length, buffers, 0);
      mVBOHandle = buffers[0];
      mIBOHandle = 0;
    }
  }

  /**
   * Constructor for a non-indexed vertex buffer object (VBO).
   */
  public VertexBuffer() {
    // Nothing is uploaded; size() is 0 until setVertexData runs.
    this(false);
  }

  /**
   * Binds the vbo handle with the attribute for rendering.
   *
   * @param attributeHandle handler for the attribute
   * @param dataSize        number of data elements per vertex (e.g 3 for a 3D vertex).
   */
  public void bindToAttribute(final int attributeHandle, final int dataSize) {

    // get the VBO ready
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBOHandle);

    // associate with the attribute
    GLES20.glVertexAttribPointer(
        attributeHandle, dataSize,
        GLES20.GL_FLOAT, false,
        0, 0
    );

    // set currently bound buffer to "none" (0)
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    // The index buffer stays bound for indexed draws; the attribute pointer keeps its buffer even
    // after GL_ARRAY_BUFFER is unbound above.
    if (mIndexed) {
      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIBOHandle);
    }
  }

  /**
   * Returns true if the buffer is indexed.
   */
  public boolean isIndexed() {
    return mIndexed;
  }

  /**
   * Returns size of vertex buffer excluding indices.
   */
  public int size() {
    return mSize;
  }

  /**
   * Replaces all vertex data.
   */
  public void setVertexData(final float[] vertexData) {
    final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * BYTES_PER_FLOAT)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();

    // put leaves the position at the end; rewinding makes the upload start at the first float.
    vertexBuffer.put(vertexData).position(0);

    // set the active buffer
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBOHandle);
    // send vertex data over
    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
        vertexBuffer.capacity() * BYTES_PER_FLOAT,
        vertexBuffer, GLES20.GL_STATIC_DRAW);
    // unbind the buffer
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    // record new size
    mSize = vertexData.length;
  }

  /**
   * Replaces all index data.
   */
  public void setIndiceData(final short[] indiceData) {

    if (!mIndexed) {
      throw new IllegalStateException(
          "Attempt to set index data on a non indexed vertex buffer."
      );
    }

    final ShortBuffer mIndicesBuffer = ByteBuffer.allocateDirect(indiceData.length * BYTES_PER_SHORT)
        .order(ByteOrder.nativeOrder())
        .asShortBuffer();

    mIndicesBuffer.put(indiceData).position(0);

    // upload the index data
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIBOHandle);
    // Byte size is index count times 2, e.g. 6 indices upload 12 bytes.
    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
        mIndicesBuffer.capacity() * BYTES_PER_SHORT,
        mIndicesBuffer, GLES20.GL_STATIC_DRAW);
    // unbind the buffer
    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
  }
}
