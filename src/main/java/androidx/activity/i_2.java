package androidx.activity;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultRegistry;

import contract.ResultContract;

public final class i_2 implements Runnable {
  public final ComponentActivity$a z;
  public final int x;
  public final ResultContract.ActivityResultPayload y;

  public i_2(ComponentActivity$a registry, int x, ResultContract.ActivityResultPayload payload) {
    this.z = registry;
    this.x = x;
    this.y = payload;
  }

  @Override
  public final void run() {
    Object value = this.y.value;
    ActivityResultRegistry registry = this.z;
    // A request code with no key mapped to it is dropped without any effect.
    String key = (String)registry.a.get(x);
    if (key != null) {
      ActivityResultRegistry.CallbackAndContract entry = (ActivityResultRegistry.CallbackAndContract)registry.e.get(key);
      if (entry != null) {
        ActivityResultCallback callback = entry.a;
        if (callback != null) {
          // remove succeeds only while the key is present, so the callback fires at most once
          // until the key is added to d again.
          if (registry.d.remove(key)) {
            callback.onActivityResult(value);
          }

          return;
        }
      }

      // With no live callback the value is parked in f under the key, replacing any earlier one.
      registry.g.remove(key);
      registry.f.put(key, value);
    }

  }
}
