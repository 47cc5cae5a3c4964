package androidx.activity;

import android.content.Context;
import android.util.Log;

import components.ComponentImpl;
import components.ComponentSupplier;

import constants.DashboardStrings;

import events.SessionEvent;

import com.google.firebase.components.ComponentFactory;

import insets.InsetState;

import org.conscrypt.OpenSSLProvider;

import output.InsetTarget;
import output.OutputWriter;

import com.google.firebase.components.ComponentContainer;
import registry.SessionListener;

public final class z_2 implements ComponentFactory, SessionListener {
  /**
   * Linear search over the 22 values for the one whose ordinal equals i. It returns 9 when none
   * matches.
   */
  public static int a(int i) {
    for (int value : DashboardStrings.values(22)) {
      if (DashboardStrings.ordinal(value) == i) {
        return value;
      }
    }
    return 9;
  }

  /**
   * 1, 2 and 3 give false, and 4 and 5 give true. Any other value throws NullPointerException
   * because of throw null.
   */
  public static boolean c(int i) {
    if (i != 1 && i != 2 && i != 3) {
      if (i != 4) {
        if (i != 5) {
          throw null;
        }
        return true;
      }
      return true;
    }
    return false;
  }

  public static String d(StringBuilder builder, String first, String second) {
    builder.append(first);
    builder.append(second);
    return builder.toString();
  }

  public static String e(StringBuilder builder, boolean value, String suffix) {
    builder.append(value);
    builder.append(suffix);
    return builder.toString();
  }

  public static void g(int i, InsetState insetState, InsetTarget insetTarget, OutputWriter outputWriter, int next) {
    // i is written through insetState before next, which fixes their order in the output.
    insetState.apply(insetTarget, outputWriter, i);
    outputWriter.putInt(next);
  }

  public static void h(String prefix, int value, String tag) {
    // Logs prefix followed by value at debug level under tag.
    Log.d(tag, new StringBuilder(prefix).append(value).toString());
  }

  public static void i(StringBuilder builder, String first, String second, OpenSSLProvider provider, String key) {
    builder.append(first);
    builder.append(second);
    // The stored value includes anything already in the builder, not just first and second.
    provider.put(key, builder.toString());
  }

  @Override
  public Object create(ComponentContainer container) {
    // Each call builds a new ComponentImpl from the container's Context and a provider of
    // ComponentSupplier.
    return new ComponentImpl(container.get(Context.class), container.getProvider(ComponentSupplier.class));
  }

    @Override
    public void onSessionEvent(SessionEvent it) {
      // Nothing to do.
    }
}
