/*
 * Maps records of the "center" collection, each tied to a project through its projectid. The
 * static helpers pass this class to the generic Bean persistence calls. create draws "c"-prefixed
 * ids from the "center.id" sequence until it finds an unused one. recount rebuilds the center's
 * stored tallies by counting Doctor and Random records that carry this center's id.
 */
package org.jalrezo.ratjin.bean;

import com.mongodb.BasicDBObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.DBMapping;
import org.jalrezo.core.bean.UID;

@DBMapping(collection = "center")
public class Center extends Bean {

	private static final long serialVersionUID = 1L;

	public String getId() {
		return getString("_id");
	}

	public String getProjectid() {
		return getString("projectid");
	}
	
	/**
	 * Loads the project on first use and caches it under "project_obj" in this bean, so later
	 * calls skip the query; a null result is not kept, so the next call queries again.
	 */
	public Project getProject_obj() {
		Project p = (Project) get("project_obj");
		if (p == null) {
			p = Project.load(this.getProjectid());
			set("project_obj", p);
		}
		return p;
	}


	public static Beans<Center> load(BasicDBObject q, BasicDBObject order, int s, int n) {
		return Bean.load(q, order, s, n, Center.class);
	}

	public static String create(Bean.V v) {
		String id = "c" + UID.next("center.id");

		// The loop retries until exists reports the id is free; any exception from the check or
		// the insert is logged and turns into a null return, so callers must test for null.
		try {
			while (exists(id)) {
				id = "c" + UID.next("center.id");
			}
			Bean.insertCollection(v.set("_id", id), Center.class);
			return id;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public static boolean exists(String id) throws Exception {
		return Bean.exists(new BasicDBObject("_id", id), Center.class);
	}

	public static Center load(String id) {
		return Bean.load(id, Center.class);
	}

	public static int update(String id, Bean.V v) {
		return Bean.updateCollection(id, v, Center.class);
	}

	/**
	 * Each count filters on a fresh copy of q, so appending a type or status never alters the
	 * shared centerid filter; all six tallies are then written in one update.
	 */
	public void recount() {
		BasicDBObject q = new BasicDBObject("centerid", this.getId());
		V v = V.create();
		v.set("doctor", Bean.count(new BasicDBObject(q).append("type", "doctor"), Doctor.class));
		v.set("clerk", Bean.count(new BasicDBObject(q).append("type", "clerk"), Doctor.class));
		// "in" counts claimed records (used = 1), while the next three count by the Random status
		// constants.
		v.set("in", Bean.count(new BasicDBObject(q).append("used", 1), Random.class));
		v.set("out", Bean.count(new BasicDBObject(q).append("status", Random.STATUS_OUT), Random.class));
		v.set("ongoing", Bean.count(new BasicDBObject(q).append("status", Random.STATUS_ONGOING), Random.class));
		v.set("done", Bean.count(new BasicDBObject(q).append("status", Random.STATUS_DONE), Random.class));

		update(this.getId(), v);

	}
}
