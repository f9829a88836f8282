// Stand-in for CameraX's Camera and the camera device under it (CameraX can't bind without a
// device): it keeps the torch and zoom that the app sets.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class Camera implements CameraInfo, CameraControl {
   private final boolean flashUnit;
   private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>();
   public boolean torchOn;

   public Camera(boolean flashUnit) {
      this.flashUnit = flashUnit;
      this.setZoomRatio(1.0F);
   }

   public CameraInfo getCameraInfo() {
      return this;
   }

   public CameraControl getCameraControl() {
      return this;
   }

   @Override
   public boolean hasFlashUnit() {
      return this.flashUnit;
   }

   @Override
   public LiveData<ZoomState> getZoomState() {
      return this.zoomState;
   }

   @Override
   public void enableTorch(boolean torch) {
      this.torchOn = torch;
   }

   @Override
   public void setZoomRatio(float ratio) {
      // Any ratio is kept, unlike CameraX, whose setZoomRatio returns a future that fails for a
      // ratio outside the camera's range.
      this.zoomState.setValue(() -> ratio);
   }
}
