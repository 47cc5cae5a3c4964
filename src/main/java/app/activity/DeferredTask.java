/*
 * Runs one of several deferred UI actions, chosen by an int kind, on a target object given as a
 * plain Object. kind picks the type run casts the target to, so a kind paired with a target of
 * another type throws ClassCastException. Kinds 0, 1, 3, 4 and 5 each have their own case. Every
 * other kind, 2 included, treats the target as a ContentLoader.
 */
package app.activity;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import dropdown.PopupController;

import errors.ErrorReporter;

import limit.TextLimitFragment;

import loading.ContentLoader;

import settings.SettingsController;

import app.views.ViewVisibility;

public final class DeferredTask implements Runnable {
   /**
    * The action selector, fixed at construction. It has no case 2, so kind 2 falls to the default
    * branch.
    */
   public final int kind;
   public final Object target;

   public DeferredTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            {
               ((ComponentActivity)this.target).reportFullyDrawn();
               return;
            }
         case 1:
            {
               ((Toolbar)this.target).collapseActionView();
               return;
            }
         case 3:
            {
               PopupController controller = (PopupController)this.target;
               boolean popupShowing = controller.autoCompleteTextView.isPopupShowing();
               controller.setEndIconChecked(popupShowing);
               controller.wasPopupShowing = popupShowing;
               return;
            }
         case 4:
            {
               TextLimitFragment fragment = (TextLimitFragment)this.target;
               // Because the task may run after the fragment has left the resumed state, the limit
               // text is shown only when the lifecycle is at least RESUMED. Otherwise nothing
               // happens.
               if (fragment.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0) {
                  AppCompatTextView tvLimit = fragment.getBinding().tvLimit;
                  ViewVisibility.show(tvLimit);
               }
               return;
            }
         case 5:
            {
               SettingsController controller = (SettingsController)this.target;
               // Takes the current object from hostProvider on each run and removes this
               // controller from it.
               controller.hostProvider.get().remove(controller);
               return;
            }
         default:
            {
               ContentLoader loader = (ContentLoader)this.target;
               // A failure while loading is passed to ErrorReporter and not rethrown, so the
               // thread running this Runnable never sees it.
               try {
                  loader.load();
               } catch (Exception e) {
                  ErrorReporter.report(e);
               }
               return;
            }
      }
   }
}
