// Stand-in for CameraX's PreviewView: the surface a Preview is handed; without a camera device it
// shows no frames.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout implements Preview.SurfaceProvider {
   public PreviewView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * Returns the view itself; CameraX's returns a separate provider.
    */
   public Preview.SurfaceProvider getSurfaceProvider() {
      return this;
   }
}
