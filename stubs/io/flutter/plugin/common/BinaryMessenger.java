// Stand-in for Flutter's BinaryMessenger: handlers are joined to channels by name, with no
// bytes in between.
package io.flutter.plugin.common;

public interface BinaryMessenger {
   /**
    * Flutter's version takes a BinaryMessageHandler here.
    */
   void setMessageHandler(String channel, EventChannel.StreamHandler handler);
}
