package androidx.activity;

import functions.NonConfigurationSupplier;

/**
 * Adapts the activity to NonConfigurationSupplier. Each call returns the captured activity's
 * last non-configuration instance.
 */
public final class f_2 implements NonConfigurationSupplier {
   public final ComponentActivity x;

   public f_2(ComponentActivity componentActivity) {
      this.x = componentActivity;
   }

   @Override
   public final Object getNonConfigurationInstance() {
      return this.x.getLastNonConfigurationInstance();
   }
}
