/*
 * Static helpers: a three-element copy of the int enum values, one step of a hash fold, appending
 * an int and a char, and writing a sheet's value followed by two flags.
 */
package app.activity;

import constants.IntEnums;

import functions.SheetHost;

import output.OutputWriter;

public final class OutputHelpers {
   public static int[] values() {
      int[] values = IntEnums.values(3);
      int[] copy = new int[3];
      System.arraycopy(values, 0, copy, 0, 3);
      return copy;
   }

   public static int hashStep(long value, int hash, int multiplier) {
      // For value 5, hash 1 and multiplier 31: Long.hashCode(5) is 5, so the result is (5 + 1) *
      // 31 = 186.
      return (Long.hashCode(value) + hash) * multiplier;
   }

   public static String appendIntAndChar(StringBuilder builder, int value, char suffix) {
      builder.append(value);
      builder.append(suffix);
      return builder.toString();
   }

   public static void writeSheet(int value, SheetHost sheetHost, OutputWriter outputWriter, boolean first, boolean second) {
      sheetHost.invoke(outputWriter, value);
      outputWriter.putBoolean(first);
      outputWriter.putBoolean(second);
   }
}
