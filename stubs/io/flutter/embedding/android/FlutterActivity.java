// Stand-in for Flutter's FlutterActivity (Flutter's embedding is not served): no Dart VM and
// nothing drawn; when created it makes an engine and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
   private FlutterEngine flutterEngine;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.flutterEngine = new FlutterEngine();
      this.configureFlutterEngine(this.flutterEngine);
   }

   public FlutterEngine getFlutterEngine() {
      return this.flutterEngine;
   }

   /**
    * Empty here; Flutter's registers the app's generated plugins.
    */
   public void configureFlutterEngine(FlutterEngine flutterEngine) {
   }
}
