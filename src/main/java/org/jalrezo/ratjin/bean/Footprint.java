/*
 * Stores audit entries in the "footprint" collection, each naming a project, a center, the acting
 * user id and an operation label. create turns the difference between an old bean and a set of new
 * values into a text summary and inserts it under an "f"-prefixed id from the "footprint.id"
 * sequence. The getters resolve the center and user ids into objects, loading each once and
 * caching it in the bean.
 */
package org.jalrezo.ratjin.bean;

import com.mongodb.BasicDBObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.DBMapping;
import org.jalrezo.core.bean.UID;
import org.jalrezo.core.bean.X;
import org.jalrezo.framework.bean.User;

@DBMapping(collection = "footprint")
public class Footprint extends Bean {

	private static final long serialVersionUID = 1L;

	public String getId() {
		return getString("_id");
	}

	public String getProjectid() {
		return getString("projectid");
	}

	public String getCenterid() {
		return getString("centerid");
	}

	public Center getCenter_obj() {
		Center c = (Center) this.get("center_obj");
		if (c == null) {
			c = Center.load(this.getCenterid());
			set("center_obj", c);
		}
		return c;
	}

	public long getUid() {
		return this.getLong("uid");
	}

	public User getUser_obj() {
		User u = (User) this.get("user_obj");
		if (u == null) {
			u = User.loadById(getUid());
			set("user_obj", u);
		}
		return u;
	}

	public String getWhat() {
		return getString("what");
	}

	/**
	 * Walks every name in v except "updated" and "created", compares it with p's value, and
	 * appends changed fields as name:old=>new;<br>; for example an old status 0 and new status 1
	 * gives "status:0=>1;<br>". Errors are logged and swallowed, and nothing is returned.
	 */
	public static void create(String projectid, String centerid, long uid, String operation, Bean p, V v) {
		StringBuilder what = new StringBuilder();
		for (String name : v.names()) {
			if (X.isSame("updated", name) || X.isSame("created", name))
				continue;
			// With no prior bean, every old value is taken as "", so each field is compared
			// against an empty string.
			Object o1 = (p == null) ? "" : p.get(name);
			Object o2 = v.value(name);
			if (!X.isSame(o1, o2)) {
				what.append(name).append(":").append(o1 == null ? "" : o1).append("=>").append(o2 == null ? "" : o2)
						.append(";<br>");
			}

		}

		try {
			String id = "f" + UID.next("footprint.id");
			while (exists(id)) {
				id = "f" + UID.next("footprint.id");
			}
			// The entry is inserted even when no field differed and what is empty.
			Bean.insertCollection(V.create("_id", id).set("projectid", projectid).set("centerid", centerid)
					.set("uid", uid).set("operation", operation).set("what", what.toString()), Footprint.class);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static boolean exists(String id) throws Exception {
		return Bean.exists(new BasicDBObject("_id", id), Footprint.class);
	}

	public static Beans<Footprint> load(BasicDBObject q, BasicDBObject order, int s, int n) {
		return Bean.load(q, order, s, n, Footprint.class);
	}

}
