// Stand-in for CameraX's CameraControl (see Camera).
package androidx.camera.core;

/**
 * Both return void here; CameraX's return a ListenableFuture.
 */
public interface CameraControl {
   void enableTorch(boolean torch);

   void setZoomRatio(float ratio);
}
