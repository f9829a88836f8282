// Stand-in for CameraX's CameraSelector: the device stand-in has only a back camera.
package androidx.camera.core;

public final class CameraSelector {
   public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
}
