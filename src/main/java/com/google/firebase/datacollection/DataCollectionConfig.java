/*
 * Keeps an on/off flag for data collection. Its value comes from a saved preference, or else from
 * a manifest meta-data entry, or else defaults to true. setEnabled saves or clears the override,
 * and updateEnabled then publishes a DataCollectionDefaultChange event only when the effective
 * value changes. The getter and setter are synchronized on the instance.
 */
package com.google.firebase.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;

public class DataCollectionConfig {
   private final Context appContext;
   private boolean enabled;
   private final SharedPreferences prefs;
   private final Publisher publisher;

   public DataCollectionConfig(Context context, String persistenceKey, Publisher publisher) {
      // From Android N on, the preferences live in device-protected storage, so they can be read
      // before the user first unlocks the device.
      this.appContext = createStorageContext(context);
      // There is one preferences file per key: key "x" gives "com.google.firebase.common.prefs:x".
      this.prefs = this.appContext.getSharedPreferences("com.google.firebase.common.prefs:" + persistenceKey, Context.MODE_PRIVATE);
      this.publisher = publisher;
      this.enabled = this.readPersistedFlag();
   }

   private static Context createStorageContext(Context context) {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? context : ContextCompat.createDeviceProtectedStorageContext(context);
   }

   /**
    * Returns the manifest meta-data value when the key is present. Returns true when the key is
    * absent, there is no package manager, or the package is not found.
    */
   private boolean readManifestFlag() {
      try {
         PackageManager packageManager = this.appContext.getPackageManager();
         if (packageManager != null) {
            // Without GET_META_DATA, metaData would be null.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null) {
               Bundle metaData = applicationInfo.metaData;
               if (metaData != null && metaData.containsKey("firebase_data_collection_default_enabled")) {
                  return applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
               }
            }
         }
      } catch (PackageManager.NameNotFoundException e) {
      }

      return true;
   }

   private boolean readPersistedFlag() {
      // A saved value wins over the manifest; getBoolean's default of true is never used, because
      // contains is checked first.
      return this.prefs.contains("firebase_data_collection_default_enabled") ? this.prefs.getBoolean("firebase_data_collection_default_enabled", true) : this.readManifestFlag();
   }

   /**
    * Example: setEnabled(true) while the flag is already true still saves the preference but
    * publishes nothing.
    */
   private synchronized void updateEnabled(boolean enabled) {
      if (this.enabled != enabled) {
         this.enabled = enabled;
         this.publisher.publish(new Event<>(DataCollectionDefaultChange.class, new DataCollectionDefaultChange(enabled)));
      }
   }

   public synchronized boolean isEnabled() {
      return this.enabled;
   }

   public synchronized void setEnabled(Boolean value) {
      boolean enabled;
      // A null value clears the saved override, so the manifest value (or true) applies again.
      if (value == null) {
         this.prefs.edit().remove("firebase_data_collection_default_enabled").apply();
         enabled = this.readManifestFlag();
      } else {
         enabled = Boolean.TRUE.equals(value);
         // apply writes in the background; the in-memory flag is updated right afterwards either
         // way.
         this.prefs.edit().putBoolean("firebase_data_collection_default_enabled", enabled).apply();
      }

      this.updateEnabled(enabled);
   }
}
