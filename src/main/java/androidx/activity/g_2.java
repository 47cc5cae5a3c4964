package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.i0_2;
import androidx.savedstate.SavedStateRegistry;

/**
 * a picks how b is saved: 0 for an activity, 1 for the fragment i0_2, and any other value for the
 * lifecycle i0_2.
 */
public final class g_2 implements SavedStateRegistry.SavedStateProvider {
   public final int a;
   public final Object b;

   public g_2(int i, Object obj) {
      this.a = i;
      this.b = obj;
   }

   @Override
   public final Bundle saveState() {
      int kind = this.a;
      Object target = this.b;
      switch (kind) {
         case 0:
            return ComponentActivity.a((ComponentActivity)target);
         case 1:
            return ((i0_2)target).V();

         default:
            return androidx.lifecycle.i0_2.a((androidx.lifecycle.i0_2)target);

      }
   }
}
