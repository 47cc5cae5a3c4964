package androidx.activity;

import android.window.OnBackInvokedCallback;

import functions.NonConfigurationSupplier;

/**
 * Back presses call the supplier and discard whatever it returns.
 */
public final class w_2 implements OnBackInvokedCallback {
   public final NonConfigurationSupplier a;

   public w_2(NonConfigurationSupplier onBackInvoked) {
      this.a = onBackInvoked;
   }

   public final void onBackInvoked() {
      NonConfigurationSupplier callback = this.a;
      callback.getNonConfigurationInstance();
   }
}
