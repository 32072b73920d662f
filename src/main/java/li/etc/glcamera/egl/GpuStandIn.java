package li.etc.glcamera.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Plain stand-in for the GPU where the platform has no EGL10 (a JVM under Robolectric, where
 * EGLContext.getEGL cannot load): every EGL10 call then does nothing and answers true, 0 or null.
 * On a device egl10() is the platform's EGL10.
 */
public final class GpuStandIn {
    private static EGL10 egl;

    private GpuStandIn() {
    }

    public static synchronized EGL10 egl10() {
        if (egl == null) {
            try {
                egl = (EGL10) EGLContext.getEGL();
            } catch (LinkageError e) {
                egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class},
                        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
            }
        }
        return egl;
    }
}
