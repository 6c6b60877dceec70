/*
 * Formats byte counts for display and joins items with a separator.
 */
package com.elbedor.android.lib.common.helpers;

import java.util.Collection;
import java.util.Locale;

public final class StringHelper {

	private StringHelper() {
	}

	/** Example: 1536 gives "1.5 KB". */
	public static String formatFileSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";

		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = -1;
		// Divides by 1024 until the value is under 1024 or the unit is TB. For example, 5,000,000
		// gives 4882.8 KB, then 4.77, printed as "4.8 MB". Past TB the value stays large, as in
		// "2048.0 TB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	public static String implode(Collection<?> items, String glue) {
		StringBuilder builder = new StringBuilder();
		for (Object item : items) {
			if (builder.length() > 0)
				builder.append(glue);
			builder.append(item);
		}
		return builder.toString();
	}
}
