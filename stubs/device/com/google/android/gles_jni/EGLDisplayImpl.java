// Stand-in for the phone's EGL (stubs/device): a handle of EGLImpl.
package com.google.android.gles_jni;

public class EGLDisplayImpl extends javax.microedition.khronos.egl.EGLDisplay {
    /**
     * The handle is dropped, unlike Android's, which keeps it and compares displays by it in
     * equals.
     */
    public EGLDisplayImpl(long handle) {
    }
}
