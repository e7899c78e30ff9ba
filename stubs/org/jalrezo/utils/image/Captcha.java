// Stands in for the framework's captcha: a code per session, answered as text in place of a picture.
package org.jalrezo.utils.image;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrezo.core.bean.UID;

public class Captcha {

	public enum Result {
		ok, badcode, expired
	}

	static final long EXPIRY = 5 * 60 * 1000;

	static Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();

	/**
	 * Makes a new code for the session.
	 */
	public static String create(String sid) {
		String code = UID.digital(4);
		codes.put(sid, new String[] { code, Long.toString(System.currentTimeMillis() + EXPIRY) });
		return code;
	}

	/**
	 * A code serves once.
	 */
	public static Result verify(String sid, String code) {
		String[] c = codes.get(sid);
		if (c == null || !c[0].equals(code))
			return Result.badcode;
		codes.remove(sid);
		return System.currentTimeMillis() > Long.parseLong(c[1]) ? Result.expired : Result.ok;
	}

}
