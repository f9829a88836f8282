package com.google.firebase.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when each heartbeat was last sent, in the app's own preferences file. A heartbeat is
 * due when none of its kind was recorded in the 24 hours before now, and a due answer records now.
 */
class HeartbeatStorage {
   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms.
    */
   private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
   private static final String GLOBAL_KEY = "fire-global";
   private static HeartbeatStorage instance;
   private final SharedPreferences prefs;

   private HeartbeatStorage(Context context) {
      this.prefs = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
   }

   /** One storage per process. */
   static synchronized HeartbeatStorage getInstance(Context context) {
      // The first caller's context is kept; contexts passed later are ignored.
      if (instance == null) {
         instance = new HeartbeatStorage(context);
      }

      return instance;
   }

   synchronized boolean shouldSendSdkHeartbeat(String tag, long now) {
      return this.recordIfDue(tag, now);
   }

   synchronized boolean shouldSendGlobalHeartbeat(long now) {
      return this.recordIfDue(GLOBAL_KEY, now);
   }

   private boolean recordIfDue(String key, long now) {
      // Exactly 24 hours after the last record is due again; a clock set back below the record
      // gives a negative gap, so nothing is due.
      if (this.prefs.contains(key) && now - this.prefs.getLong(key, 0L) < DAY_MILLIS) {
         return false;
      }

      // apply() writes the file in the background, but later reads in this process see the new
      // value at once.
      this.prefs.edit().putLong(key, now).apply();
      return true;
   }
}
