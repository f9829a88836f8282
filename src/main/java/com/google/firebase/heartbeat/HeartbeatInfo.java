/*
 * Declares a query for which kind of heartbeat, if any, is due for an SDK tag, with the numeric
 * codes NONE 0, SDK 1, GLOBAL 2 and COMBINED 3.
 */
package com.google.firebase.heartbeat;

public interface HeartbeatInfo {
   HeartbeatType getHeartbeatType(String tag);

   public static enum HeartbeatType {
      NONE(0),
      SDK(1),
      GLOBAL(2),
      COMBINED(3);

      private final int value;

      private HeartbeatType(int value) {
         this.value = value;
      }

      public int getValue() {
         return this.value;
      }
   }
}
