// Stands in for the framework: counters kept in the database, and random digits.
package org.jalrezo.core.bean;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.security.SecureRandom;

public class UID {

	// counters start at 10000, so the first value of each is 10001
	static final long START = 10000;

	static SecureRandom random = new SecureRandom();

	public static long next(String name) {
		DBObject o = Bean.db().getCollection("uid").findAndModify(new BasicDBObject("_id", name), null, null, false,
				new BasicDBObject("$inc", new BasicDBObject("v", 1L)), true, true);
		return START + X.toLong(o.get("v"), 0);
	}

	public static String digital(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

}
