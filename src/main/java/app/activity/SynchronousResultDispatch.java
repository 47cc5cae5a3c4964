/*
 * Runnable that hands a contract's synchronous result to the registry under the given request code
 * when it runs.
 */
package app.activity;

import androidx.activity.result.ActivityResultRegistry;

import androidx.activity.result.contract.ActivityResultContract;

public final class SynchronousResultDispatch implements Runnable {
  public final ActivityResultRegistry registry;
  public final int requestCode;
  public final ActivityResultContract.SynchronousResult result;

  public SynchronousResultDispatch(ActivityResultRegistry registry, int requestCode, ActivityResultContract.SynchronousResult result) {
    this.registry = registry;
    this.requestCode = requestCode;
    this.result = result;
  }

  @Override
  public final void run() {
    // The value is read when the task runs, not when it is constructed.
    Object value = this.result.getValue();
    // A request code with no key mapped to it is dropped without any effect.
    registry.dispatchResult(requestCode, value);

  }
}
