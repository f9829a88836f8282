/*
 * Decides for each tag whether an SDK heartbeat, a global heartbeat, both or neither is due, by
 * asking HeartbeatStorage with a single shared timestamp. getComponent registers a factory that
 * builds the instance from the container's Context and HeartbeatConsumer set. Storage is reached
 * through a Lazy provider, so HeartbeatStorage.getInstance runs only when a heartbeat is first
 * queried.
 */
package com.google.firebase.heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartbeatInfoImpl implements HeartbeatInfo {
   /**
    * Gives each pool thread the name heartbeat-information-executor.
    */
   private static final ThreadFactory threadFactory = (runnable) -> new Thread(runnable, "heartbeat-information-executor");
   private Provider<HeartbeatStorage> storageProvider;

   private HeartbeatInfoImpl(final Context context, Set<HeartbeatConsumer> consumers) {
      this(new Lazy(() -> {
         return HeartbeatStorage.getInstance(context);
      }), consumers, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory));
   }

   HeartbeatInfoImpl(Provider<HeartbeatStorage> storageProvider, Set<HeartbeatConsumer> consumers, Executor executor) {
      this.storageProvider = storageProvider;
   }

   public static Component<HeartbeatInfo> getComponent() {
      Component.Builder builder = Component.builder(HeartbeatInfo.class);
      // Context is declared required, so the factory below can fetch it from the container.
      builder.add(Dependency.required(Context.class));
      builder.add(Dependency.setOf(HeartbeatConsumer.class));
      builder.factory((container) -> {
         return new HeartbeatInfoImpl(container.get(Context.class), container.setOf(HeartbeatConsumer.class));
      });

      return builder.build();
   }

   @Override
   public HeartbeatInfo.HeartbeatType getHeartbeatType(String tag) {
      // Both checks use the same now, so they are judged against one instant.
      long now = System.currentTimeMillis();
      boolean sendSdk = this.storageProvider.get().shouldSendSdkHeartbeat(tag, now);
      boolean sendGlobal = this.storageProvider.get().shouldSendGlobalHeartbeat(now);
      // Example: if both are due the result is COMBINED, if only global is due it is GLOBAL, if
      // only SDK is due it is SDK, and if neither is due it is NONE.
      if (sendSdk && sendGlobal) {
         return HeartbeatType.COMBINED;
      } else if (sendGlobal) {
         return HeartbeatType.GLOBAL;
      } else if (sendSdk) {
         return HeartbeatType.SDK;
      } else {
         return HeartbeatType.NONE;
      }
   }
}
