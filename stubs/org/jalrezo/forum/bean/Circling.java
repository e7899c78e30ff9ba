// Stands in for the forum module of the framework: a circling, a group of users.
package org.jalrezo.forum.bean;

import com.mongodb.BasicDBObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.DBMapping;

@DBMapping(collection = "circling")
public class Circling extends Bean {

	private static final long serialVersionUID = 1L;

	public static Circling load(long id) {
		return Bean.load(id, Circling.class);
	}

	/**
	 * Rewrites the count of followers of the circling.
	 */
	public static void repair(long id) {
		Bean.updateCollection(id, V.create("followers", Bean.count(new BasicDBObject("circling", id), Follower.class)),
				Circling.class);
	}

}
