package androidx.activity;

import constants.DashboardStrings;

import functions.SheetHost;

import output.OutputWriter;

public final class b_2 {
   public static int[] _values() {
      // Returns a new array with the first three entries, so callers can change it without
      // touching the source array.
      int[] values = DashboardStrings.values(3);
      int[] copy = new int[3];
      System.arraycopy(values, 0, copy, 0, 3);
      return copy;
   }

   public static int a(long j, int i, int multiplier) {
      // Int overflow wraps silently. Example: j = 1, i = 2, multiplier = 31 gives (1 + 2) * 31 =
      // 93.
      return (Long.hashCode(j) + i) * multiplier;
   }

   public static String b(StringBuilder sb, int i, char c) {
      sb.append(i);
      sb.append(c);
      // Returns the builder's whole content, not just the part appended here.
      return sb.toString();
   }

   public static void c(int i, SheetHost sheetHost, OutputWriter outputWriter, boolean first, boolean second) {
      sheetHost.invoke(outputWriter, i);
      outputWriter.putBoolean(first);
      outputWriter.putBoolean(second);
   }
}
