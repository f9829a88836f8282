// Stand-in for CameraX's ZoomState (see Camera).
package androidx.camera.core;

/**
 * Ratio only; CameraX's also reports minimum, maximum and linear zoom.
 */
public interface ZoomState {
   float getZoomRatio();
}
