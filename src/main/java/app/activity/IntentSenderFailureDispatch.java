/*
 * Reports a failed intent-sender launch to the activity result registry as a cancelled result for
 * the stored request code, with the exception attached.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class IntentSenderFailureDispatch implements Runnable {
  public final androidx.activity.result.ActivityResultRegistry registry;
  public final int requestCode;
  public final IntentSender.SendIntentException exception;

  public IntentSenderFailureDispatch(androidx.activity.result.ActivityResultRegistry registry, int requestCode, IntentSender.SendIntentException sendIntentException) {
    this.registry = registry;
    this.requestCode = requestCode;
    this.exception = sendIntentException;
  }

  @Override
  public final void run() {
    // This action and extra key are the ones the intent-sender request contract reads, so its
    // result callback can get the exception back.
    Intent intent = (new Intent()).setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", this.exception);
    this.registry.dispatchResult(this.requestCode, Activity.RESULT_CANCELED, intent);
  }
}
