/*
 * Maps records of the "doctor" collection, which holds both doctors and clerks, told apart by the
 * "type" field. Each record links to a project and a center by id, and the *_obj getters load and
 * cache those objects in the bean on first use. create assigns "d"-prefixed ids from the
 * "doctor.id" sequence, and the other static helpers wrap Bean queries for this collection.
 */
package org.jalrezo.ratjin.bean;

import com.mongodb.BasicDBObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.DBMapping;
import org.jalrezo.core.bean.UID;
import org.jalrezo.core.bean.X;

@DBMapping(collection = "doctor")
public class Doctor extends Bean {

	private static final long serialVersionUID = 1L;

	public String getId() {
		return getString("_id");
	}

	/**
	 * Compares the literal with the stored type, so a record whose type is neither "doctor" nor
	 * "clerk" answers false here and in isClerk.
	 */
	public boolean isDoctor() {
		return X.isSame("doctor", this.get("type"));
	}

	public boolean isClerk() {
		return X.isSame("clerk", this.get("type"));
	}

	public String getProjectid() {
		return getString("projectid");
	}

	public String getMobile() {
		return getString("mobile");
	}

	public String getName() {
		return getString("name");
	}

	public String getEmail() {
		return getString("email");
	}

	/**
	 * The loaded project is stored under "project_obj", so only the first call queries; a null
	 * result is not kept and is looked up again next time.
	 */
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

	/**
	 * Retries until the drawn id is unused; on any exception it logs and returns null instead of
	 * throwing, and v is left holding the "_id" it was given.
	 */
	public static String create(Bean.V v) {
		String id = "d" + UID.next("doctor.id");

		try {
			while (exists(id)) {
				id = "d" + UID.next("doctor.id");
			}
			Bean.insertCollection(v.set("_id", id), Doctor.class);
			return id;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public static boolean exists(String id) throws Exception {
		return Bean.exists(new BasicDBObject("_id", id), Doctor.class);
	}

	public static Beans<Doctor> load(BasicDBObject q, BasicDBObject order, int s, int n) {
		return Bean.load(q, order, s, n, Doctor.class);
	}

	public static Doctor load(BasicDBObject q) {
		return Bean.load(q, Doctor.class);
	}

	public static int update(String id, Bean.V v) {
		return Bean.updateCollection(id, v, Doctor.class);
	}

	public static Doctor load(String id) {
		return Bean.load(id, Doctor.class);
	}

	/**
	 * Unlike exists(String), this overload catches exceptions, logs them and returns false, so a
	 * failed query looks the same as no match.
	 */
	public static boolean exists(BasicDBObject q) {
		try {
			return Bean.exists(q, Doctor.class);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	public static Doctor load(BasicDBObject q, BasicDBObject order) {
		return Bean.load(q, order, Doctor.class);
	}

}
