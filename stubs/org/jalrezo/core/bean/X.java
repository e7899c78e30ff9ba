// Stands in for the framework: value helpers.
package org.jalrezo.core.bean;

import java.util.Collection;

public class X {

	public static boolean isEmpty(Object o) {
		return o == null || o.toString().trim().isEmpty() || (o instanceof Collection && ((Collection<?>) o).isEmpty());
	}

	public static boolean isSame(Object o1, Object o2) {
		if (o1 == null || o2 == null)
			return o1 == o2;
		if (o1 instanceof Number && o2 instanceof Number)
			return ((Number) o1).doubleValue() == ((Number) o2).doubleValue();
		return o1.equals(o2) || o1.toString().equals(o2.toString());
	}

	public static int toInt(Object o, int d) {
		return (int) toLong(o, d);
	}

	public static long toLong(Object o, long d) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		try {
			return Long.parseLong(o.toString().trim());
		} catch (Exception e) {
			return d;
		}
	}

}
