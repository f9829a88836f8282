// Stand-in for CameraX's Preview use case: it keeps the surface it is handed; without a device no
// frames reach it.
package androidx.camera.core;

public class Preview {
   private SurfaceProvider surfaceProvider;

   public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
      this.surfaceProvider = surfaceProvider;
   }

   public SurfaceProvider getSurfaceProvider() {
      return this.surfaceProvider;
   }

   public interface SurfaceProvider {
   }

   public static final class Builder {
      public Preview build() {
         return new Preview();
      }
   }
}
