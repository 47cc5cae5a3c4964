package app.activity;

import android.window.OnBackInvokedCallback;

import functions.NonConfigurationSupplier;

/**
 * Back presses call the supplier and discard whatever it returns.
 */
public final class SupplierBackCallback implements OnBackInvokedCallback {
   public final NonConfigurationSupplier a;

   public SupplierBackCallback(NonConfigurationSupplier onBackInvoked) {
      this.a = onBackInvoked;
   }

   public final void onBackInvoked() {
      NonConfigurationSupplier callback = this.a;
      callback.getNonConfigurationInstance();
   }
}
