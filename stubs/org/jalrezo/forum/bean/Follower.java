// Stands in for the forum module of the framework: a user's place in a circling.
package org.jalrezo.forum.bean;

import com.mongodb.BasicDBObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.DBMapping;
import org.jalrezo.core.bean.UID;

@DBMapping(collection = "follower")
public class Follower extends Bean {

	private static final long serialVersionUID = 1L;

	public Circling getCircling_obj() {
		return Circling.load(getLong("circling"));
	}

	/**
	 * Adds the user to the circling, or updates his place there.
	 */
	public static void create(long uid, long circling, V v) {
		BasicDBObject q = new BasicDBObject("uid", uid).append("circling", circling);
		if (Bean.updateCollection(q, v, Follower.class) == 0) {
			Bean.insertCollection(v.set("_id", UID.next("follower.id")).set("uid", uid).set("circling", circling),
					Follower.class);
		}
	}

	public static Beans<Follower> load(BasicDBObject q, BasicDBObject order, int s, int n) {
		return Bean.load(q, order, s, n, Follower.class);
	}

}
