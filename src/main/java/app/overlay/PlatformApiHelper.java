package app.overlay;

import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class PlatformApiHelper {
    public static void noOpOne() {
    }

    public static void awaitFence(SyncFence syncFence) {
        // Blocks the calling thread until the fence signals, with no timeout.
        syncFence.awaitForever();
    }

    public static void setMaxImages(ImageReader.Builder builder) {
        // Seven buffers, matching the count in createPrivateImageReader.
        builder.setMaxImages(7);
    }

    public static void setPrivateFormat(ImageReader.Builder builder) {
        // 34 is ImageFormat.PRIVATE: only the GPU can read the pixels, not the Image planes.
        builder.setImageFormat(34);
    }

    public static void setGpuSampledUsage(ImageReader.Builder builder) {
        // 256 is HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE.
        builder.setUsage(256);
    }

    public static void setShown(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static PackageManager.ApplicationInfoFlags metaDataFlags() {
        // Flag objects like these exist only from API 33.
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }

    public static void disableHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        // Priority 0 is PRIORITY_DEFAULT.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, onBackInvokedCallback);
    }

    public static PackageManager.ResolveInfoFlags defaultResolveFlags() {
        return PackageManager.ResolveInfoFlags.of(0);
    }
}
