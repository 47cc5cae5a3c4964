package androidx.activity;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultRegistry;

import androidx.activity.result.contract.ActivityResultContract;

public final class i_2 implements Runnable {
  public final ActivityResultRegistry z;
  public final int x;
  public final ActivityResultContract.SynchronousResult y;

  public i_2(ActivityResultRegistry registry, int x, ActivityResultContract.SynchronousResult payload) {
    this.z = registry;
    this.x = x;
    this.y = payload;
  }

  @Override
  public final void run() {
    Object value = this.y.getValue();
    ActivityResultRegistry registry = this.z;
    // A request code with no key mapped to it is dropped without any effect.
    registry.dispatchResult(x, value);

  }
}
