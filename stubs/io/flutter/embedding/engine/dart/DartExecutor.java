// Stand-in for Flutter's DartExecutor: no Dart code runs. Channels register their handlers here by
// name, and listen() is the Dart side's (the host's) way to listen on an event channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
   private final Map<String, EventChannel.StreamHandler> handlers = new HashMap<>();

   @Override
   public void setMessageHandler(String channel, EventChannel.StreamHandler handler) {
      // Keeps the stream handler itself; Flutter's takes a binary message handler.
      this.handlers.put(channel, handler);
   }

   /** The Dart side listens on the channel with its arguments; events come to its own sink. */
   public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
      this.handlers.get(channel).onListen(arguments, sink);
   }
}
