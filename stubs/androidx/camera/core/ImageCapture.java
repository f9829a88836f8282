// Stand-in for CameraX's ImageCapture use case: with no camera device, takePicture writes a blank
// JPEG frame of the target resolution to the requested file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public class ImageCapture {
   private final Size targetResolution;
   private int targetRotation;

   ImageCapture(Size targetResolution) {
      this.targetResolution = targetResolution;
   }

   public int getTargetRotation() {
      return this.targetRotation;
   }

   public void setTargetRotation(int rotation) {
      this.targetRotation = rotation;
   }

   /**
    * CameraX captures a frame from the bound camera asynchronously. This stub writes a blank frame
    * at once, on the calling thread, even when nothing is bound.
    */
   public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
      Bitmap frame = Bitmap.createBitmap(this.targetResolution.getWidth(), this.targetResolution.getHeight(), Bitmap.Config.ARGB_8888);
      try (FileOutputStream out = new FileOutputStream(options.file)) {
         frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
         executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
      } catch (IOException e) {
         executor.execute(() -> callback.onError(new ImageCaptureException("Cannot save the capture to " + options.file, e)));
      }
   }

   public static final class Builder {
      private Size targetResolution;

      public Builder setTargetResolution(Size resolution) {
         this.targetResolution = resolution;
         return this;
      }

      public ImageCapture build() {
         return new ImageCapture(this.targetResolution);
      }
   }

   public static final class OutputFileOptions {
      final File file;

      OutputFileOptions(File file) {
         this.file = file;
      }

      public static final class Builder {
         private final File file;

         public Builder(File file) {
            this.file = file;
         }

         public OutputFileOptions build() {
            return new OutputFileOptions(this.file);
         }
      }
   }

   public static final class OutputFileResults {
   }

   public interface OnImageSavedCallback {
      void onImageSaved(OutputFileResults output);

      void onError(ImageCaptureException exception);
   }
}
