/*
 * Checks DataCollectionConfig and the heartbeat component on a fresh ComponentRuntime, which has
 * the application as its Context and the heartbeat component. Data-collection change events are
 * collected into published. Passing Runnable::run as the executors makes setup and event delivery
 * happen on the calling thread, so published is filled before each assertion. State outlives a
 * runtime or a config object. An override made through one config is seen by a new config on the
 * same key. HeartbeatStorage is one per process, keeping its times in the app's preferences, so a
 * second runtime sees what the first recorded.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.datacollection.DataCollectionConfig;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.heartbeat.HeartbeatInfo;
import com.google.firebase.heartbeat.HeartbeatInfo.HeartbeatType;
import com.google.firebase.heartbeat.HeartbeatInfoImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls both parts as the README's example does, on firebase-components' own runtime. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseComponentsTest {
   private final Application app = RuntimeEnvironment.getApplication();
   private final List<Boolean> published = new ArrayList<>();

   private ComponentRuntime runtime() {
      ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
            Component.of(app, Context.class), HeartbeatInfoImpl.getComponent());
      runtime.initializeEagerComponents(true);
      runtime.get(Subscriber.class).subscribe(DataCollectionDefaultChange.class, Runnable::run,
            change -> published.add(change.getPayload().enabled));
      return runtime;
   }

   private DataCollectionConfig config(ComponentRuntime runtime, String key) {
      return new DataCollectionConfig(app, key, runtime.get(Publisher.class));
   }

   @Test
   public void setEnabledOverridesDefaultPerKeyAndPublishesChanges() {
      ComponentRuntime runtime = runtime();
      DataCollectionConfig config = config(runtime, "app");
      assertTrue(config.isEnabled());
      config.setEnabled(false);
      // Setting the same value twice publishes once, so published holds a single false.
      config.setEnabled(false);
      assertFalse(config.isEnabled());
      assertEquals(List.of(false), published);
      // A new config on the same key reads the stored false, while another key still gets the
      // default true.
      assertFalse(config(runtime, "app").isEnabled());
      assertTrue(config(runtime, "other").isEnabled());
      // null drops the override, going back to the default, true here, and publishes that change.
      config.setEnabled(null);
      assertTrue(config.isEnabled());
      assertEquals(List.of(false, true), published);
   }

   @Test
   public void manifestFlagSetsDefaultAndNullGoesBackToIt() {
      Bundle metaData = new Bundle();
      metaData.putBoolean("firebase_data_collection_default_enabled", false);
      // Puts the flag in the manifest meta-data the shadow package manager reports, so the default
      // becomes false.
      shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
      DataCollectionConfig config = config(runtime(), "app");
      assertFalse(config.isEnabled());
      config.setEnabled(true);
      assertTrue(config.isEnabled());
      config.setEnabled(null);
      assertFalse(config.isEnabled());
   }

   @Test
   public void heartbeatTypeFollowsWhatStorageRecorded() {
      HeartbeatInfo info = runtime().get(HeartbeatInfo.class);
      // Nothing was recorded yet, so both the tag and the global heartbeat are due, giving
      // COMBINED; both are now recorded.
      assertEquals(HeartbeatType.COMBINED, info.getHeartbeatType("fire-a"));
      // A second call within the day finds both recorded, giving NONE.
      assertEquals(HeartbeatType.NONE, info.getHeartbeatType("fire-a"));
      HeartbeatInfo again = runtime().get(HeartbeatInfo.class);
      assertEquals(HeartbeatType.NONE, again.getHeartbeatType("fire-a"));
      // fire-b is new but the global heartbeat was recorded by the first call, so only the SDK one
      // is due.
      assertEquals(HeartbeatType.SDK, again.getHeartbeatType("fire-b"));
      // The global heartbeat was last sent a day and an hour ago.
      app.getSharedPreferences("FirebaseAppHeartBeat", 0).edit()
            .putLong("fire-global", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
      // 25 hours is more than a day, so the global heartbeat is due again, while fire-b was just
      // recorded: GLOBAL.
      assertEquals(HeartbeatType.GLOBAL, again.getHeartbeatType("fire-b"));
   }
}
