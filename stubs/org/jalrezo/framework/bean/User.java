// Stands in for the framework: a user, named by his sign-in name (a mobile for doctors and clerks).
package org.jalrezo.framework.bean;

import com.mongodb.BasicDBObject;

import java.util.List;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.DBMapping;
import org.jalrezo.core.bean.UID;
import org.jalrezo.core.bean.X;

@DBMapping(collection = "user")
public class User extends Bean {

	private static final long serialVersionUID = 1L;

	public long getId() {
		return getLong("_id");
	}

	public String getName() {
		return getString("name");
	}

	public String getNickname() {
		return getString("nickname");
	}

	public boolean hasAccess(String name) {
		Object a = get("access");
		return a instanceof List && ((List<?>) a).contains(name);
	}

	public boolean validate(String password) {
		return !X.isEmpty(password) && X.isSame(password, get("password"));
	}

	public void update(V v) {
		Bean.updateCollection(getId(), v, User.class);
	}

	public static User load(String name) {
		return Bean.load(new BasicDBObject("name", name), User.class);
	}

	public static User loadById(long id) {
		return Bean.load(id, User.class);
	}

	public static List<User> loadByAccess(String access) {
		return Bean.load(new BasicDBObject("access", access), new BasicDBObject("name", 1), 0, 1000, User.class).getList();
	}

	public static long create(V v) {
		long id = UID.next("user.id");
		Bean.insertCollection(v.set("_id", id), User.class);
		return id;
	}

	public static class Lock {

		/**
		 * Clears the sign-in locks of the user; the sign-in stand-in keeps none.
		 */
		public static void cleanup(long uid) {
		}

	}

}
