/*
 * Supplies a Firebase component factory that builds a ComponentImpl from the container's Context
 * and a provider of ComponentSupplier, and also listens for session events without reacting to
 * them. Around that it holds stateless static helpers: a reverse lookup from ordinal to value over
 * IntEnums, a check on small int codes, and StringBuilder helpers that append to a caller's
 * builder and then log, return or store the result. The helpers share no state, so they can be
 * called in any order.
 */
package app.activity;

import android.content.Context;
import android.util.Log;

import components.ComponentImpl;
import components.ComponentSupplier;

import constants.IntEnums;

import events.SessionEvent;

import com.google.firebase.components.ComponentFactory;

import insets.InsetState;

import org.conscrypt.OpenSSLProvider;

import output.InsetTarget;
import output.OutputWriter;

import com.google.firebase.components.ComponentContainer;
import registry.SessionListener;

public final class ComponentImplFactory implements ComponentFactory, SessionListener {
  /**
   * Linear search over the 22 values for the one whose ordinal equals wantedOrdinal. It returns 9 when none
   * matches.
   */
  public static int valueOfOrdinal(int wantedOrdinal) {
    for (int value : IntEnums.values(22)) {
      if (IntEnums.ordinal(value) == wantedOrdinal) {
        return value;
      }
    }
    return 9;
  }

  /**
   * Returns false for 1, 2 or 3 and true for 4 or 5. Any other value reaches throw null, which
   * throws NullPointerException.
   */
  public static boolean isFourOrFive(int value) {
    if (value != 1 && value != 2 && value != 3) {
      if (value != 4) {
        if (value != 5) {
          throw null;
        }
        return true;
      }
      return true;
    }
    return false;
  }

  /**
   * The caller's builder keeps both appended strings, so reusing it carries earlier content into
   * later results.
   */
  public static String appendStrings(StringBuilder builder, String first, String second) {
    builder.append(first);
    builder.append(second);
    return builder.toString();
  }

  public static String appendBoolean(StringBuilder builder, boolean value, String suffix) {
    builder.append(value);
    builder.append(suffix);
    return builder.toString();
  }

  public static void writeInsets(int value, InsetState insetState, InsetTarget insetTarget, OutputWriter outputWriter, int next) {
    // value is written through insetState before next, which fixes their order in the output.
    insetState.apply(insetTarget, outputWriter, value);
    outputWriter.putInt(next);
  }

  public static void logDebug(String prefix, int value, String tag) {
    Log.d(tag, new StringBuilder(prefix).append(value).toString());
  }

  /**
   * The builder's whole content is stored under key, including anything it held before this call.
   */
  public static void putAppended(StringBuilder builder, String first, String second, OpenSSLProvider provider, String key) {
    builder.append(first);
    builder.append(second);
    provider.put(key, builder.toString());
  }

  @Override
  public Object create(ComponentContainer container) {
    return new ComponentImpl(container.get(Context.class), container.getProvider(ComponentSupplier.class));
  }

    @Override
    public void onSessionEvent(SessionEvent it) {
      // Nothing to do.
    }
}
