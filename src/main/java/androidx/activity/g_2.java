package androidx.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.savedstate.SavedStateRegistry;

/**
 * a picks how b is saved: 0 for an activity, 1 for a FragmentManager, and any other value for a
 * SavedStateHandle.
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
            {
               Bundle outState = new Bundle();
               ((ComponentActivity)target).getActivityResultRegistry().onSaveInstanceState(outState);
               return outState;
            }
         case 1:
            return ((androidx.savedstate.SavedStateRegistryOwner)((FragmentManager)target).getHost()).getSavedStateRegistry().getSavedStateProvider("android:support:fragments").saveState();

         default:
            return ((androidx.lifecycle.SavedStateHandle)target).savedStateProvider().saveState();

      }
   }
}
