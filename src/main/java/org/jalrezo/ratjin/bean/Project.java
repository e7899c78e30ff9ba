/*
 * Maps records of the "project" collection, each with a quota "total", a count "in" of claimed
 * records, a type, a status from the STATUS constants and an owner user id. create stores the
 * owner and derives the numeric "no" from the generated "p"-prefixed id. recount refreshes the
 * stored tallies from the Center, Doctor and Random collections, and when the claimed count
 * reaches total it moves an ongoing project to the freeze status. Getters for the owner and the
 * circling load those objects once and cache them in the bean.
 */
package org.jalrezo.ratjin.bean;

import com.mongodb.BasicDBObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.DBMapping;
import org.jalrezo.core.bean.UID;
import org.jalrezo.core.bean.X;
import org.jalrezo.forum.bean.Circling;
import org.jalrezo.framework.bean.User;

@DBMapping(collection = "project")
public class Project extends Bean {

	private static final long serialVersionUID = 1L;

	/**
	 * recount only ever moves a project from ONGOING to FREEZE; the other transitions are set
	 * elsewhere through update.
	 */
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_ONGOING = 1;
	public static final int STATUS_FREEZE = 2;
	public static final int STATUS_DONE = 3;

	public String getId() {
		return getString("_id");
	}

	public String getName() {
		return getString("name");
	}

	/**
	 * Queries only when the stored circling id is above zero; a zero or missing id gives null
	 * without any lookup, and a loaded object is cached under "circling_obj".
	 */
	public Circling getCircling_obj() {

		Circling c = (Circling) this.get("circling_obj");
		if (c == null && getLong("circling") > 0) {
			c = Circling.load(getLong("circling"));
			set("circling_obj", c);
		}

		return c;
	}

	public int getTotal() {
		return getInt("total");
	}

	public int getIn() {
		return this.getInt("in");
	}

	/**
	 * Uses the stored "in" value, which changes only when recount runs; it goes negative if in
	 * exceeds total.
	 */
	public int getRemaining() {
		return this.getTotal() - this.getIn();
	}

	public int getType() {
		return getInt("type");
	}

	public int getStatus() {
		return this.getInt("status");
	}

	public int getNo() {
		return this.getInt("no");
	}

	public long getOwner() {
		return this.getLong("owner");
	}

	public User getOwner_obj() {
		User u = (User) this.get("owner_obj");
		if (u == null) {
			u = User.loadById(getOwner());
			set("owner_obj", u);
		}
		return u;
	}

	/**
	 * Any exception from id generation or insert is logged and yields null, so callers must check
	 * the returned id.
	 */
	public static String create(long uid, Bean.V v) {

		try {
			String id = "p" + UID.next("project.id");
			while (exists(id)) {
				id = "p" + UID.next("project.id");
			}
			// The number is the sequence value after the id's prefix.
			v.set("no", X.toInt(id.substring(1), 0));
			Bean.insertCollection(v.set("_id", id).set("owner", uid), Project.class);
			return id;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public static boolean exists(String id) throws Exception {
		return Bean.exists(new BasicDBObject("_id", id), Project.class);
	}

	/**
	 * Whether the project exists and the user owns it.
	 */
	public static boolean isOwner(String id, long uid) {
		// A missing project and a project with another owner both give false.
		Project p = load(id);
		return p != null && p.getOwner() == uid;
	}

	public static int update(String id, Bean.V v) {
		return Bean.updateCollection(id, v, Project.class);
	}

	/**
	 * Results are always ordered by _id ascending.
	 */
	public static Beans<Project> load(BasicDBObject q, int s, int n) {
		return Bean.load(q, new BasicDBObject("_id", 1), s, n, Project.class);
	}

	public static Project load(String id) {
		return Bean.load(new BasicDBObject("_id", id), Project.class);

	}

	public static void delete(String id) {
		Bean.delete(new BasicDBObject("_id", id), Project.class);
	}

	public static Beans<Project> load(BasicDBObject q, BasicDBObject order, int s, int n) {
		return Bean.load(q, order, s, n, Project.class);
	}

	/**
	 * The center count uses q itself, while every later count appends to a copy, so the projectid
	 * filter stays unchanged for each query.
	 */
	public void recount() {
		BasicDBObject q = new BasicDBObject("projectid", this.getId());
		V v = V.create();

		v.set("center", Bean.count(q, Center.class));
		v.set("doctor", Bean.count(new BasicDBObject(q).append("type", "doctor"), Doctor.class));
		v.set("clerk", Bean.count(new BasicDBObject(q).append("type", "clerk"), Doctor.class));

		long in = Bean.count(new BasicDBObject(q).append("used", 1), Random.class);
		v.set("in", in);
		// Example: total 100, 100 records claimed and status ONGOING sets FREEZE; with any other
		// status, or with fewer claimed, the status field is left out of the update.
		if (in >= this.getTotal() && this.getStatus() == Project.STATUS_ONGOING) {
			v.set("status", Project.STATUS_FREEZE);
		}
		v.set("out", Bean.count(new BasicDBObject(q).append("status", Random.STATUS_OUT), Random.class));
		v.set("ongoing", Bean.count(new BasicDBObject(q).append("status", Random.STATUS_ONGOING), Random.class));
		v.set("done", Bean.count(new BasicDBObject(q).append("status", Random.STATUS_DONE), Random.class));

		update(this.getId(), v);
	}

}
