/*
 * Covers the routes that answer with JSON: project start and done, center delete, password resets,
 * doctor verify, and random draw, out and done. Routes under /jin that need a captcha go through
 * Web.captcha. Steps the host finishes later, such as creating records or resetting passwords, are
 * polled with Web.until before the test asserts. A state of 200 means success; refusals are
 * checked by their message text.
 */
package org.jalrezo.ratjin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import net.sf.json.JSONObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Bean.V;
import org.jalrezo.framework.bean.User;
import org.jalrezo.ratjin.bean.Center;
import org.jalrezo.ratjin.bean.Doctor;
import org.jalrezo.ratjin.bean.Footprint;
import org.jalrezo.ratjin.bean.Project;
import org.jalrezo.ratjin.bean.Random;
import org.junit.BeforeClass;
import org.junit.Test;

public class JsonJobsTest {

	/**
	 * The admin client shared by all tests.
	 */
	static Web m;

	@BeforeClass
	public static void setUp() throws Exception {
		m = Web.manager();
	}

	/**
	 * Counts the randomisation records of the project.
	 */
	static long randoms(Project p) {
		return Bean.count(new BasicDBObject("projectid", p.getId()), Random.class);
	}

	@Test
	public void start() throws Exception {
		// The host logs its startup message, which the handler in Web.start captures.
		assertTrue(Web.logged.contains("jin is starting ..."));
	}

	@Test
	public void adminStart() throws Exception {
		// Start moves the status from 0 to 1 and answers 200. The 4 records are created later, so
		// the test polls for them. A second start answers 201.
		Project p = Web.project(0, 4, 0);
		assertEquals(200, m.json("/admin/project/start", "projectid", p.getId()).getInt("state"));
		assertEquals(1, Project.load(p.getId()).getStatus());
		Web.until(() -> randoms(p) == 4);
		assertEquals(4, randoms(p));
		assertEquals(201, m.json("/admin/project/start", "projectid", p.getId()).getInt("state"));
	}

	@Test
	public void adminDone() throws Exception {
		// Done sets the status to 3.
		Project p = Web.project(0, 4, 1);
		assertEquals("The project is done", m.json("/admin/project/done", "projectid", p.getId()).getString("message"));
		assertEquals(3, Project.load(p.getId()).getStatus());
	}

	@Test
	public void deleteCenter() throws Exception {
		String p = Web.project(0, 1, 0).getId();
		for (String a : new String[] { "/admin", "/jin" }) {
			String c = Center.create(V.create("projectid", p).set("name", "c"));
			assertEquals(200, m.json(a + "/center/delete", "id", c).getInt("state"));
			assertNull(Center.load(c));
		}
		// A center in a project owned by user 2 is refused on the jin route and kept.
		String c = Center.create(V.create("projectid", Project.create(2, V.create("name", "theirs"))).set("name", "c"));
		assertEquals("This project is not yours", m.json("/jin/center/delete", "id", c).getString("message"));
		assertNotNull(Center.load(c));
	}

	@Test
	public void adminResetPassword() throws Exception {
		User.create(V.create("name", "13800000001").set("password", "1"));
		assertEquals("An SMS is sent", m.json("/admin/doctor/reset/password", "mobile", "13800000001").getString("message"));
		// The new password arrives later. Once it is no longer "1", the SMS must contain it and it
		// must work as a login.
		Web.until(() -> !User.load("13800000001").validate("1"));
		String code = User.load("13800000001").getString("password");
		assertTrue(Web.logged.stream().anyMatch(s -> s.startsWith("sms to 13800000001") && s.contains(code)));
		assertTrue(new Web().login("13800000001", code).get("/jin/index").length() > 0);
	}

	@Test
	public void jinStartAndDone() throws Exception {
		Project p = Web.project(1, 2, 0);
		// A wrong captcha code leaves the project at status 0. With a fresh code and the admin
		// password, start answers 200 and both records appear.
		assertEquals("The captcha is wrong", m.json("/jin/project/start", "projectid", p.getId(), "pwd", "admin", "code", "x").getString("message"));
		assertEquals(0, Project.load(p.getId()).getStatus());
		assertEquals(200, m.captcha("/jin/project/start", "projectid", p.getId(), "pwd", "admin").getInt("state"));
		Web.until(() -> randoms(p) == 2);
		assertEquals(2, randoms(p));

		// A wrong password on done keeps status 1; the right one sets 3.
		assertEquals("The password is wrong", m.captcha("/jin/project/done", "projectid", p.getId(), "pwd", "x").getString("message"));
		assertEquals(1, Project.load(p.getId()).getStatus());
		assertEquals(200, m.captcha("/jin/project/done", "projectid", p.getId(), "pwd", "admin").getInt("state"));
		assertEquals(3, Project.load(p.getId()).getStatus());

		// A project owned by user 2 is refused on both start and done, and keeps status 0 with no
		// records.
		String o = Project.create(2, V.create("name", "theirs").set("total", 2).set("status", 0));
		for (String a : new String[] { "start", "done" }) {
			assertEquals("This project is not yours", m.captcha("/jin/project/" + a, "projectid", o, "pwd", "admin").getString("message"));
		}
		assertEquals(0, Project.load(o).getStatus());
		assertEquals(0, randoms(Project.load(o)));
	}

	@Test
	public void verify() throws Exception {
		Project p = Web.project(0, 2, 0);
		Doctor.create(V.create("projectid", p.getId()).set("mobile", "13800000002").set("name", "Old").set("email", "o@x"));
		Doctor.create(V.create("projectid", "p0").set("mobile", "13800000002").set("name", "New").set("email", "n@x"));
		// A mobile already in this project gives 201. For another project, the name and email come
		// from an existing doctor record with that mobile.
		assertEquals(201, m.json("/jin/doctor/verify", "projectid", p.getId(), "mobile", "13800000002").getInt("state"));
		JSONObject jo = m.json("/jin/doctor/verify", "projectid", "p9", "mobile", "13800000002");
		assertEquals(200, jo.getInt("state"));
		assertEquals("New", jo.getString("name"));
		assertEquals("n@x", jo.getString("email"));
	}

	@Test
	public void jinResetPassword() throws Exception {
		Project p = Web.project(0, 2, 0);
		// The member's password starts as "1234". After the reset, the new password logs in, and a
		// Footprint records "password:1234=>".
		Web.member(p, "doctor");
		Doctor d = Doctor.load(new BasicDBObject("projectid", p.getId()));
		assertEquals(200, m.json("/jin/doctor/reset/password", "id", d.getId()).getInt("state"));
		Web.until(() -> !User.load(d.getMobile()).validate("1234"));
		assertTrue(new Web().login(d.getMobile(), User.load(d.getMobile()).getString("password")).get("/jin/index").length() > 0);
		assertTrue(Footprint.load(new BasicDBObject("projectid", p.getId()), new BasicDBObject(), 0, 1).getList().get(0)
				.getWhat().startsWith("password:1234=>"));

		String o = Doctor.create(V.create("projectid", Project.create(2, V.create("name", "theirs"))).set("mobile", "13800000003"));
		assertEquals("This project is not yours", m.json("/jin/doctor/reset/password", "id", o).getString("message"));
	}

	@Test
	public void draw() throws Exception {
		Project p = Web.project(0, 3, 0);
		Web d = Web.member(p, "doctor");
		// A status 0 project refuses draws. Once it is at status 1 with records, the first draw
		// gets number 01 and status 1, and the project's "in" count is updated later.
		assertEquals("The project has not started", d.captcha("/jin/random/get", "projectid", p.getId(), "pwd", "1234").getString("message"));
		Project.update(p.getId(), V.create("status", 1));
		Random.create(p);
		JSONObject jo = d.captcha("/jin/random/get", "projectid", p.getId(), "pwd", "1234", "sex", "f");
		assertEquals(200, jo.getInt("state"));
		Random r = Random.load(new BasicDBObject("projectid", p.getId()).append("no", "01"), Random.class);
		assertEquals("Number:01;SSID:" + r.getSsid() + ";Group:" + r.getGroup() + ".", jo.getString("message"));
		assertEquals(1, r.getStatus());
		Web.until(() -> Project.load(p.getId()).getIn() == 1);
		assertEquals(1, Project.load(p.getId()).getIn());

		Project p2 = Web.project(1, 3, 1);
		Random.create(p2);
		Web d2 = Web.member(p2, "doctor");
		Random r2 = Random.load(new BasicDBObject("projectid", p2.getId()).append("no", "01"), Random.class);
		// For type 1 the message gives the drug number instead of the group.
		assertEquals("Number:01;SSID:" + r2.getSsid() + ";Drug number:" + r2.getDrugno() + ".",
				d2.captcha("/jin/random/get", "projectid", p2.getId(), "pwd", "1234").getString("message"));
	}

	/**
	 * Draws once, then returns the id of the used record with the highest number, which is the one
	 * just drawn.
	 */
	static long drawn(Project p, Web d) throws Exception {
		d.captcha("/jin/random/get", "projectid", p.getId(), "pwd", "1234");
		return Random.load(new BasicDBObject("projectid", p.getId()).append("used", 1), new BasicDBObject("no", -1), Random.class).getId();
	}

	@Test
	public void out() throws Exception {
		Project p = Web.project(0, 4, 1);
		Random.create(p);
		Web d = Web.member(p, "doctor");
		String id = Long.toString(drawn(p, d));
		// An empty memo is refused, and so is a member who did not draw the record. A valid out
		// sets status 2.
		assertEquals("Give a memo", d.captcha("/jin/random/out", "id", id, "pwd", "1234", "memo", "").getString("message"));
		assertEquals("This record is not yours", Web.member(p, "doctor").captcha("/jin/random/out", "id", id, "pwd", "1234", "memo", "m").getString("message"));
		assertEquals(200, d.captcha("/jin/random/out", "id", id, "pwd", "1234", "memo", "moved").getInt("state"));
		assertEquals(2, Random.load(Long.parseLong(id)).getStatus());
	}

	@Test
	public void done() throws Exception {
		Project p = Web.project(0, 4, 1);
		Random.create(p);
		Web d = Web.member(p, "doctor");
		long id = drawn(p, d);
		// Done sets the record to status 3, and the project's "done" count follows later.
		assertEquals(200, d.captcha("/jin/random/done", "id", "" + id, "pwd", "1234", "memo", "ok").getInt("state"));
		assertEquals(3, Random.load(id).getStatus());
		Web.until(() -> Project.load(p.getId()).getInt("done") == 1);
		assertEquals(1, Project.load(p.getId()).getInt("done"));
	}

}
