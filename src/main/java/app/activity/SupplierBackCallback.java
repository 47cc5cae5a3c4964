/*
 * A back-gesture callback that calls the supplier's getNonConfigurationInstance on each back
 * invocation, ignoring the value it returns.
 */
package app.activity;

import android.window.OnBackInvokedCallback;

import functions.NonConfigurationSupplier;

public final class SupplierBackCallback implements OnBackInvokedCallback {
   public final NonConfigurationSupplier supplier;

   public SupplierBackCallback(NonConfigurationSupplier onBackInvoked) {
      this.supplier = onBackInvoked;
   }

   public final void onBackInvoked() {
      this.supplier.getNonConfigurationInstance();
   }
}
