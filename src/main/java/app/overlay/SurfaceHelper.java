package app.overlay;

import android.graphics.Insets;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class SurfaceHelper {
    public static void setBufferSize(SurfaceControl.Builder builder, int width, int height) {
        builder.setBufferSize(width, height);
    }

    public static void setRgbaFormat(SurfaceControl.Builder builder) {
        // 1 is PixelFormat.RGBA_8888.
        builder.setFormat(1);
    }

    public static void setOverlayName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static void setTransparent(SurfaceControl.Builder builder) {
        // Non-opaque, so alpha blends with whatever lies underneath.
        builder.setOpaque(false);
    }

    public static SurfaceControl.Builder newSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    public static ImageReader createRgbaImageReader(int width, int height) {
        // Format 1 (RGBA_8888), up to 3 images, usage 768 = 256 GPU sampled + 512 GPU color
        // output. The GPU can both render into these buffers and sample them.
        return ImageReader.newInstance(width, height, 1, 3, 768);
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        // Same private format, image count and usage as the ImageReader.Builder setters in
        // PlatformApiHelper.
        return ImageReader.newInstance(width, height, 34, 7, 256);
    }

    public static void setTopLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Layers order siblings under the same parent; higher values draw on top.
        transaction.setLayer(surfaceControl, 1000);
    }

    public static void show(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Like every Transaction setter, this has no effect until the transaction is applied.
        transaction.setVisibility(surfaceControl, true);
    }

    public static void hide(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, false);
    }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static Surface surfaceFor(SurfaceControl surfaceControl) {
        // The caller owns this Surface and should release it when done with it.
        return new Surface(surfaceControl);
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder copyWindowInsetsBuilder(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static void noOpTwo() {
    }

    public static Insets bottomInsets(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }
}
