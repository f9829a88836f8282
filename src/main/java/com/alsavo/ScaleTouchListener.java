/*
 * Forwards every touch on its view to a ScaleGestureDetector and always reports the event as
 * consumed, so the view handles no other touches.
 */
package com.alsavo;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class ScaleTouchListener implements View.OnTouchListener {
   final ScaleGestureDetector detector;

   ScaleTouchListener(ScaleGestureDetector detector) {
      this.detector = detector;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      this.detector.onTouchEvent(event);
      return true;
   }
}
