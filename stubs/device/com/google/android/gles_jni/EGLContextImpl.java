// Stand-in for the phone's EGL (stubs/device): a handle of EGLImpl.
package com.google.android.gles_jni;

public class EGLContextImpl extends javax.microedition.khronos.egl.EGLContext {
    public EGLContextImpl(long handle) {
    }

    @Override
    public javax.microedition.khronos.opengles.GL getGL() {
        // Android's EGLContextImpl returns the context's GL object here, never null.
        return null;
    }
}
