// Stands in for the framework: the base of the module's web handlers, one instance a request.
package org.jalrezo.framework.web;

import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.X;
import org.jalrezo.framework.bean.User;

public class Model {

	static Configuration conf = new BaseConfiguration();

	static VelocityEngine velocity;

	protected Method method = new Method();
	protected User login;
	protected Language lang = Language.texts();
	protected Query query = new Query();
	protected String path;
	protected Log log = LogFactory.getLog(getClass());

	Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	Map<String, Object> context = new HashMap<String, Object>();
	String sid;
	String type = "text/html";
	String out;

	public String getString(String name) {
		List<String> l = params.get(name);
		return l == null ? null : l.get(0);
	}

	public int getInt(String name) {
		return X.toInt(getString(name), 0);
	}

	/**
	 * The parameter, else the setting, else the default.
	 */
	public int getInt(String name, int d, String setting) {
		return X.toInt(getString(name), conf.getInt(setting, d));
	}

	public long getLong(String name) {
		return X.toLong(getString(name), 0);
	}

	public JSONObject getJSON() {
		JSONObject jo = new JSONObject();
		for (String name : params.keySet()) {
			jo.put(name, getString(name));
		}
		return jo;
	}

	public String getHtml(String name) {
		return getString(name);
	}

	public String[] getStrings(String name) {
		List<String> l = params.get(name);
		return l == null ? null : l.toArray(new String[l.size()]);
	}

	public void set(String name, Object value) {
		context.put(name, value);
	}

	public void set(JSONObject jo) {
		for (Object name : jo.keySet()) {
			set(name.toString(), jo.get(name));
		}
	}

	public void set(Beans<?> bs, int s, int n) {
		if (bs != null) {
			set("list", bs.getList());
			set("total", bs.getTotal());
		}
		set("s", s);
		set("n", n);
	}

	public void show(String view) {
		VelocityContext c = new VelocityContext(context);
		c.put("lang", lang);
		c.put("login", login);
		c.put("query", query);
		StringWriter w = new StringWriter();
		velocity.getTemplate("view" + view).merge(c, w);
		type = "text/html";
		out = w.toString();
	}

	public void response(JSONObject jo) {
		type = "application/json";
		out = jo.toString();
	}

	public String sid() {
		return sid;
	}

	public static class Method {

		boolean post;

		public boolean isPost() {
			return post;
		}

	}

	/**
	 * The module's texts.
	 */
	public static class Language {

		static Language texts;

		Properties p = new Properties();

		static synchronized Language texts() {
			if (texts == null) {
				texts = new Language();
				try {
					texts.p.load(new InputStreamReader(Model.class.getResourceAsStream("/lang.properties"), StandardCharsets.UTF_8));
				} catch (Exception e) {
					LogFactory.getLog(Model.class).error(e.getMessage(), e);
				}
			}
			return texts;
		}

		public String get(String key) {
			return p.getProperty(key, key);
		}

		public String format(long time, String pattern) {
			return new SimpleDateFormat(pattern).format(time);
		}

	}

	/**
	 * The address of the page, for its paging links.
	 */
	public static class Query {

		String path;
		List<String> params = new ArrayList<String>();

		public Query path(String path) {
			this.path = path;
			return this;
		}

		public String page(int s) {
			StringBuilder sb = new StringBuilder(path).append("?s=").append(s);
			for (String p : params) {
				sb.append('&').append(p);
			}
			return sb.toString();
		}

	}

}
