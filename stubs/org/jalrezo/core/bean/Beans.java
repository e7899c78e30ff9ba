// Stands in for the framework: one page of beans and the count of all that match.
package org.jalrezo.core.bean;

import java.util.List;

public class Beans<T extends Bean> {

	List<T> list;
	long total;

	public List<T> getList() {
		return list;
	}

	public long getTotal() {
		return total;
	}

}
