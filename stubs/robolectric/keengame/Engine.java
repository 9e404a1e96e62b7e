// Stand-in for the engine, the native library keengame (a whole engine and renderer): Robolectric
// shadows of every class with native methods (robolectric.properties lists them). Each native
// logs one line under the tag "keengame" with its name and arguments. create returns a handle,
// update sleeps a frame and returns false once after a back press (which it leaves unhandled),
// fillAudioBuffer sleeps the buffer's duration; the others return their defaults.
package keengame;

import android.app.Activity;
import android.util.Log;

import com.jaldevan.eos.ExtraPackages;
import com.selrarix.gameframework.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine
{
    public static final String TAG = "keengame";

    static void log(String name, Object... args)
    {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
        {
            Object arg = args[i];
            if (i > 0)
                line.append(", ");
            if (arg instanceof byte[])
                line.append(new String((byte[]) arg, StandardCharsets.UTF_8));
            else if (arg instanceof short[])
                line.append("short[").append(((short[]) arg).length).append(']');
            else
                line.append(arg);
        }
        Log.i(TAG, line.append(')').toString());
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    @Implements(Native.class)
    public static class NativeShadow
    {
        static final AtomicLong s_handles = new AtomicLong(0x4b45454eL);
        static final AtomicBoolean s_backPressed = new AtomicBoolean(false);

        @Resetter
        public static void reset()
        {
            s_backPressed.set(false);
        }

        @Implementation protected static long create(Activity activity, String activityClassName, String apkPath, String gameBuild, String dataDirPath, String tempDirPath, String hostAddress)
        {
            long handle = s_handles.incrementAndGet();
            log("create", activity.getClass().getName(), activityClassName, apkPath, gameBuild, dataDirPath, tempDirPath, hostAddress);
            return handle;
        }
        @Implementation protected static void initialize(long engine, Object surface, int width, int height) { log("initialize", engine, surface, width, height); }
        @Implementation protected static void surfaceCreated(long engine, Object surface) { log("surfaceCreated", engine, surface); }
        @Implementation protected static void surfaceDestroyed(long engine) { log("surfaceDestroyed", engine); }
        @Implementation protected static void updateResolution(long engine, int width, int height) { log("updateResolution", engine, width, height); }
        @Implementation protected static void touchStart(long engine, float x, float y, int id) { log("touchStart", engine, x, y, id); }
        @Implementation protected static void touchEnd(long engine, int id) { log("touchEnd", engine, id); }
        @Implementation protected static void touchMove(long engine, float x, float y, int id) { log("touchMove", engine, x, y, id); }
        @Implementation protected static void touchCancel(long engine, int id) { log("touchCancel", engine, id); }
        @Implementation protected static void handleKeyboardInput(long engine, int keyCode, boolean down) { log("handleKeyboardInput", engine, keyCode, down); }
        @Implementation protected static void handleBackButton(long engine)
        {
            log("handleBackButton", engine);
            s_backPressed.set(true);
        }
        @Implementation protected static void handleMenuButton(long engine) { log("handleMenuButton", engine); }
        @Implementation protected static void vblankInterrupt(long engine) { log("vblankInterrupt", engine); }
        @Implementation protected static void fillAudioBuffer(long engine, short[] audioBuffer)
        {
            log("fillAudioBuffer", engine, audioBuffer);
            // 16-bit stereo at 44.1 kHz
            sleep(audioBuffer.length * 1000L / 2 / 44100);
        }
        @Implementation protected static void startShutdown(long engine) { log("startShutdown", engine); }
        @Implementation protected static boolean isDone(long engine) { log("isDone", engine); return false; }
        @Implementation protected static void shutdown(long engine) { log("shutdown", engine); }
        @Implementation protected static void onResume(long engine) { log("onResume", engine); }
        @Implementation protected static void onPause(long engine) { log("onPause", engine); }
        @Implementation protected static boolean update(long engine, boolean hasHardwareKeyboard)
        {
            log("update", engine, hasHardwareKeyboard);
            sleep(16);
            return !s_backPressed.getAndSet(false);
        }
        @Implementation protected static void memoryWarningReceived(long engine) { log("memoryWarningReceived", engine); }
        @Implementation protected static void destroy(long engine) { log("destroy", engine); }
        @Implementation protected static void onDestroy(long engine) { log("onDestroy", engine); }
        @Implementation protected static void confirmVirtualKeyboardInput() { log("confirmVirtualKeyboardInput"); }
        @Implementation protected static void traceError(String msg) { log("traceError", msg); }
        @Implementation protected static void setScreenDpi(long engine, float x, float y) { log("setScreenDpi", engine, x, y); }
    }

    @Implements(className = "com.selrarix.gameframework.TextInputNative", isInAndroidSdk = false)
    public static class TextInputNativeShadow
    {
        @Implementation protected static void nativeOnKeyboardClosed() { log("nativeOnKeyboardClosed"); }
    }

    @Implements(className = "com.garvelin.httpclient.HttpClient", isInAndroidSdk = false)
    public static class HttpClientShadow
    {
        @Implementation protected static void handleResponse(long context, int reqId, int responseCode, String contentType, byte[] body)
        {
            log("handleResponse", context, reqId, responseCode, contentType, body);
        }
    }

    @Implements(className = "com.selrarix.playservices.PlayServicesNative", isInAndroidSdk = false)
    public static class PlayServicesNativeShadow
    {
        @Implementation protected static void nativeOnConnectionChanged(boolean isConnected) { log("nativeOnConnectionChanged", isConnected); }
    }

    @Implements(className = "com.selrarix.playservices.PaymentNative", isInAndroidSdk = false)
    public static class PaymentNativeShadow
    {
        @Implementation protected static void nativeAddProductInfo(String productId, float price, String localizedPrice, String localizedCurrency) { log("nativeAddProductInfo", productId, price, localizedPrice, localizedCurrency); }
        @Implementation protected static void nativeAddPurchase(String productId, String transactionId, String receipt) { log("nativeAddPurchase", productId, transactionId, receipt); }
        @Implementation protected static void nativeCancelPurchase() { log("nativeCancelPurchase"); }
        @Implementation protected static void nativeFailPurchase() { log("nativeFailPurchase"); }
        @Implementation protected static void nativeNotifyProductQueryFailed(String productId) { log("nativeNotifyProductQueryFailed", productId); }
    }

    @Implements(className = "com.jaldevan.advertising.AdvertisingServicesNative", isInAndroidSdk = false)
    public static class AdvertisingServicesNativeShadow
    {
        @Implementation protected static void nativeIsInitialized(boolean isInitialized, String advertisingId) { log("nativeIsInitialized", isInitialized, advertisingId); }
        @Implementation protected static void nativeHasAvailableAds(boolean availability) { log("nativeHasAvailableAds", availability); }
        @Implementation protected static void nativeHasAlreadySeenAvailableAds() { log("nativeHasAlreadySeenAvailableAds"); }
        @Implementation protected static void nativeHasClosedAvailableAds() { log("nativeHasClosedAvailableAds"); }
        @Implementation protected static void nativeHasCompletedAvailableAds() { log("nativeHasCompletedAvailableAds"); }
        @Implementation protected static void nativeSetLastErrorCode(int errorCode, String errorDescription) { log("nativeSetLastErrorCode", errorCode, errorDescription); }
    }

    @Implements(className = "com.jaldevan.appboy.AppboyNative", isInAndroidSdk = false)
    public static class AppboyNativeShadow
    {
        @Implementation protected static void nativeQueueAppboyInAppMessage(String message, String url, String buttonLabel, String imageURL, boolean usesFullImage, String campaignId) { log("nativeQueueAppboyInAppMessage", message, url, buttonLabel, imageURL, usesFullImage, campaignId); }
        @Implementation protected static void nativeSendAppboyPushNotificationMixpanelEvent(String action, String campaignId) { log("nativeSendAppboyPushNotificationMixpanelEvent", action, campaignId); }
    }

    @Implements(className = "com.jaldevan.eos.ExtraPackagesNative", isInAndroidSdk = false)
    public static class ExtraPackagesNativeShadow
    {
        @Implementation protected static void nativeCreate(ExtraPackages extraPackages) { log("nativeCreate", extraPackages); }
        @Implementation protected static void nativeDestroy() { log("nativeDestroy"); }
        @Implementation protected static void nativeReportDownloadedBytes(long totalBytesDownloaded) { log("nativeReportDownloadedBytes", totalBytesDownloaded); }
        @Implementation protected static void nativeReportResult(int result) { log("nativeReportResult", result); }
    }

    private Engine()
    {
    }
}
