/*
 * Runs the app's start once and prints the outcome rather than asserting it. MainActivity is set
 * up first, and the listen call then plays the Dart side subscribing, which makes MainActivity
 * record a camera-screen intent. That intent is turned into a running CameraActivity, and its
 * permission prompt is answered. The sink only prints, so any photo names the screen sends show up
 * on the console.
 */
package com.alsavo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start in Robolectric (README): the host's part only. The Dart side listens with the
 * folder and damage-plan flag given as -Dfolder and -DdamagePlan, the camera permission is
 * granted at the prompt, and what opened is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
   @Test
   public void start() {
      MainActivity main = Robolectric.setupActivity(MainActivity.class);
      // Without -Dfolder the folder is "photos"; Boolean.getBoolean is true only when the
      // damagePlan property is exactly "true", so leaving it out gives false.
      main.getFlutterEngine().getDartExecutor().listen(MainActivity.PHOTO_CHANNEL,
            Map.of("absolutePhotosPath", System.getProperty("folder", "photos"),
                  "isDamagePlanType", Boolean.getBoolean("damagePlan")),
            new EventChannel.EventSink() {
               @Override
               public void success(Object event) {
                  System.out.println("Dart side got: " + event);
               }

               @Override
               public void endOfStream() {
                  System.out.println("Dart side: end of stream");
               }
            });
      // getNextStartedActivity hands over the intent onListen started, and setup runs the screen
      // through create, start and resume; with no permission granted yet it asks for the camera.
      CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
      ShadowActivity.PermissionsRequest prompt = shadowOf(camera).getLastRequestedPermission();
      // The shadow application holds the grant first, so a later permission check agrees with the
      // result passed in next.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
      // Answers with the same request code and permissions the screen asked for.
      camera.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
      System.out.println("Opened " + camera.getLocalClassName() + ": title \"" + camera.getSupportActionBar().getTitle()
            + "\", folder " + camera.getIntent().getStringExtra("absolutePhotosPath")
            + ", damage plan " + camera.getIntent().getBooleanExtra("isDamagePlanType", false));
   }
}
