// Stands in for the framework: the operation log, a bean of its own collection.
package org.jalrezo.framework.bean;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.DBMapping;

@DBMapping(collection = "oplog")
public class OpLog extends Bean {

	private static final long serialVersionUID = 1L;

	public static void warn(String op, String message, String detail) {
		log.warn(op + ": " + message);
		Bean.insertCollection(V.create("level", "warn").set("op", op).set("message", message).set("detail", detail),
				OpLog.class);
	}

}
