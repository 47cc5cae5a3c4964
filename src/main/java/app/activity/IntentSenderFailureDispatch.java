package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class IntentSenderFailureDispatch implements Runnable {
  public final androidx.activity.result.ActivityResultRegistry registry;
  public final int requestCode;
  public final IntentSender.SendIntentException y;

  public IntentSenderFailureDispatch(androidx.activity.result.ActivityResultRegistry registry, int requestCode, IntentSender.SendIntentException sendIntentException) {
    this.registry = registry;
    this.requestCode = requestCode;
    this.y = sendIntentException;
  }

  @Override
  public final void run() {
    IntentSender.SendIntentException intentException = this.y;
    // The exception travels in the IntentSender request contract's extra, so the receiver can tell
    // a failed send from a plain cancel.
    Intent intent = (new Intent()).setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", intentException);
    this.registry.dispatchResult(this.requestCode, Activity.RESULT_CANCELED, intent);
  }
}
