/*
 * Supplies the GLSurfaceView with an EGL config in two attempts: RGB 565 with a 16-bit depth
 * buffer, OpenGL ES 2.0 rendering and one 4-sample buffer, then the same without the sample
 * attributes. If neither matches it throws, so the surface is never set up with a null config.
 */
package com.pelrolia.rif.common;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2.0 config with 4x multisampling where the device has one, else the same
 * config without it.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
  /**
   * Passed as the EGL_RENDERABLE_TYPE value, so that only configs able to render OpenGL ES 2.0
   * match.
   */
  public static final int EGL_GLES2_BIT = 4;

  @Override
  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
    EGLConfig config = chooseConfig(egl, display, new int[] {
        EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
        EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_GLES2_BIT,
        EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4, EGL10.EGL_NONE });
    if (config == null) {
      config = chooseConfig(egl, display, new int[] {
          EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
          EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_GLES2_BIT, EGL10.EGL_NONE });
    }
    if (config == null) {
      throw new IllegalArgumentException("No OpenGL ES 2.0 config found.");
    }
    return config;
  }

  private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int[] attributes) {
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    // Asks for at most one config. A failed call and zero matches both give null, which the caller
    // reads as "try the next attribute list".
    if (!egl.eglChooseConfig(display, attributes, configs, 1, numConfigs) || numConfigs[0] == 0) {
      return null;
    }
    return configs[0];
  }
}
