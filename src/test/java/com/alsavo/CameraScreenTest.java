package com.alsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.camera.core.Camera;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Every event the screen sent to the Dart side, in order; these are photo names.
    */
   private final List<Object> sent = new ArrayList<>();
   /**
    * Set when the screen ends the stream, which the destroy test expects.
    */
   private boolean ended;
   private final EventChannel.EventSink sink = new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
         sent.add(event);
      }

      @Override
      public void endOfStream() {
         ended = true;
      }
   };

   /** Starts the app, has the Dart side listen, and returns the intent MainActivity started. */
   private Intent listen(String folder, boolean damagePlan) {
      MainActivity main = Robolectric.setupActivity(MainActivity.class);
      // Map.of rejects null values, so both arguments are always given.
      main.getFlutterEngine().getDartExecutor().listen(MainActivity.PHOTO_CHANNEL,
            Map.of("absolutePhotosPath", folder, "isDamagePlanType", damagePlan), sink);
      // Robolectric only records the started intent; getNextStartedActivity takes it out of that
      // queue.
      return shadowOf(main).getNextStartedActivity();
   }

   private ActivityController<CameraActivity> open(String folder, boolean damagePlan) {
      // setup takes the screen through create, start and resume; with the permission already
      // granted the camera is bound by then.
      return Robolectric.buildActivity(CameraActivity.class, listen(folder, damagePlan)).setup();
   }

   private CameraActivity openGranted() throws Exception {
      // Granting before open makes the screen start the camera at once instead of prompting.
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
      return open(tmp.getRoot().getPath(), false).get();
   }

   private ProcessCameraProvider provider() throws Exception {
      return ProcessCameraProvider.getInstance(app).get();
   }

   private void tap(CameraActivity activity, int id) {
      activity.findViewById(id).performClick();
      // Idling runs what the click posted, so toasts, sent names and icons are settled when
      // checked.
      shadowOf(Looper.getMainLooper()).idle();
   }

   @Test
   public void listenOpensCameraScreenWithFolderAndFlag() {
      Intent intent = listen("/photos", true);
      assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
      assertEquals("/photos", intent.getStringExtra("absolutePhotosPath"));
      assertTrue(intent.getBooleanExtra("isDamagePlanType", false));
      // onListen stores the sink in the static holder before starting the screen; that holder is
      // how the camera screen reaches the Dart side.
      assertSame(sink, MainActivity.photoCallbackHolder.getPhotoSink());
   }

   @Test
   public void opensWithGrantedPermissionAndBindsPreviewAndCapture() throws Exception {
      CameraActivity activity = openGranted();
      ActionBar bar = activity.getSupportActionBar();
      assertEquals("Kamera", bar.getTitle());
      // The home-as-up bit means the action bar shows an up arrow, which
      // upArrowClosesAndDestroyEndsStream then selects.
      assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
      List<Object> bound = provider().boundUseCases;
      // The screen's ImageCapture is one of the use cases bound to the provider.
      assertTrue(bound.contains(CameraActivity.access$getImageCapture$p(activity)));
      Preview preview = (Preview) bound.stream().filter(useCase -> useCase instanceof Preview).findFirst().get();
      // The Preview is handed the PreviewView itself as its surface provider.
      assertSame(activity.findViewById(ViewIds.previewViewId), preview.getSurfaceProvider());
   }

   @Test
   public void permissionPromptStartsCameraWhenGrantedAndClosesWhenDenied() throws Exception {
      CameraActivity activity = open(tmp.getRoot().getPath(), false).get();
      ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
      // The screen prompts with request code 10, and nothing is bound while the prompt is open.
      assertEquals(10, prompt.requestCode);
      assertTrue(provider().boundUseCases.isEmpty());
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
      // 0 is PERMISSION_GRANTED; the -1 used below is PERMISSION_DENIED.
      activity.onRequestPermissionsResult(10, prompt.requestedPermissions, new int[]{0});
      shadowOf(Looper.getMainLooper()).idle();
      // After idling, the grant has bound two use cases: the preview and the capture.
      assertEquals(2, provider().boundUseCases.size());

      shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
      // A second screen, opened with the permission denied, is closed by its result with a toast.
      CameraActivity denied = open(tmp.getRoot().getPath(), false).get();
      denied.onRequestPermissionsResult(10, prompt.requestedPermissions, new int[]{-1});
      assertEquals("Nesuteikta prieiga prie kameros", ShadowToast.getTextOfLatestToast());
      assertTrue(denied.isFinishing());
   }

   @Test
   public void failedBindingShowsToastAndKeepsScreenOpen() throws Exception {
      // With no back camera the provider throws from bindToLifecycle, so the screen has no camera.
      provider().backCamera = false;
      CameraActivity activity = openGranted();
      assertEquals("Nepavyko \u012fjungti kameros", ShadowToast.getTextOfLatestToast());
      assertFalse(activity.isFinishing());
      // With no camera bound, turning the device, the torch and a pinch must not crash.
      activity.orientationListener.onOrientationChanged(90);
      // 90 degrees gives rotation 3, ROTATION_270, and it still reaches the capture use case
      // though nothing was bound.
      assertEquals(3, CameraActivity.access$getImageCapture$p(activity).getTargetRotation());
      tap(activity, ViewIds.torchButtonId);
      // The screen's torch flag stays false because there is no camera to turn on.
      assertFalse((boolean) ReflectionHelpers.getField(activity, "torchOn"));
      View preview = activity.findViewById(ViewIds.previewViewId);
      beginPinch(preview);
      preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 550));
   }

   @Test
   public void captureSavesDatedJpegsAndSendsRelativeNames() throws Exception {
      CameraActivity activity = openGranted();
      // Tapping alertToggleId takes a photo.
      tap(activity, ViewIds.alertToggleId);
      // The second shot comes 5 ms later on the shadow clock, and the two names sent must differ.
      ShadowSystemClock.advanceBy(Duration.ofMillis(5));
      tap(activity, ViewIds.alertToggleId);
      assertEquals("Išsaugota", ShadowToast.getTextOfLatestToast());
      assertEquals(2, sent.size());
      assertFalse(sent.get(0).equals(sent.get(1)));
      for (Object name : sent) {
         // Names are relative to the folder as year/month/day/number.jpg, and month and day may
         // have one or two digits.
         assertTrue((String) name, ((String) name).matches("\\d{4}/\\d{1,2}/\\d{1,2}/\\d+\\.jpg"));
         byte[] jpeg = Files.readAllBytes(new File(tmp.getRoot(), (String) name).toPath());
         // 0xFF 0xD8 is the JPEG start-of-image marker.
         assertEquals((byte) 0xFF, jpeg[0]);
         assertEquals((byte) 0xD8, jpeg[1]);
      }
   }

   @Test
   public void captureTakesNoPhotoWithoutSinkOrWithAlertAndReportsFailedWrite() throws Exception {
      CameraActivity activity = openGranted();
      // While the alert box is visible, a tap takes no photo.
      activity.findViewById(ViewIds.alertBoxId).setVisibility(View.VISIBLE);
      tap(activity, ViewIds.alertToggleId);
      activity.findViewById(ViewIds.alertBoxId).setVisibility(View.GONE);
      // Without a sink the tap takes no photo either, so after both taps the folder is still
      // empty.
      MainActivity.photoCallbackHolder.setPhotoSink(null);
      tap(activity, ViewIds.alertToggleId);
      assertEquals(0, tmp.getRoot().list().length);

      // newFile makes a plain file, so saving photos under it as a folder fails.
      File notAFolder = tmp.newFile();
      // Opening goes through listen again, which restores the sink, so the empty sent list shows
      // the failure sent no name.
      CameraActivity failing = open(notAFolder.getPath(), false).get();
      tap(failing, ViewIds.alertToggleId);
      assertEquals("Įvyko klaida fotografuojant", ShadowToast.getTextOfLatestToast());
      assertTrue(sent.isEmpty());
   }

   @Test
   public void torchTogglesWithIconAndIsGoneWithoutFlash() throws Exception {
      CameraActivity activity = openGranted();
      ImageView torch = activity.findViewById(ViewIds.torchButtonId);
      tap(activity, ViewIds.torchButtonId);
      assertTrue(CameraActivity.access$getCamera$p(activity).torchOn);
      // getCreatedFromResId tells which drawable the icon came from: filled when the torch is on,
      // outline when it is off.
      assertEquals(R.drawable.ic_baseline_highlight_24, shadowOf(torch.getDrawable()).getCreatedFromResId());
      tap(activity, ViewIds.torchButtonId);
      assertFalse(CameraActivity.access$getCamera$p(activity).torchOn);
      assertEquals(R.drawable.ic_outline_highlight_24, shadowOf(torch.getDrawable()).getCreatedFromResId());

      // The flag only affects later binds, so it is set before the second screen opens.
      provider().flashUnit = false;
      CameraActivity noFlash = openGranted();
      assertEquals(View.GONE, noFlash.findViewById(ViewIds.torchButtonId).getVisibility());
   }

   /**
    * Builds a two-finger event centred on (500, 500) with the fingers span px apart along x; span
    * 400 puts them at x 300 and 700. ACTION_DOWN carries one pointer, every other action carries
    * two.
    */
   private static MotionEvent pinch(int action, float span) {
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
      for (int i = 0; i < 2; i++) {
         properties[i] = new MotionEvent.PointerProperties();
         properties[i].id = i;
         coords[i] = new MotionEvent.PointerCoords();
         coords[i].x = 500 + (i == 0 ? -span : span) / 2;
         coords[i].y = 500;
      }
      long now = SystemClock.uptimeMillis();
      return MotionEvent.obtain(now, now, action, action == MotionEvent.ACTION_DOWN ? 1 : 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
   }

   /** Puts two fingers 400 px apart on the preview and spreads them to 500 px. */
   private static void beginPinch(View preview) {
      preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 400));
      // Pointer index 1 packed into the action's upper bits marks the second finger going down.
      preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400));
      preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 500));
   }

   @Test
   public void pinchMultipliesCurrentZoomRatio() throws Exception {
      CameraActivity activity = openGranted();
      Camera camera = CameraActivity.access$getCamera$p(activity);
      camera.getCameraControl().setZoomRatio(2.0F);
      View preview = activity.findViewById(ViewIds.previewViewId);
      // The numbers below show the gesture counts from 500 px: the spread from 400 to 500 leaves
      // the zoom at 2.0.
      beginPinch(preview);
      preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 550));
      // 550 / 500 is a scale of 1.1 applied to the current ratio: 2.0 × 1.1 = 2.2.
      assertEquals(2.2F, camera.getCameraInfo().getZoomState().getValue().getZoomRatio(), 1e-4);
      preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 605));
      // 605 / 550 is again 1.1, applied to the ratio already reached: 2.2 × 1.1 = 2.42, so each
      // move scales from the last.
      assertEquals(2.42F, camera.getCameraInfo().getZoomState().getValue().getZoomRatio(), 1e-4);
   }

   @Test
   public void orientationTurnsIconsTheShortWayAndSetsTargetRotation() throws Exception {
      CameraActivity activity = openGranted();
      ImageCapture capture = CameraActivity.access$getImageCapture$p(activity);
      // Columns: device degrees, expected target rotation, icon start and end angle. Icons aim at
      // rotation × 90 and take the short way. From 0 to rotation 3 would be 270 degrees, so the
      // start is written as 360 and they turn back 90 to 270. From 270 to rotation 0 the end is
      // 360. 45 already counts as 3, 224 is still 2, 225 is 1, 315 is 0, and -1, the listener's
      // unknown orientation, gives 0.
      int[][] steps = {{45, 3, 360, 270}, {315, 0, 270, 360}, {224, 2, 0, 180}, {225, 1, 180, 90}, {-1, 0, 90, 0}};
      for (int[] step : steps) {
         activity.orientationListener.onOrientationChanged(step[0]);
         assertEquals(step[1], capture.getTargetRotation());
         for (int id : new int[]{ViewIds.alertToggleId, ViewIds.torchButtonId}) {
            // Each turn replaces the icon's animation, so getAnimation returns the latest one.
            RotateAnimation turn = (RotateAnimation) activity.findViewById(id).getAnimation();
            assertEquals(step[2], (float) ReflectionHelpers.getField(turn, "mFromDegrees"), 0);
            assertEquals(step[3], (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0);
         }
      }
   }

   @Test
   public void damagePlanAlertShowsOnlyAtRotationZeroOrTwo() throws Exception {
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
      CameraActivity activity = open(tmp.getRoot().getPath(), true).get();
      View alert = activity.findViewById(ViewIds.alertBoxId);
      // With the damage-plan flag the alert shows at 0 and 180 degrees, rotations 0 and 2, and
      // hides at 90 and 270.
      int[][] steps = {{0, View.VISIBLE}, {90, View.GONE}, {180, View.VISIBLE}, {270, View.GONE}};
      for (int[] step : steps) {
         activity.orientationListener.onOrientationChanged(step[0]);
         assertEquals(step[1], alert.getVisibility());
      }

      CameraActivity otherPlan = openGranted();
      otherPlan.orientationListener.onOrientationChanged(0);
      assertEquals(View.GONE, otherPlan.findViewById(ViewIds.alertBoxId).getVisibility());
   }

   @Test
   public void upArrowClosesAndDestroyEndsStream() throws Exception {
      ActivityController<CameraActivity> controller = open(tmp.getRoot().getPath(), false);
      CameraActivity activity = controller.get();
      // android.R.id.home is the up arrow's item, and selecting it finishes the screen.
      shadowOf(activity).clickMenuItem(android.R.id.home);
      assertTrue(activity.isFinishing());
      controller.pause().stop().destroy();
      // Destroying shuts down the screen's own executor, ends the stream and clears the static
      // holder's sink.
      assertTrue(((ExecutorService) ReflectionHelpers.getField(activity, "cameraExecutor")).isShutdown());
      assertTrue(ended);
      assertNull(MainActivity.photoCallbackHolder.getPhotoSink());
      // After a recreation the old screen has cleared the sink; the new one still closes.
      open(tmp.getRoot().getPath(), false).recreate().pause().stop().destroy();
   }
}
