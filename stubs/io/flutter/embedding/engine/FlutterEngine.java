// Stand-in for Flutter's FlutterEngine: it only holds the DartExecutor that channels talk through.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Takes no context, unlike Flutter's, which needs one.
 */
public class FlutterEngine {
   private final DartExecutor dartExecutor = new DartExecutor();

   public DartExecutor getDartExecutor() {
      return this.dartExecutor;
   }
}
