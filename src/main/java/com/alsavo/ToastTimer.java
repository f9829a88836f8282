/*
 * A countdown whose finish cancels a toast, cutting its display short; CameraActivity uses it to
 * end a long toast after 700 ms.
 */
package com.alsavo;

import android.os.CountDownTimer;
import android.widget.Toast;

public final class ToastTimer extends CountDownTimer {
   final Toast toast;

   ToastTimer(Toast toast, long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
      this.toast = toast;
   }

   @Override
   public void onFinish() {
      this.toast.cancel();
   }

   /**
    * Ticks need no action; only the finish matters.
    */
   @Override
   public void onTick(long millisUntilFinished) {
   }
}
