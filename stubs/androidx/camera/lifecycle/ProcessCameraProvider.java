// Stand-in for CameraX's ProcessCameraProvider and the device's cameras (CameraX can't bind
// without a device): one back camera with a flash unit, unless a test's own call takes either
// away. There is one provider per application.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
   private static ProcessCameraProvider instance;
   private final Context application;
   public final List<Object> boundUseCases = new ArrayList<>();
   public boolean backCamera = true;
   public boolean flashUnit = true;

   private ProcessCameraProvider(Context application) {
      this.application = application;
   }

   public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
      Context application = context.getApplicationContext();
      if (instance == null || instance.application != application) {
         instance = new ProcessCameraProvider(application);
      }

      return Futures.immediateFuture(instance);
   }

   public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, Object... useCases) {
      if (selector != CameraSelector.DEFAULT_BACK_CAMERA || !this.backCamera) {
         throw new IllegalArgumentException("No available camera can be found");
      }

      // Use cases pile up across owners here; CameraX throws for a use case already bound to
      // another lifecycle.
      this.boundUseCases.addAll(Arrays.asList(useCases));
      return new Camera(this.flashUnit);
   }

   public void unbindAll() {
      this.boundUseCases.clear();
   }
}
