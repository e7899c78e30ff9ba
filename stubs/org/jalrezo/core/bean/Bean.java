// Stands in for the framework: a record of a MongoDB collection, kept through the real driver.
package org.jalrezo.core.bean;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Bean implements Serializable {

	private static final long serialVersionUID = 1L;

	public static Log log = LogFactory.getLog(Bean.class);

	private static DB db;

	Map<String, Object> data = new LinkedHashMap<String, Object>();

	/**
	 * Connects to the MongoDB at the address, a mongodb:// uri; an empty one starts an in-memory
	 * server on 127.0.0.1.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void init(String address) {
		if (X.isEmpty(address)) {
			MongoServer server = new MongoServer(new MemoryBackend());
			server.bind("127.0.0.1", 0);
			address = "mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/ratjin";
		}
		MongoClientURI uri = new MongoClientURI(address);
		db = new MongoClient(uri).getDB(uri.getDatabase() == null ? "ratjin" : uri.getDatabase());
	}

	static synchronized DB db() {
		if (db == null) {
			init(null);
		}
		return db;
	}

	static DBCollection collection(Class<?> c) {
		return db().getCollection(c.getAnnotation(DBMapping.class).collection());
	}

	public Object get(String name) {
		return data.get(name);
	}

	public void set(String name, Object value) {
		data.put(name, value);
	}

	public String getString(String name) {
		Object o = get(name);
		return o == null ? null : o.toString();
	}

	public int getInt(String name) {
		return X.toInt(get(name), 0);
	}

	public long getLong(String name) {
		return X.toLong(get(name), 0);
	}

	public JSONObject getJSON() {
		JSONObject jo = new JSONObject();
		for (String name : data.keySet()) {
			if (!(data.get(name) instanceof Bean)) {
				jo.put(name, data.get(name));
			}
		}
		return jo;
	}

	static <T extends Bean> T bean(DBObject o, Class<T> c) {
		if (o == null)
			return null;
		try {
			T t = c.getDeclaredConstructor().newInstance();
			t.data.putAll(o.toMap());
			return t;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static <T extends Bean> Beans<T> load(BasicDBObject q, BasicDBObject order, int s, int n, Class<T> c) {
		Beans<T> bs = new Beans<T>();
		bs.list = new ArrayList<T>();
		DBCursor cur = collection(c).find(q).sort(order).skip(s).limit(n);
		while (cur.hasNext()) {
			bs.list.add(bean(cur.next(), c));
		}
		bs.total = count(q, c);
		return bs;
	}

	public static <T extends Bean> T load(BasicDBObject q, BasicDBObject order, Class<T> c) {
		DBCursor cur = collection(c).find(q).sort(order).limit(1);
		return cur.hasNext() ? bean(cur.next(), c) : null;
	}

	public static <T extends Bean> T load(BasicDBObject q, Class<T> c) {
		return bean(collection(c).findOne(q), c);
	}

	public static <T extends Bean> T load(String id, Class<T> c) {
		return load(new BasicDBObject("_id", id), c);
	}

	public static <T extends Bean> T load(long id, Class<T> c) {
		return load(new BasicDBObject("_id", id), c);
	}

	public static boolean exists(BasicDBObject q, Class<?> c) throws Exception {
		return collection(c).findOne(q) != null;
	}

	public static long count(BasicDBObject q, Class<?> c) {
		return collection(c).count(q);
	}

	public static void insertCollection(V v, Class<?> c) {
		long now = System.currentTimeMillis();
		collection(c).insert(new BasicDBObject(v.set("created", now).set("updated", now).data));
	}

	public static int updateCollection(BasicDBObject q, V v, Class<?> c) {
		return collection(c).update(q, new BasicDBObject("$set", new BasicDBObject(v.set("updated", System.currentTimeMillis()).data)),
				false, true).getN();
	}

	public static int updateCollection(String id, V v, Class<?> c) {
		return updateCollection(new BasicDBObject("_id", id), v, c);
	}

	public static int updateCollection(long id, V v, Class<?> c) {
		return updateCollection(new BasicDBObject("_id", id), v, c);
	}

	public static void delete(BasicDBObject q, Class<?> c) {
		collection(c).remove(q);
	}

	/**
	 * The values of an insert or update.
	 */
	public static class V {

		Map<String, Object> data = new LinkedHashMap<String, Object>();

		public static V create() {
			return new V();
		}

		public static V create(String name, Object value) {
			return new V().set(name, value);
		}

		public V set(String name, Object value) {
			data.put(name, value);
			return this;
		}

		public V copy(JSONObject jo, String... names) {
			for (String name : names) {
				if (jo.has(name)) {
					set(name, jo.getString(name));
				}
			}
			return this;
		}

		public V copyInt(JSONObject jo, String... names) {
			for (String name : names) {
				if (jo.has(name)) {
					set(name, X.toInt(jo.get(name), 0));
				}
			}
			return this;
		}

		public Set<String> names() {
			return data.keySet();
		}

		public Object value(String name) {
			return data.get(name);
		}

	}

}
