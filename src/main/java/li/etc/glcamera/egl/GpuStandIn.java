/*
 * Looks up the platform's EGL10 once and hands the same object to every caller. Where the EGL
 * classes fail to link, the answer is null, and callers check for null to skip GPU work.
 */
package li.etc.glcamera.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Plain stand-in for the GPU where the platform has no EGL10 (a JVM under Robolectric, where
 * EGL10 cannot even load): egl10() is then null, and RenderCore and its surfaces do nothing. On a
 * device egl10() is the platform's EGL10.
 */
public final class GpuStandIn {
    private static boolean probed;
    private static EGL10 egl;

    private GpuStandIn() {
    }

    public static synchronized EGL10 egl10() {
        // probed, not egl, marks the first call, so a null result is remembered too and the lookup
        // never runs again.
        if (!probed) {
            probed = true;
            try {
                egl = (EGL10) EGLContext.getEGL();
            } catch (LinkageError e) {
                egl = null;
            }
        }
        return egl;
    }
}
