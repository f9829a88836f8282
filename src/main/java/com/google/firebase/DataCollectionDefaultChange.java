package com.google.firebase;

/**
 * Payload of the event that DataCollectionConfig publishes when the data-collection default
 * changes.
 */
public class DataCollectionDefaultChange {
   /**
    * The setting after the change, handed to subscribers as the event's payload.
    */
   public final boolean enabled;

   public DataCollectionDefaultChange(boolean enabled) {
      this.enabled = enabled;
   }
}
