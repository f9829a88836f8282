package com.google.firebase.heartbeat;

/**
 * Marks a component that consumes heartbeats; HeartbeatInfoImpl's component is handed every
 * registered one.
 */
public interface HeartbeatConsumer {
}
