/*
 * Builds display names for the device's SoC and GPU through two independent static methods that
 * share no state. soc() uses the build's SoC fields from API 31 on, turns known Qualcomm codenames
 * into marketing names and otherwise falls back to the hardware string. gpu() sets up a
 * short-lived OpenGL ES 2 context on an off-screen surface, reads the renderer string, tears
 * everything down and strips trademark marks.
 */
package io.github.drasanix;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

/*
 * Nombre del SoC y de la GPU del dispositivo, sacados del propio sistema.
 */
final class ChipInfo
{
    /**
     * Only static methods are offered, so no instances are made.
     */
    private ChipInfo() {}

    /* Codename de Qualcomm -> nombre comercial; null si no se conoce. */
    private static String snapdragon(String codename)
    {
        switch (codename) {
        case "SM6450":  return "Snapdragon 6 Gen 1";
        case "SM7550":  return "Snapdragon 7 Gen 3";
        case "SM7675":  return "Snapdragon 7+ Gen 3";
        case "SM8450":  return "Snapdragon 8 Gen 1";
        case "QCS8550": return "Snapdragon 8 Gen 2 (QCS8550)";
        case "SM8475":  return "Snapdragon 8+ Gen 1";
        case "SM8550":  return "Snapdragon 8 Gen 2";
        case "SM8635":  return "Snapdragon 8s Gen 3";
        case "SM8650":  return "Snapdragon 8 Gen 3";
        case "SM8750":  return "Snapdragon 8 Elite";
        case "SM8850":  return "Snapdragon 8 Elite Gen 5";
        default:        return null;
        }
    }

    /* SOC_MODEL y SOC_MANUFACTURER solo existen desde API 31; si no, Build.HARDWARE. */
    static String soc()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String model = Build.SOC_MODEL;
            String manu = Build.SOC_MANUFACTURER;

            if (model != null && !model.isEmpty() && !model.equals("unknown")) {
                String name = snapdragon(model);

                if (name != null) {
                    // For example, SM8650 gives "Snapdragon 8 Gen 3 (SM8650)", while the QCS8550
                    // name already holds its codename in parentheses and comes back unchanged, so
                    // it is not doubled.
                    return name.contains("(") ? name
                                              : name + " (" + model + ")";
                }
                // An unmapped codename is prefixed by the manufacturer, as in "M X", or shown
                // alone when the manufacturer is null or "unknown".
                return (manu != null && !manu.equals("unknown") ? manu + " " : "") + model;
            }
        }
        // Also reached on API 31 and above when the model is null, empty or "unknown".
        return Build.HARDWARE;
    }

    /*
     * Un contexto EGL de usar y tirar sobre un pbuffer de 1x1, solo para leer GL_RENDERER.
     * Devuelve null si algo falla.
     */
    static String gpu()
    {
        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        String r = null;

        if (dpy == EGL14.EGL_NO_DISPLAY)
            return null;

        int[] ver = new int[2];
        // The major and minor versions land in ver[0] and ver[1] but are not used afterwards.
        if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1))
            return null;

        try {
            int[] cfgAttrs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE,    EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            };
            EGLConfig[] cfgs = new EGLConfig[1];
            int[] nCfgs = new int[1];

            // At most one matching config is requested, and a count of zero means none was found.
            if (!EGL14.eglChooseConfig(dpy, cfgAttrs, 0, cfgs, 0, 1, nCfgs, 0) || nCfgs[0] == 0)
                return null;

            EGLContext ctx = EGL14.eglCreateContext(dpy, cfgs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);

            EGLSurface surf = EGL14.eglCreatePbufferSurface(dpy, cfgs[0], new int[] {
                EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE
            }, 0);

            // glGetString needs a current context, so the renderer is read only when binding
            // succeeds.
            if (EGL14.eglMakeCurrent(dpy, surf, surf, ctx))
                r = GLES20.glGetString(GLES20.GL_RENDERER);

            // Unbinding first lets the destroy calls release the surface and context at once,
            // instead of waiting until they stop being current.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(dpy, surf);
            EGL14.eglDestroyContext(dpy, ctx);
        } finally {
            // The finally block also covers the early return when no config matches, so the
            // display is always released after a successful initialize.
            EGL14.eglTerminate(dpy);
        }

        /* quita las marcas (TM) del nombre */
        if (r != null)
            r = r.replace("(TM) ", "").replace("(TM)", "").trim();

        // For example, "GPU (TM) 740" becomes "GPU 740".
        return r;
    }
}
