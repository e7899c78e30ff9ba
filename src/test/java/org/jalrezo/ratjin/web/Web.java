/*
 * Test helper that starts the host once per JVM on a free port and then acts as a browser session
 * against it. start also captures every root logger message into logged, which tests read to see
 * SMS and email sends. Each Web instance has its own cookie store, so login keeps that session for
 * the later get, post, json and captcha calls. The static helpers make projects and signed-in
 * members, and until polls for work the host finishes later.
 */
package org.jalrezo.ratjin.web;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.BaseConfiguration;
import org.jalrezo.core.bean.Bean.V;
import org.jalrezo.framework.bean.User;
import org.jalrezo.framework.web.Host;
import org.jalrezo.ratjin.bean.Center;
import org.jalrezo.ratjin.bean.Doctor;
import org.jalrezo.ratjin.bean.Project;

/**
 * A browser on the host, which starts once.
 */
public class Web {

	/**
	 * Null until start runs, then the host's base URL.
	 */
	static String base;
	/**
	 * Every message from the root logger, including messages logged on host threads. A
	 * copy-on-write list lets tests stream it while the handler adds to it.
	 */
	static List<String> logged = new CopyOnWriteArrayList<String>();
	/**
	 * Counter for unique member mobiles: "139" + 1000 gives "1391000".
	 */
	static int mobiles = 1000;

	/**
	 * Each instance keeps its own cookies, so a login session stays with that client.
	 */
	HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	static synchronized void start() throws Exception {
		if (base == null) {
			Logger.getLogger("").addHandler(new Handler() {
				public void publish(LogRecord r) {
					logged.add(r.getMessage());
				}

				public void flush() {
				}

				public void close() {
				}
			});
			BaseConfiguration conf = new BaseConfiguration();
			// Port 0 lets the system pick a free port, which is then read back from the host's
			// address.
			conf.setProperty("port", 0);
			// The tests sign in as admin/admin and expect the admin's circling to be named "Ward".
			conf.setProperty("admin.name", "admin");
			conf.setProperty("admin.password", "admin");
			conf.setProperty("admin.circling", "Ward");
			base = "http://127.0.0.1:" + Host.start(conf).getAddress().getPort();
		}
	}

	static Web manager() throws Exception {
		start();
		return new Web().login("admin", "admin");
	}

	/**
	 * Ignores the login response and returns this for chaining.
	 */
	Web login(String name, String password) throws Exception {
		post("/user/login", "name", name, "password", password);
		return this;
	}

	String get(String uri) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + uri)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	String post(String uri, String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		// kv alternates name and value; an odd count throws ArrayIndexOutOfBoundsException. A
		// trailing "&" is left on the body.
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8)).append('&');
		}
		return client.send(HttpRequest.newBuilder(URI.create(base + uri)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(sb.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	JSONObject json(String uri, String... kv) throws Exception {
		return JSONObject.fromObject(post(uri, kv));
	}

	/**
	 * Posts with a fresh captcha code.
	 */
	JSONObject captcha(String uri, String... kv) throws Exception {
		// Appends a "code" pair whose value is the /captcha body. It is fetched on the same client
		// so it matches this session.
		String[] a = java.util.Arrays.copyOf(kv, kv.length + 2);
		a[kv.length] = "code";
		a[kv.length + 1] = get("/captcha");
		return json(uri, a);
	}

	static void until(BooleanSupplier b) throws Exception {
		// Tries at most 100 times, 50 ms apart, for about 5 seconds. It returns without failing,
		// so callers assert afterwards.
		for (int i = 0; i < 100 && !b.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	static Project project(int type, int total, int status) {
		// Owned by admin and named "trial" plus the total.
		return Project.load(Project.create(User.load("admin").getId(),
				V.create("name", "trial" + total).set("type", type).set("total", total).set("status", status)));
	}

	/**
	 * A doctor or clerk of the project, with his own center, signed in.
	 */
	static Web member(Project p, String type) throws Exception {
		// Each call makes a new center, user and doctor or clerk record, all with password "1234".
		String mobile = "139" + (mobiles++);
		String c = Center.create(V.create("projectid", p.getId()).set("name", "center " + mobile).set("type", 0));
		User.create(V.create("name", mobile).set("nickname", "dr " + mobile).set("password", "1234"));
		Doctor.create(V.create("projectid", p.getId()).set("centerid", c).set("mobile", mobile).set("name", "dr " + mobile)
				.set("type", type));
		return new Web().login(mobile, "1234");
	}

}
