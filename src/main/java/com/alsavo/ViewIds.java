/*
 * Holds the view ids that CameraActivity passes to findCachedViewById to reach the alert box,
 * alert toggle, torch button and preview view.
 */
package com.alsavo;

public final class ViewIds {
   public static final int alertBoxId;
   public static final int alertToggleId;
   public static final int torchButtonId;
   public static final int previewViewId;

   static {
      alertBoxId = 2131230791;
      alertToggleId = 2131230816;
      torchButtonId = 2131231143;
      previewViewId = 2131231159;
   }
}
