package app.activity;

import constants.IntEnums;

import functions.SheetHost;

import output.OutputWriter;

public final class OutputHelpers {
   public static int[] values() {
      // Returns a new array with the first three entries, so callers can change it without
      // touching the source array.
      int[] values = IntEnums.values(3);
      int[] copy = new int[3];
      System.arraycopy(values, 0, copy, 0, 3);
      return copy;
   }

   public static int hashStep(long j, int i, int multiplier) {
      // Int overflow wraps silently. Example: j = 1, i = 2, multiplier = 31 gives (1 + 2) * 31 =
      // 93.
      return (Long.hashCode(j) + i) * multiplier;
   }

   public static String appendIntAndChar(StringBuilder sb, int value, char suffix) {
      sb.append(value);
      sb.append(suffix);
      // Returns the builder's whole content, not just the part appended here.
      return sb.toString();
   }

   public static void writeSheet(int value, SheetHost sheetHost, OutputWriter outputWriter, boolean first, boolean second) {
      sheetHost.invoke(outputWriter, value);
      outputWriter.putBoolean(first);
      outputWriter.putBoolean(second);
   }
}
