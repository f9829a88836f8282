package com.alsavo;

import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;

import java.util.Map;

/**
 * The app's start; Flutter draws its screens. When the Dart side listens on the photo channel,
 * the camera screen opens and the names of the photos it saves go to that listener's sink.
 */
public class MainActivity extends FlutterActivity {
   /**
    * The Dart side's listen call reaches onListen below through this channel name.
    */
   static final String PHOTO_CHANNEL = "com.alsavo/photos";
   /**
    * Static, so every camera screen shares one sink, and each listen replaces the previous one.
    */
   public static final PhotoCallbackHolder photoCallbackHolder = new PhotoCallbackHolder();

   @Override
   public void configureFlutterEngine(FlutterEngine flutterEngine) {
      super.configureFlutterEngine(flutterEngine);
      new EventChannel(flutterEngine.getDartExecutor(), PHOTO_CHANNEL).setStreamHandler(new EventChannel.StreamHandler() {
         @Override
         public void onListen(Object arguments, EventChannel.EventSink events) {
            // Arguments must be a map; a null or non-map argument throws here.
            Map<?, ?> args = (Map<?, ?>) arguments;
            // Stored before the camera screen starts, so that screen finds the sink when it saves
            // a photo.
            photoCallbackHolder.setPhotoSink(events);
            Intent intent = new Intent(MainActivity.this, CameraActivity.class);
            intent.putExtra("absolutePhotosPath", (String) args.get("absolutePhotosPath"));
            // A missing isDamagePlanType unboxes null and throws NullPointerException.
            intent.putExtra("isDamagePlanType", (boolean) (Boolean) args.get("isDamagePlanType"));
            startActivity(intent);
         }

         @Override
         public void onCancel(Object arguments) {
         }
      });
   }

   /** Keeps the Dart side's sink for the camera screen. */
   public static final class PhotoCallbackHolder {
      private EventChannel.EventSink photoSink;

      public EventChannel.EventSink getPhotoSink() {
         return this.photoSink;
      }

      public void setPhotoSink(EventChannel.EventSink photoSink) {
         this.photoSink = photoSink;
      }
   }
}
