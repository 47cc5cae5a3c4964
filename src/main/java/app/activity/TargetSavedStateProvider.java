/*
 * Saved-state provider that forwards saveState to one of three targets, chosen by kind, and
 * returns whatever Bundle that target produces.
 */
package app.activity;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.savedstate.SavedStateRegistry;

/**
 * kind picks how target is saved: 0 for an activity, 1 for a FragmentManager, and any other value for a
 * SavedStateHandle.
 */
public final class TargetSavedStateProvider implements SavedStateRegistry.SavedStateProvider {
   public final int kind;
   public final Object target;

   public TargetSavedStateProvider(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Bundle saveState() {
      switch (kind) {
         case 0:
            {
               // A fresh Bundle that the activity's result registry fills with its own state.
               Bundle outState = new Bundle();
               ((ComponentActivity)target).getActivityResultRegistry().onSaveInstanceState(outState);
               return outState;
            }
         case 1:
            // Delegates to the provider registered under android:support:fragments on the host's
            // registry. The host must be a SavedStateRegistryOwner for the cast to succeed.
            return ((androidx.savedstate.SavedStateRegistryOwner)((FragmentManager)target).getHost()).getSavedStateRegistry().getSavedStateProvider("android:support:fragments").saveState();

         default:
            // The handle's own provider builds the Bundle from its current values.
            return ((androidx.lifecycle.SavedStateHandle)target).savedStateProvider().saveState();

      }
   }
}
