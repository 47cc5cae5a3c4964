package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;

public final class j_2 implements Runnable {
  public final androidx.activity.result.ActivityResultRegistry z;
  public final int x;
  public final IntentSender.SendIntentException y;

  public j_2(androidx.activity.result.ActivityResultRegistry registry, int i, IntentSender.SendIntentException sendIntentException) {
    this.z = registry;
    this.x = i;
    this.y = sendIntentException;
  }

  @Override
  public final void run() {
    IntentSender.SendIntentException intentException = this.y;
    // The exception travels in the IntentSender request contract's extra, so the receiver can tell
    // a failed send from a plain cancel.
    Intent intent = (new Intent()).setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", intentException);
    // Result code 0 is Activity.RESULT_CANCELED.
    this.z.dispatchResult(this.x, 0, intent);
  }
}
