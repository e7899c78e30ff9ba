// Stands in for the framework's server: loads the module and serves its handlers over HTTP, with its
// own sign-in and captcha pages.
package org.jalrezo.framework.web;

import com.mongodb.BasicDBObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Bean.V;
import org.jalrezo.core.bean.UID;
import org.jalrezo.forum.bean.Circling;
import org.jalrezo.forum.bean.Follower;
import org.jalrezo.framework.bean.User;
import org.jalrezo.utils.image.Captcha;

public class Host implements HttpHandler {

	static Log log = LogFactory.getLog(Host.class);

	static final String LOGIN = "<html><body><form method='post' action='/user/login'>%s<p>Name <input name='name'></p>"
			+ "<p>Password <input name='password' type='password'></p><p><button>Sign in</button></p></form></body></html>";

	Module module;

	// the signed-in user of each session
	Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();

	public static void main(String[] args) throws Exception {
		start(new PropertiesConfiguration(args.length > 0 ? args[0] : "stubs/host.properties"));
	}

	public static HttpServer start(Configuration conf) throws Exception {
		Model.conf = conf;
		Bean.init(conf.getString("mongo"));

		String name = conf.getString("admin.name");
		User u = User.load(name);
		long uid = u != null ? u.getId() : User.create(V.create("name", name).set("nickname", name)
				.set("password", conf.getString("admin.password")).set("access", Arrays.asList("access.project.admin")));

		// the circling the first manager owns
		String circling = conf.getString("admin.circling", "");
		if (!circling.isEmpty() && Bean.count(new BasicDBObject("uid", uid).append("state", "owner"), Follower.class) == 0) {
			long id = UID.next("circling.id");
			Bean.insertCollection(V.create("_id", id).set("name", circling), Circling.class);
			Follower.create(uid, id, V.create("state", "owner"));
		}

		Model.velocity = new VelocityEngine();
		Model.velocity.setProperty("resource.loaders", "class");
		Model.velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
		Model.velocity.setProperty("velocimacro.library.path", "view/macros.vm");
		Model.velocity.init();

		Properties p = new Properties();
		p.load(Host.class.getResourceAsStream("/module.properties"));
		Host h = new Host();
		h.module = new Module();
		h.module.name = p.getProperty("name");
		h.module.pkg = p.getProperty("package");
		h.module.listener = p.getProperty("listener");
		((IListener) Class.forName(h.module.listener).getDeclaredConstructor().newInstance()).onStart(conf, h.module);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", conf.getInt("port")), 0);
		server.createContext("/", h);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		log.info("serving http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	static void parse(String s, Map<String, List<String>> params) {
		if (s == null || s.isEmpty())
			return;
		for (String p : s.split("&")) {
			String[] kv = p.split("=", 2);
			params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<String>())
					.add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	static void write(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	static void redirect(HttpExchange ex, String to) throws IOException {
		ex.getResponseHeaders().set("Location", to);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String sid = null;
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
				if (c.startsWith("sid=")) {
					sid = c.substring(4);
				}
			}
			if (sid == null) {
				sid = UUID.randomUUID().toString();
				ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
			}

			boolean post = "POST".equals(ex.getRequestMethod());
			Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
			String q = ex.getRequestURI().getRawQuery();
			parse(q, params);
			if (post) {
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			}
			String uri = ex.getRequestURI().getPath();

			if (uri.equals("/")) {
				redirect(ex, "/jin/index");
			} else if (uri.equals("/captcha")) {
				write(ex, 200, "text/plain", Captcha.create(sid));
			} else if (uri.equals("/user/login")) {
				User u = User.load(params.getOrDefault("name", List.of("")).get(0));
				if (post && u != null && u.validate(params.getOrDefault("password", List.of("")).get(0))) {
					sessions.put(sid, u.getId());
					redirect(ex, "/jin/index");
				} else {
					write(ex, 200, "text/html", String.format(LOGIN, post ? "<p>Wrong name or password</p>" : ""));
				}
			} else {
				serve(ex, uri, post, params, q, sid);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			write(ex, 500, "text/plain", "error: " + e);
		}
	}

	/**
	 * Calls, on a new handler of the module's web package, the method whose @Path path is the rest of
	 * the address; the bare address calls the method with no path.
	 */
	void serve(HttpExchange ex, String uri, boolean post, Map<String, List<String>> params, String q, String sid)
			throws Exception {
		Long uid = sessions.get(sid);
		User login = uid == null ? null : User.loadById(uid);
		String[] segs = uri.substring(1).split("/");
		for (int i = segs.length; i > 0; i--) {
			Class<?> c;
			try {
				c = Class.forName(module.pkg + "." + String.join(".", Arrays.copyOf(segs, i)));
			} catch (ClassNotFoundException e) {
				continue;
			}
			if (!Model.class.isAssignableFrom(c))
				break;
			String path = i < segs.length ? String.join("/", Arrays.copyOfRange(segs, i, segs.length)) : null;
			for (java.lang.reflect.Method m : c.getMethods()) {
				Path p = m.getAnnotation(Path.class);
				if (p == null || !p.path().equals(path == null ? "" : path))
					continue;
				if (p.login() && login == null) {
					redirect(ex, "/user/login");
				} else if (!p.access().isEmpty() && (login == null || !login.hasAccess(p.access()))) {
					write(ex, 403, "text/plain", "forbidden");
				} else {
					Model mo = (Model) c.getDeclaredConstructor().newInstance();
					mo.method.post = post;
					mo.login = login;
					mo.path = path;
					mo.params = params;
					mo.sid = sid;
					mo.query.path = uri;
					if (q != null) {
						for (String s : q.split("&")) {
							if (!s.startsWith("s="))
								mo.query.params.add(s);
						}
					}
					m.invoke(mo);
					write(ex, 200, mo.type, mo.out == null ? "" : mo.out);
				}
				return;
			}
			break;
		}
		write(ex, 404, "text/plain", "not found");
	}

}
