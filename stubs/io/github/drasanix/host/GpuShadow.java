/*
 * Stand-in for the phone's GPU, which the host does not have: the renderer string that
 * GLES20.glGetString gives under a current context. Other strings are not known.
 */
package io.github.drasanix.host;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GpuShadow extends ShadowGLES20 {
  static final String RENDERER = "Stand-in GPU (TM)";

  @Implementation
  protected static String glGetString(int name) {
    return name == GLES20.GL_RENDERER ? RENDERER : null;
  }
}
