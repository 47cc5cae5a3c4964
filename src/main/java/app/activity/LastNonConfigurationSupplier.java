package app.activity;

import androidx.activity.ComponentActivity;

import functions.NonConfigurationSupplier;

/**
 * Adapts the activity to NonConfigurationSupplier. Each call returns the captured activity's
 * last non-configuration instance.
 */
public final class LastNonConfigurationSupplier implements NonConfigurationSupplier {
   public final ComponentActivity activity;

   public LastNonConfigurationSupplier(ComponentActivity componentActivity) {
      this.activity = componentActivity;
   }

   @Override
   public final Object getNonConfigurationInstance() {
      return this.activity.getLastNonConfigurationInstance();
   }
}
