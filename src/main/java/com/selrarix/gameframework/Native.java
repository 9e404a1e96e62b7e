/*
 * Declares the JNI entry points of the native "keengame" library, which the static initializer
 * loads when the class is first initialized. create returns a long handle to a native engine, and
 * most of the other methods take that handle back as their first argument. getPreferredLanguage
 * maps the default locale to a language tag.
 */
package com.selrarix.gameframework;

import android.app.Activity;

import java.util.Locale;

public class Native {

    public static native long create(Activity activity, String activityClassName, String apkPath, String gameBuild, String dataDirPath, String tempDirPath, String hostAddress);
    public static native void initialize(long engine, Object surface, int width, int height);
    public static native void surfaceCreated(long engine, Object surface);
    public static native void surfaceDestroyed(long engine);
    public static native void updateResolution(long engine, int display_width, int display_height);
    public static native void touchStart(long engine, float x, float y, int id);
    public static native void touchEnd(long engine, int id);
    public static native void touchMove(long engine, float x, float y, int id);
    public static native void touchCancel(long engine, int id);
    public static native void handleKeyboardInput(long engine, int keyCode, boolean down);
    public static native void handleBackButton(long engine);
    public static native void handleMenuButton(long engine);
    public static native void vblankInterrupt(long engine);
    public static native void fillAudioBuffer(long engine, short audioBuffer[]);
    public static native void startShutdown(long engine);
    public static native boolean isDone(long engine);
    public static native void shutdown(long engine);
    public static native void onResume(long engine);
    public static native void onPause(long engine);
    public static native boolean update(long engine, boolean hasHardwareKeyboard);
    public static native void memoryWarningReceived(long engine);
    public static native void destroy(long engine);
    public static native void onDestroy(long engine);
    public static native void confirmVirtualKeyboardInput();
    public static native void traceError(String msg);
    public static native void setScreenDpi(long engine, float x, float y);    
    
    static {
      System.loadLibrary("keengame");
    }

    /**
     * Calling this forces class initialization, which runs the static block and so loads the
     * library, with no other effect.
     */
    public static void load() {
    }

    /**
     * Returns a region tag for three locale groups and the bare language code for every other
     * locale. Locale.UK gives en-GB, pt_PT gives pt-PT, es_MX and es_US both give es-MX, and de_DE
     * gives de. The string checks rely on Locale.toString joining language and country with an
     * underscore.
     */
    public static String getPreferredLanguage()
    {
      Locale current =  Locale.getDefault();
      String tag = current.toString();
      
      if (current.equals(Locale.UK)){
        return "en-GB";
      }
      else if (tag.equals("pt_PT")){
        return "pt-PT";
      }
      else if (tag.equals("es_MX") || tag.equals("es_US")){
        return "es-MX";
      }
      else {
        return current.getLanguage();
      }
    }

}
