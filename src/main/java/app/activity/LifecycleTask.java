/*
 * Runs one of three lifecycle actions on a target given as an Object, chosen by an int kind:
 * dismissing a handle, moving an app lifecycle tracker from foreground to background, or handing a
 * follow-up task to a service host's connection. The target must have the type its case casts to.
 * Only the tracker case changes shared state. It updates the tracker's AtomicReference with
 * compare-and-set, so concurrent pauses flip the state, and trigger a dispatch, at most once per
 * foreground period.
 */
package app.activity;

import appstate.AppState;

import connection.Connection;

import dispatch.TaskRunnable;

import failures.ConnectionException;

import java.util.concurrent.atomic.AtomicReference;

import logging.Logger;

import popup.DismissHandle;

import service.ServiceHost;

import text.Strings;

import tracking.AppLifecycleTracker;
import tracking.BackgroundCallback;

public final class LifecycleTask implements Runnable {
   public final int kind;
   public final Object target;

   public LifecycleTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      // There is no case 0, so kind = 0 runs the default branch.
      switch (this.kind) {
         case 1:
            ((DismissHandle)this.target).dismiss();
            return;
         case 3:
            {
               AppLifecycleTracker tracker = (AppLifecycleTracker)this.target;
               AtomicReference state = tracker.state;
               String current = String.valueOf(state.get());
               AppState background = AppState.BACKGROUND;
               Logger.log("onActivityPausedInternal. current : " + current + ", set : " + background);
               AppState foreground = AppState.FOREGROUND;
               // Switches FOREGROUND to BACKGROUND; stops once the state is no longer FOREGROUND.
               int changed;
               while (true) {
                  // The loop retries only when compareAndSet fails while the state still reads
                  // FOREGROUND. changed ends as 1 only for the caller whose compareAndSet
                  // succeeded. If the state was already BACKGROUND or another value, changed is 0
                  // and the state is left as it is.
                  if (state.compareAndSet(foreground, background)) {
                     changed = 1;
                     break;
                  }
                  if (state.get() != foreground) {
                     changed = 0;
                     break;
                  }
               }
               boolean autoBackgroundDetection = tracker.autoBackgroundDetection;
               // The state moves to BACKGROUND even when automatic detection is off. The flag only
               // decides whether BackgroundCallback is dispatched.
               if (!autoBackgroundDetection) {
                  Logger.log(Strings.plus(autoBackgroundDetection, "getAutoBackgroundDetection() : "));
               } else if (changed != 0) {
                  BackgroundCallback callback = BackgroundCallback.INSTANCE;
                  tracker.dispatcher.dispatch(callback);
               }
               return;
            }
         default:
            {
               ServiceHost host = (ServiceHost)this.target;
               try {
                  Connection connection = host.connection;
                  // With no connection, nothing is submitted. A ConnectionException from submit is
                  // dropped, so run still returns normally.
                  if (connection != null) {
                     connection.submit(new TaskRunnable(2, host));
                  }
               } catch (ConnectionException e) {
                  // Ignored.
               }
               return;
            }
      }
   }
}
