// Stand-in for the phone's EGL (stubs/device): a handle of EGLImpl.
package com.google.android.gles_jni;

public class EGLSurfaceImpl extends javax.microedition.khronos.egl.EGLSurface {
    /**
     * The handle is dropped, unlike Android's, which keeps it and compares surfaces by it in
     * equals.
     */
    public EGLSurfaceImpl(long handle) {
    }
}
