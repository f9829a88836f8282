// Stand-in for Flutter's EventChannel: the stream handler is registered with the messenger under
// the channel's name.
package io.flutter.plugin.common;

public final class EventChannel {
   private final BinaryMessenger messenger;
   private final String name;

   public EventChannel(BinaryMessenger messenger, String name) {
      this.messenger = messenger;
      this.name = name;
   }

   public void setStreamHandler(StreamHandler handler) {
      this.messenger.setMessageHandler(this.name, handler);
   }

   public interface StreamHandler {
      void onListen(Object arguments, EventSink events);

      void onCancel(Object arguments);
   }

   /**
    * Flutter's EventSink also has error(); this stub omits it.
    */
   public interface EventSink {
      void success(Object event);

      void endOfStream();
   }
}
