/*
 * Runs a back-camera capture screen that saves JPEGs under the folder passed in the launching
 * intent and reports each saved file's relative name through the photo event sink held by
 * MainActivity. onCreate reads the intent extras, then either requests the camera permission or
 * starts CameraX, and wires up the alert toggle, the torch button, pinch zoom and an orientation
 * listener. The orientation listener keeps the capture target rotation and the icon angle in step
 * with how the device is held. For damage plans it also shows or hides an alert box, and the alert
 * toggle takes a photo only while that box is GONE. onDestroy ends the event stream and clears the
 * sink.
 */
package com.alsavo;

import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;

import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CameraActivity extends AppCompatActivity {
   /**
    * Holds the property reference for the isDamagePlanType delegate; index 0 is passed to both the
    * get and the set of damagePlanTypeDelegate.
    */
   static final KProperty[] $$delegatedProperties;
   /**
    * allPermissionsGranted iterates this array, and onCreate requests it as a whole.
    */
   private static final String[] PERMISSIONS;
   /**
    * Stays null until startCamera's listener builds it; takePhoto and the orientation listener
    * skip their capture work while it is null.
    */
   private ImageCapture imageCapture;
   private ExecutorService cameraExecutor;
   /**
    * Null until binding succeeds in startCamera; direct reads check for null, while
    * access$getCamera$p throws an uninitialized-property exception instead.
    */
   private Camera camera;
   /**
    * Flipped by toggleTorch; it starts false, so the first tap turns the torch on.
    */
   private boolean torchOn;
   /**
    * Set once in onCreate from the required "absolutePhotosPath" extra; takePhoto builds its dated
    * subfolders under this root.
    */
   private String absolutePhotosPath;
   /**
    * Created and first enabled in onCreate, then enabled in onStart and disabled in onStop.
    */
   public OrientationEventListener orientationListener;
   /**
    * Last angle (0, 90, 180 or 270) the icons were animated to; it starts at 0, matching the
    * unrotated layout.
    */
   private int currentRotation;
   /**
    * Created lazily and filled by findCachedViewById, mapping a view id to its looked-up view.
    */
   private HashMap viewCache;
   /**
    * A notNull delegate: reading isDamagePlanType before onCreate sets it throws
    * IllegalStateException.
    */
   private final ReadWriteProperty damagePlanTypeDelegate = Delegates.INSTANCE.notNull();

   static {
      KProperty[] properties = new KProperty[1];
      MutablePropertyReference1Impl property = new MutablePropertyReference1Impl(CameraActivity.class, "isDamagePlanType", "isDamagePlanType()Z", 0);
      Reflection.mutableProperty1(property);
      properties[0] = property;
      $$delegatedProperties = properties;
      PERMISSIONS = new String[]{"android.permission.CAMERA"};
   }

   // Accessors used by the anonymous listener classes below.
   public static final Camera access$getCamera$p(CameraActivity activity) {
      // Unlike the null checks elsewhere, this accessor throws when no camera is bound, so its
      // callers must check camera first or run after a successful binding.
      Camera camera = activity.camera;
      if (camera == null) {
         Intrinsics.throwUninitializedPropertyAccessException("camera");
         throw null;
      }
      return camera;
   }

   public static final ImageCapture access$getImageCapture$p(CameraActivity activity) {
      return activity.imageCapture;
   }

   public static final boolean access$isDamagePlanType(CameraActivity activity) {
      return activity.isDamagePlanType();
   }

   public static final void access$animateRotation(CameraActivity activity, int rotation) {
      activity.animateRotation(rotation);
   }

   public static final void access$setCamera$p(CameraActivity activity, Camera camera) {
      activity.camera = camera;
   }

   public static final void access$setImageCapture$p(CameraActivity activity, ImageCapture imageCapture) {
      activity.imageCapture = imageCapture;
   }

   public static final void access$showToast(CameraActivity activity, String message) {
      activity.showToast(message);
   }

   public static final void access$takePhoto(CameraActivity activity) {
      activity.takePhoto();
   }

   public static final void access$setAlertVisibility(CameraActivity activity, int visibility) {
      activity.setAlertVisibility(visibility);
   }

   public static final void access$toggleTorch(CameraActivity activity) {
      activity.toggleTorch();
   }

   private final boolean allPermissionsGranted() {
      for (String permission : PERMISSIONS) {
         // One denied permission fails the whole check.
         if (ContextCompat.checkSelfPermission(this.getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
         }
      }

      return true;
   }

   private final boolean isDamagePlanType() {
      return (Boolean) this.damagePlanTypeDelegate.getValue(this, $$delegatedProperties[0]);
   }

   /**
    * Rotates the torch and alert-toggle icons from currentRotation to the given angle over 300 ms,
    * and does nothing when the angle is unchanged. Example: moving from 0 to 90 animates 0→90, but
    * moving from 270 to 0 animates 270→360, a 90-degree turn, instead of turning back through 180.
    */
   private final void animateRotation(int rotation) {
      int current = this.currentRotation;
      if (current != rotation) {
         float fromDegrees = current;
         float toDegrees = rotation;
         // Turn the short way between 270 and 0 degrees.
         if (current == 270 && rotation == 0) {
            toDegrees = 360;
         } else if (current == 0 && rotation == 270) {
            fromDegrees = 360;
         }

         // Relative to itself, the 0.5/0.5 pivot turns each icon around its centre.
         RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
         animation.setDuration(300L);
         animation.setInterpolator(new LinearInterpolator());
         // Keeps the icons at the end angle once the animation finishes; without it they would
         // snap back to their unrotated layout.
         animation.setFillAfter(true);
         Camera camera = this.camera;
         // The torch button is GONE without a flash unit, so it is rotated only when a flash
         // exists, or while no camera is bound (binding pending or failed) and it still shows.
         if (camera == null || camera.getCameraInfo().hasFlashUnit()) {
            ((ImageView) this.findCachedViewById(ViewIds.torchButtonId)).startAnimation(animation);
         }

         ((ImageView) this.findCachedViewById(ViewIds.alertToggleId)).startAnimation(animation);
         // Recorded so that the next call starts from this angle and a repeated report of the same
         // angle is ignored.
         this.currentRotation = rotation;
      }
   }

   private final void setDamagePlanType(boolean damagePlanType) {
      this.damagePlanTypeDelegate.setValue(this, $$delegatedProperties[0], damagePlanType);
   }

   private final void showToast(String message) {
      // LENGTH_LONG, but ToastTimer cancels the toast after 700 ms.
      Toast toast = Toast.makeText(this.getBaseContext(), message, Toast.LENGTH_LONG);
      toast.show();
      new ToastTimer(toast, 700L, 700L).start();
   }

   /**
    * Fetches the process camera provider asynchronously. Once it is ready, binds a preview into
    * the preview view and a 720×1280 ImageCapture to the back camera for this activity's
    * lifecycle.
    */
   private final void startCamera() {
      ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
      // The listener runs on the main executor, so it can touch views and the activity's fields
      // directly.
      cameraProviderFuture.addListener(new Runnable() {
         @Override
         public final void run() {
            try {
               ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
               Preview preview = new Preview.Builder().build();
               PreviewView viewFinder = (PreviewView) CameraActivity.this.findCachedViewById(ViewIds.previewViewId);
               preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
               ImageCapture.Builder builder = new ImageCapture.Builder();
               builder.setTargetResolution(new Size(720, 1280));
               // Stored before binding, so the orientation listener and takePhoto see it even if
               // binding then fails.
               CameraActivity.access$setImageCapture$p(CameraActivity.this, builder.build());

               try {
                  // Removes any use cases already bound to this provider before binding the new
                  // ones.
                  cameraProvider.unbindAll();
                  // Binding to this activity makes CameraX open and close the camera along with
                  // the activity's lifecycle.
                  Camera camera = cameraProvider.bindToLifecycle(CameraActivity.this, CameraSelector.DEFAULT_BACK_CAMERA, preview, CameraActivity.access$getImageCapture$p(CameraActivity.this));
                  CameraActivity.access$setCamera$p(CameraActivity.this, camera);
                  if (!CameraActivity.access$getCamera$p(CameraActivity.this).getCameraInfo().hasFlashUnit()) {
                     ImageView torchToggler = (ImageView) CameraActivity.this.findCachedViewById(ViewIds.torchButtonId);
                     // animateRotation relies on this flash check to skip the hidden button.
                     torchToggler.setVisibility(View.GONE);
                  }
               } catch (Exception e) {
                  Log.e("CameraXBasic", "Use case binding failed", e);
                  // Binding errors are only logged and toasted; the screen stays open with camera
                  // still null, so the torch and zoom do nothing.
                  CameraActivity.access$showToast(CameraActivity.this, "Nepavyko \u012fjungti kameros");
               }
            } catch (Throwable thrown) {
               // Failures from getting the provider itself are rethrown on the main thread.
               throw sneakyThrow(thrown);
            }
         }

         // Rethrows checked exceptions from the future without wrapping them.
         private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
         }
      }, ContextCompat.getMainExecutor(this));
   }

   /**
    * Saves one photo as absolutePhotosPath/year/month/day/HHmmssSSS.jpg and sends the relative
    * part to the event sink. Does nothing when no sink is set or before the ImageCapture exists.
    */
   private final void takePhoto() {
      if (MainActivity.photoCallbackHolder.getPhotoSink() == null) {
         return;
      }

      ImageCapture imageCapture = this.imageCapture;
      if (imageCapture != null) {
         // The slashes in the pattern make year/month/day subfolders under absolutePhotosPath.
         // Month and day are not zero-padded; hour, minute and second are, so no two times
         // give one name. Locale.US keeps the digits ASCII.
         String photoName = new SimpleDateFormat("yyyy/M/d/HHmmssSSS", Locale.US).format(System.currentTimeMillis()) + ".jpg";
         String photosPath = this.absolutePhotosPath;
         if (photosPath == null) {
            Intrinsics.throwUninitializedPropertyAccessException("absolutePhotosPath");
            throw null;
         }

         File photosDir = new File(photosPath);
         File photoFile = new File(photosDir, photoName);
         // The year/month/day folders must exist before CameraX writes the file into them.
         photoFile.getParentFile().mkdirs();
         ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();
         // The callbacks run on the main executor, where the toasts are shown.
         imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults output) {
               MainActivity.PhotoCallbackHolder holder = MainActivity.photoCallbackHolder;
               // Checked again because onDestroy can clear the sink between taking the picture and
               // the file being saved.
               if (holder.getPhotoSink() == null) {
                  return;
               }

               CameraActivity.access$showToast(CameraActivity.this, "Išsaugota");
               EventChannel.EventSink sink = holder.getPhotoSink();
               Intrinsics.checkNotNull(sink);
               // Sends photoName, which is relative to absolutePhotosPath, so the receiver has to
               // join it to that folder itself.
               sink.success(photoName);
            }

            @Override
            public void onError(ImageCaptureException exc) {
               Log.e("CameraXBasic", "Photo capture failed: " + exc.getMessage(), exc);
               CameraActivity.access$showToast(CameraActivity.this, "Įvyko klaida fotografuojant");
            }
         });
      }
   }

   private final void setAlertVisibility(int visibility) {
      FrameLayout alertBox = (FrameLayout) this.findCachedViewById(ViewIds.alertBoxId);
      alertBox.setVisibility(visibility);
   }

   /**
    * Flips torchOn and applies it to the camera, then swaps the button icon: the filled icon while
    * the torch is on, the outline icon while it is off.
    */
   private final void toggleTorch() {
      Camera camera = this.camera;
      // No torch to switch while no camera is bound (binding pending or failed).
      if (camera == null) {
         return;
      }

      this.torchOn ^= true;

      camera.getCameraControl().enableTorch(this.torchOn);
      ((ImageView) this.findCachedViewById(ViewIds.torchButtonId))
            .setImageResource(this.torchOn ? R.drawable.ic_baseline_highlight_24 : R.drawable.ic_outline_highlight_24);
   }

   /**
    * Looks each view up once and reuses it. A null lookup result is stored too, but get then
    * returns null for it, so the next call searches again.
    */
   public View findCachedViewById(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      // Keys are the boxed int ids, so each id maps to one cached entry.
      View view = (View) this.viewCache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_camera);
      // The extra is required: checkNotNull throws when it is missing, so every launch of this
      // screen must pass it.
      String photosPath = this.getIntent().getStringExtra("absolutePhotosPath");
      Intrinsics.checkNotNull(photosPath);
      this.absolutePhotosPath = photosPath;
      // Defaults to false when the extra is absent, which turns the alert-box handling off.
      this.setDamagePlanType(this.getIntent().getBooleanExtra("isDamagePlanType", false));
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setTitle("Kamera");
         actionBar.setBackgroundDrawable(new ColorDrawable(0xFF033D8A));
      }

      // The camera starts here only if permission is already granted; otherwise
      // onRequestPermissionsResult starts it for request code 10, or closes the screen.
      if (this.allPermissionsGranted()) {
         this.startCamera();
      } else {
         ActivityCompat.requestPermissions(this, PERMISSIONS, 10);
      }

      ((ImageView) this.findCachedViewById(ViewIds.alertToggleId)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            FrameLayout alertBox = (FrameLayout) CameraActivity.this.findCachedViewById(ViewIds.alertBoxId);
            // A tap captures only while the alert is GONE. Otherwise it animates visibility from
            // GONE to VISIBLE over 100 ms and takes no photo.
            if (alertBox.getVisibility() == View.GONE) {
               CameraActivity.access$takePhoto(CameraActivity.this);
            } else {
               ObjectAnimator animator = ObjectAnimator.ofInt((FrameLayout) CameraActivity.this.findCachedViewById(ViewIds.alertBoxId), "visibility", new int[]{View.GONE, View.VISIBLE});
               animator.setDuration(100L);
               animator.start();
            }

         }
      });
      ((ImageView) this.findCachedViewById(ViewIds.torchButtonId)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            CameraActivity.access$toggleTorch(CameraActivity.this);
         }
      });
      this.cameraExecutor = Executors.newSingleThreadExecutor();
      ScaleGestureDetector detector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
         @Override
         public boolean onScale(ScaleGestureDetector detector) {
            // No zoom while no camera is bound (binding pending or failed).
            if (CameraActivity.this.camera == null) {
               return false;
            }

            // Throws if the zoom state has no value.
            CameraInfo cameraInfo = CameraActivity.access$getCamera$p(CameraActivity.this).getCameraInfo();
            LiveData<ZoomState> zoomState = cameraInfo.getZoomState();
            ZoomState value = zoomState.getValue();
            Intrinsics.checkNotNull(value);
            // Multiplies the current ratio by the pinch factor, e.g. 2.0 × 1.1 = 2.2 when
            // spreading the fingers, or 2.0 × 0.9 = 1.8 when pinching them together.
            float zoomRatio = value.getZoomRatio() * detector.getScaleFactor();
            CameraActivity.access$getCamera$p(CameraActivity.this).getCameraControl().setZoomRatio(zoomRatio);
            // Returning true tells the detector this factor was handled, so the next factor is
            // measured from here. The false above lets movement accumulate instead.
            return true;
         }
      });
      ((PreviewView) this.findCachedViewById(ViewIds.previewViewId)).setOnTouchListener(new ScaleTouchListener(detector));
      OrientationEventListener listener = new OrientationEventListener(this) {
         @Override
         public void onOrientationChanged(int orientation) {
            ImageCapture imageCapture = CameraActivity.access$getImageCapture$p(CameraActivity.this);
            if (imageCapture != null) {
               // Maps the device angle to a Surface rotation constant (0..3).
               int rotation;
               // Sorts the angle into 90-degree sectors: 45–134 gives 270 (ROTATION_270), 135–224
               // gives 180, and 225–314 gives 90. Anything else, such as 350, 10 or the -1
               // reported while the device lies flat, gives 0.
               if (45 > orientation || 134 < orientation) {
                  if (135 > orientation || 224 < orientation) {
                     if (225 > orientation || 314 < orientation) {
                        CameraActivity.access$animateRotation(CameraActivity.this, 0);
                        rotation = Surface.ROTATION_0;
                     } else {
                        CameraActivity.access$animateRotation(CameraActivity.this, 90);
                        rotation = Surface.ROTATION_90;
                     }
                  } else {
                     CameraActivity.access$animateRotation(CameraActivity.this, 180);
                     rotation = Surface.ROTATION_180;
                  }
               } else {
                  CameraActivity.access$animateRotation(CameraActivity.this, 270);
                  rotation = Surface.ROTATION_270;
               }

               // Later captures are saved with this rotation.
               imageCapture.setTargetRotation(rotation);
            }

            // For damage plans the alert is shown while the device is held upright.
            if (CameraActivity.access$isDamagePlanType(CameraActivity.this)) {
               ImageCapture capture = CameraActivity.access$getImageCapture$p(CameraActivity.this);
               // Trace: a target rotation of 0 or 180 skips both ifs and reaches the show step
               // below, while 90, 270 or a null capture hides the alert and returns.
               if (capture == null || capture.getTargetRotation() != Surface.ROTATION_0) {
                  ImageCapture sameCapture = CameraActivity.access$getImageCapture$p(CameraActivity.this);
                  if (sameCapture == null || sameCapture.getTargetRotation() != Surface.ROTATION_180) {
                     FrameLayout alertBox = (FrameLayout) CameraActivity.this.findCachedViewById(ViewIds.alertBoxId);
                     // Only a VISIBLE box is hidden; any other state is left as it is.
                     if (alertBox.getVisibility() == View.VISIBLE) {
                        CameraActivity.access$setAlertVisibility(CameraActivity.this, View.GONE);
                     }

                     return;
                  }
               }

               FrameLayout alertBox = (FrameLayout) CameraActivity.this.findCachedViewById(ViewIds.alertBoxId);
               // Likewise, only a GONE box is made visible.
               if (alertBox.getVisibility() == View.GONE) {
                  CameraActivity.access$setAlertVisibility(CameraActivity.this, View.VISIBLE);
               }
            }

         }
      };
      listener.enable();
      this.orientationListener = listener;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      ExecutorService executor = this.cameraExecutor;
      if (executor == null) {
         Intrinsics.throwUninitializedPropertyAccessException("cameraExecutor");
         throw null;
      }

      executor.shutdown();
      // Ends the stream, unless an earlier screen already has, and clears the sink.
      MainActivity.PhotoCallbackHolder holder = MainActivity.photoCallbackHolder;
      EventChannel.EventSink sink = holder.getPhotoSink();
      if (sink != null) {
         sink.endOfStream();
      }
      holder.setPhotoSink(null);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      // The action bar's up arrow, enabled in onCreate, acts like the back button.
      if (item.getItemId() != android.R.id.home) {
         handled = super.onOptionsItemSelected(item);
      } else {
         this.onBackPressed();
         handled = true;
      }

      return handled;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // 10 matches the request code passed in onCreate; other codes are ignored here.
      if (requestCode == 10) {
         if (this.allPermissionsGranted()) {
            this.startCamera();
         } else {
            // A denial closes the screen, because none of its features work without the camera.
            Toast.makeText(this, "Nesuteikta prieiga prie kameros", Toast.LENGTH_SHORT).show();
            this.finish();
         }
      }

   }

   @Override
   protected void onStart() {
      // onStart runs after onCreate has set this field, so this re-enables the listener that
      // onStop disabled.
      OrientationEventListener listener = this.orientationListener;
      if (listener == null) {
         Intrinsics.throwUninitializedPropertyAccessException("orientationListener");
         throw null;
      }

      listener.enable();
      super.onStart();
   }

   @Override
   protected void onStop() {
      OrientationEventListener listener = this.orientationListener;
      if (listener == null) {
         Intrinsics.throwUninitializedPropertyAccessException("orientationListener");
         throw null;
      }

      // Stops orientation updates while the screen is not visible.
      listener.disable();
      super.onStop();
   }
}
