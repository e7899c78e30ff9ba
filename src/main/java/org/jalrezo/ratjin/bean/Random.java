/*
 * Maps the "random" collection, where each record is one numbered allocation slot of a project
 * with a group "A" or "B", an "ssid", and for projects whose type is not 0 a "drugno".
 * create(Project) builds total records by shuffling the numbers 1 to total and splitting them
 * between the two groups. get hands out the lowest-numbered unused record of a project to a center
 * and doctor, marks it used, and records a Footprint of the change. Center.recount and
 * Project.recount count these records by used flag and status.
 */
package org.jalrezo.ratjin.bean;

import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.DBMapping;
import org.jalrezo.core.bean.UID;
import org.jalrezo.core.bean.X;

@DBMapping(collection = "random")
public class Random extends Bean {

	private static final long serialVersionUID = 1L;

	public static boolean exists(BasicDBObject q) throws Exception {
		return Bean.exists(q, Random.class);
	}

	public long getId() {
		return getLong("_id");
	}

	public String getSsid() {
		return getString("ssid");
	}

	public String getNo() {
		return getString("no");
	}

	public String getProjectid() {
		return getString("projectid");
	}

	public String getDoctorid() {
		return getString("doctorid");
	}

	public Project getProject_obj() {
		Project p = (Project) this.get("project_obj");
		if (p == null) {
			p = Project.load(getProjectid());
			set("project_obj", p);
		}
		return p;
	}

	public String getCenterid() {
		return getString("centerid");
	}

	public Center getCenter_obj() {
		Center c = (Center) this.get("center_obj");
		if (c == null) {
			c = Center.load(getCenterid());
			set("center_obj", c);
		}
		return c;
	}

	public Doctor getDoctor_obj() {
		Doctor d = (Doctor) this.get("doctor_obj");
		if (d == null) {
			d = Doctor.load(this.getDoctorid());
			set("doctor_obj", d);
		}
		return d;
	}

	public String getGroup() {
		return getString("group");
	}

	/************ 未导入 - 0, 导入 - 1， 退出 - 2， 完成- 3 */
	public static final int STATUS_INITED = 0;
	public static final int STATUS_ONGOING = 1;
	public static final int STATUS_OUT = 2;
	public static final int STATUS_DONE = 3;

	public int getStatus() {
		return getInt("status");
	}

	public String getDrugno() {
		return getString("drugno");
	}

	/**
	 * Ids are plain numbers from the "random.id" sequence with no prefix; errors are logged and
	 * swallowed, so a failed insert goes unreported to the caller.
	 */
	public static void create(V v) {

		try {
			long id = UID.next("random.id");
			while (exists(id)) {
				id = UID.next("random.id");
			}

			Bean.insertCollection(v.set("_id", id), Random.class);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public static boolean exists(long id) throws Exception {
		return Bean.exists(new BasicDBObject("_id", id), Random.class);
	}

	public static void create(Project p) {
		int type = p.getType();
		// Only type 0 takes the single path; every other type value is sent to both.
		if (type == 0) {
			// 单盲
			single(p);
		} else {
			// 双盲
			both(p);
		}
	}

	/**
	 * A total of zero or less builds no records.
	 */
	private static void single(Project p) {
		int total = p.getTotal();

		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < total; i++) {
			list.add(i + 1);
		}
		java.util.Random r = new java.security.SecureRandom();
		List<Integer> a = new ArrayList<Integer>();
		List<Integer> b = new ArrayList<Integer>();

		// Each round moves one random number into a and, if any remain, one into b, so a gets the
		// extra one when total is odd; total 5 gives a three numbers and b two.
		while (list.size() > 0) {
			a.add(list.remove(r.nextInt(list.size())));
			if (list.size() > 0) {
				b.add(list.remove(r.nextInt(list.size())));
			}
		}

		// The width is the digit count of total plus one: total 100 gives "0100", format "%04d",
		// and number 7 becomes "0007".
		int len = ("0" + total).length();
		String format = "%0" + len + "d";
		for (int i : a) {
			String no = String.format(format, i);
			// The ssid joins "0", the numeric value of the project id after its prefix, "X" and the
			// padded number.
			String ssid = "0" + X.toLong(p.getId().substring(1), 0) + "X" + no;
			create(V.create("projectid", p.getId()).set("group", "A").set("no", no).set("used", 0).set("out", 0)
					.set("ssid", ssid));
		}

		for (int i : b) {
			String no = String.format(format, i);
			String ssid = "0" + X.toLong(p.getId().substring(1), 0) + "X" + no;
			create(V.create("projectid", p.getId()).set("group", "B").set("no", no).set("ssid", ssid).set("used", 0)
					.set("out", 0));
		}
	}

	private static void both(Project p) {
		int total = p.getTotal();

		List<Integer> list = new ArrayList<Integer>();
		List<Integer> drugnos = new ArrayList<Integer>();
		for (int i = 0; i < total; i++) {
			list.add(i + 1);
			drugnos.add(i + 1);
		}
		java.util.Random r = new java.security.SecureRandom();
		List<Integer> a = new ArrayList<Integer>();
		List<Integer> b = new ArrayList<Integer>();

		// Same split as single: a takes ceil(total/2) numbers and b the rest.
		while (list.size() > 0) {
			a.add(list.remove(r.nextInt(list.size())));
			if (list.size() > 0) {
				b.add(list.remove(r.nextInt(list.size())));
			}
		}

		int len = ("0" + total).length();
		String format = "%0" + len + "d";
		// Each record's drug number is drawn from a separate shuffle of 1 to total, so the drugno
		// is independent of the slot number.
		for (int i : a) {
			String no = String.format(format, i);
			String ssid = "0" + X.toLong(p.getId().substring(1), 0) + "X" + no;

			// drugnos holds exactly total values and groups A and B together use total records, so
			// the pool is never drawn empty.
			int j = drugnos.remove(r.nextInt(drugnos.size()));
			create(V.create("projectid", p.getId()).set("group", "A").set("no", no).set("ssid", ssid).set("used", 0)
					.set("drugno", String.format(format, j)).set("out", 0));
		}

		for (int i : b) {
			String no = String.format(format, i);
			String ssid = "0" + X.toLong(p.getId().substring(1), 0) + "X" + no;
			// Group B draws from the same pool that group A already shrank, so no drug number
			// repeats within the project.
			int j = drugnos.remove(r.nextInt(drugnos.size()));
			create(V.create("projectid", p.getId()).set("group", "B").set("no", no).set("ssid", ssid).set("used", 0)
					.set("drugno", String.format(format, j)).set("out", 0));
		}
	}

	public static Beans<Random> load(BasicDBObject q, BasicDBObject order, int s, int n) {
		return Bean.load(q, order, s, n, Random.class);
	}

	public static int update(BasicDBObject q, V v) {
		return Bean.updateCollection(q, v, Random.class);
	}

	// claims the first unused record of the project and assigns it to the center and doctor
	public static synchronized Random get(String projectid, String centerid, long uid, String doctorid, V v) {
		// Because "no" is zero-padded to one width, sorting it as text gives numeric order, so the
		// lowest free number is picked first.
		BasicDBObject q = new BasicDBObject("projectid", projectid).append("used", 0);
		Random r = Bean.load(q, new BasicDBObject("no", 1), Random.class);
		if (r == null)
			return null;

		// The filter still requires used = 0, so the claim fails and null is returned if the
		// record was taken in between; appending _id also changes q itself. The returned r is the
		// copy read before the update, so its own fields do not show the new values.
		if (update(q.append("_id", r.getId()), v.set("used", 1).set("centerid", centerid).set("doctorid", doctorid)) > 0) {
			// Passing r as the old bean makes the footprint list used, centerid, doctorid and any
			// caller fields whose values changed.
			Footprint.create(projectid, centerid, uid, "user/random", r, v);
			return r;
		}
		return null;
	}

	public static Random load(long id) {
		return Bean.load(id, Random.class);
	}

	public static int update(long id, V v) {
		return Bean.updateCollection(id, v, Random.class);
	}

}
