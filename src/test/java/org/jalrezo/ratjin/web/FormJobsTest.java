/*
 * Drives the create and edit pages of projects, centers, doctors and clerks through a signed-in
 * admin client. Each test uses both the HTML and the database: it gets a form, posts it, checks
 * the page message, then reloads the record. All tests share one project and center made in setUp.
 * SMS and email sends are checked through the log lines that Web captures.
 */
package org.jalrezo.ratjin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import java.util.function.BooleanSupplier;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Bean.V;
import org.jalrezo.forum.bean.Circling;
import org.jalrezo.forum.bean.Follower;
import org.jalrezo.framework.bean.User;
import org.jalrezo.ratjin.bean.Center;
import org.jalrezo.ratjin.bean.Doctor;
import org.jalrezo.ratjin.bean.Project;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each create or edit page shows its form, and its post changes the database and shows the list
 * with its message.
 */
public class FormJobsTest {

	/**
	 * Set once in setUp and shared by every test: the admin client, the admin's user id, the
	 * shared project and center ids, and the circling id admin follows.
	 */
	static Web m;
	static long admin, ward;
	static String p, c;

	@BeforeClass
	public static void setUp() throws Exception {
		m = Web.manager();
		admin = User.load("admin").getId();
		p = Web.project(0, 4, 0).getId();
		c = Center.create(V.create("projectid", p).set("name", "East").set("type", 0));
		// The circling that admin follows, read from admin's Follower record. jinProject and
		// jinDoctor expect the pages to list it as "Ward".
		ward = load(Follower.class, "uid", admin).getLong("circling");
	}

	/**
	 * Loads the first bean of type t whose field name equals value.
	 */
	static <T extends Bean> T load(Class<T> t, String name, Object value) {
		return Bean.load(new BasicDBObject(name, value), t);
	}

	/**
	 * Writes a doctor or clerk record directly into the shared project and center, named "P " plus
	 * the mobile, and returns its id.
	 */
	static String person(String type, String mobile) {
		return Doctor.create(V.create("projectid", p).set("centerid", c).set("mobile", mobile).set("name", "P " + mobile).set("type", type));
	}

	@Test
	public void adminProject() throws Exception {
		// The admin create form offers the admin as an owner option.
		assertTrue(m.get("/admin/project/create").contains("<option value=\"" + admin + "\">"));
		assertTrue(m.post("/admin/project/create", "name", "Lung", "memo", "", "startdate", "2027-01-01", "enddate", "2027-12-31",
				"type", "1", "total", "8", "owner", "" + admin).contains("Created"));
		String id = load(Project.class, "name", "Lung").getId();
		assertEquals(8, Project.load(id).getTotal());
		assertTrue(m.get("/admin/project/edit?id=" + id).contains("value=\"2027-12-31\""));
		// Blank start and end dates on edit still save.
		assertTrue(m.post("/admin/project/edit", "id", id, "name", "Lung 2", "memo", "m", "startdate", "", "enddate", "").contains("Saved"));
		assertEquals("Lung 2", Project.load(id).getName());
	}

	@Test
	public void jinProject() throws Exception {
		// The jin form offers the circling by name. No owner is posted, yet the project's owner
		// becomes the signed-in admin.
		assertTrue(m.get("/jin/project/create").contains(">Ward</option>"));
		assertTrue(m.post("/jin/project/create", "name", "Liver", "type", "0", "total", "2", "circling", "" + ward).contains("Created"));
		Project x = load(Project.class, "name", "Liver");
		assertEquals(admin, x.getOwner());
		assertEquals("Ward", x.getCircling_obj().getString("name"));
		assertTrue(m.get("/jin/project").contains("<td>Ward</td>"));
		assertTrue(m.get("/jin/project/edit?id=" + x.getId()).contains("value=\"Liver\""));
		// Posting circling "0" stores 0 on the project.
		assertTrue(m.post("/jin/project/edit", "id", x.getId(), "name", "Bone", "memo", "", "circling", "0").contains("Saved"));
		assertEquals(0, Project.load(x.getId()).getLong("circling"));
	}

	@Test
	public void centers() throws Exception {
		// Runs the same steps under both prefixes. The prefix is added to the names so that each
		// pass loads only its own center by name.
		for (String a : new String[] { "/admin", "/jin" }) {
			assertTrue(m.get(a + "/center/create?projectid=" + p).contains("name=\"type\""));
			assertTrue(m.post(a + "/center/create", "projectid", p, "name", "West" + a, "memo", "", "type", "1").contains("West" + a));
			String id = load(Center.class, "name", "West" + a).getId();
			assertTrue(m.get(a + "/center/edit?id=" + id + "&projectid=" + p).contains("value=\"West" + a + "\""));
			assertTrue(m.post(a + "/center/edit", "id", id, "projectid", p, "name", "South" + a, "memo", "", "type", "2").contains("Saved"));
			assertEquals(2, Center.load(id).getInt("type"));
			assertEquals("South" + a, Center.load(id).getString("name"));
		}
	}

	@Test
	public void othersProject() throws Exception {
		// A project owned by user 2, not the admin, with its own center and doctor. Every jin post
		// on it must be refused, and afterwards nothing may have changed: names are kept, there is
		// still one center, and no user exists for the posted mobile.
		String o = Project.create(2, V.create("name", "Theirs"));
		String oc = Center.create(V.create("projectid", o).set("name", "Far").set("type", 0));
		String od = Doctor.create(V.create("projectid", o).set("centerid", oc).set("mobile", "13700000009").set("name", "Gus").set("type", "doctor"));
		// Each row is the path, the id field name and the id value.
		for (String[] kv : new String[][] { { "/jin/project/edit", "id", o }, { "/jin/center/create", "projectid", o },
				{ "/jin/center/edit", "id", oc }, { "/jin/doctor/create", "projectid", o }, { "/jin/doctor/edit", "id", od },
				{ "/jin/clerk/create", "projectid", o }, { "/jin/clerk/edit", "id", od } }) {
			String page = m.post(kv[0], kv[1], kv[2], "name", "Mine", "centerid", oc, "mobile", "13700000010");
			assertTrue(kv[0], page.contains("This project is not yours"));
		}
		assertEquals("Theirs", Project.load(o).getName());
		assertEquals("Far", Center.load(oc).getString("name"));
		assertEquals("Gus", Doctor.load(od).getName());
		assertEquals(1, Bean.count(new BasicDBObject("projectid", o), Center.class));
		assertEquals(null, User.load("13700000010"));
	}

	/**
	 * Polls the captured log until an SMS line to the mobile contains the text, or about 5 seconds
	 * pass. It then checks once more so the result reflects the last state.
	 */
	static boolean sms(String mobile, String text) throws Exception {
		BooleanSupplier sent = () -> Web.logged.stream().anyMatch(s -> s.startsWith("sms to " + mobile) && s.contains(text));
		Web.until(sent);
		return sent.getAsBoolean();
	}

	@Test
	public void adminDoctorCreate() throws Exception {
		// A doctor created by admin gets type "doctor". The SMS carries the new user's password as
		// the code, and the invitation email is logged.
		assertTrue(m.get("/admin/doctor/create?projectid=" + p).contains("<option value=\"" + c + "\""));
		assertTrue(m.post("/admin/doctor/create", "mobile", "13700000001", "name", "Ann", "email", "ann@x", "memo", "", "centerid", c,
				"projectid", p).contains("Created"));
		assertEquals("doctor", load(Doctor.class, "mobile", "13700000001").getString("type"));
		assertTrue(sms("13700000001", "\"code\":\"" + User.load("13700000001").getString("password") + "\""));
		assertTrue(Web.logged.contains("email to ann@x: You are invited as a doctor\n"
				+ "You are invited as a doctor to a project. Sign in with your mobile and the code sent by SMS."));
		// The same mobile added to a second project triggers the "add_project_doctor" SMS.
		m.post("/admin/doctor/create", "mobile", "13700000001", "name", "Ann", "centerid", c, "projectid", Web.project(0, 1, 0).getId());
		assertTrue(sms("13700000001", "add_project_doctor"));
	}

	@Test
	public void adminDoctorEdit() throws Exception {
		String id = person("doctor", "13700000002");
		assertTrue(m.get("/admin/doctor/edit?id=" + id).contains("value=\"P 13700000002\""));
		assertTrue(m.post("/admin/doctor/edit", "id", id, "projectid", p, "name", "Bo", "email", "", "memo", "").contains("Saved"));
		assertEquals("Bo", Doctor.load(id).getName());
	}

	@Test
	public void adminClerk() throws Exception {
		// A clerk invite sends the "invite_clerk" SMS. The posted HTML content is stored
		// unchanged.
		assertTrue(m.post("/admin/clerk/create", "mobile", "13700000003", "name", "Cy", "centerid", c, "projectid", p).contains("Created"));
		assertTrue(sms("13700000003", "invite_clerk"));
		String id = load(Doctor.class, "mobile", "13700000003").getId();
		assertTrue(m.get("/admin/clerk/edit?id=" + id).contains("name=\"content\""));
		assertTrue(m.post("/admin/clerk/edit", "id", id, "projectid", p, "name", "Cy", "content", "<b>x</b>").contains("Saved"));
		assertEquals("<b>x</b>", Doctor.load(id).getString("content"));
	}

	@Test
	public void jinDoctor() throws Exception {
		assertTrue(m.get("/jin/doctor/create?projectid=" + p).contains(">Ward</option>"));
		assertTrue(m.post("/jin/doctor/create", "mobile", "13700000004", "name", "Di", "centerid", c, "projectid", p, "circling", "" + ward)
				.contains("Created"));
		String id = load(Doctor.class, "mobile", "13700000004").getId();
		long uid = User.load("13700000004").getId();
		// Creating with a circling makes the new user an accepted follower, and the ward's
		// follower count reaches 2.
		assertEquals("accepted", load(Follower.class, "uid", uid).getString("state"));
		assertEquals(2, Circling.load(ward).getInt("followers"));
		assertTrue(sms("13700000004", "invite_doctor"));

		assertTrue(m.get("/jin/doctor/edit?id=" + id).contains("name=\"status\""));
		assertTrue(m.post("/jin/doctor/edit", "id", id, "projectid", p, "name", "Di", "status", "1", "circling", "" + ward).contains("Saved"));
		assertEquals(1, Doctor.load(id).getInt("status"));
	}

	@Test
	public void jinClerk() throws Exception {
		// A mobile that already has a clerk record re-shows the form with the posted name and adds
		// no second record.
		person("clerk", "13700000005");
		String page = m.post("/jin/clerk/create", "mobile", "13700000005", "name", "Ed", "centerid", c, "projectid", p);
		assertTrue(page.contains("New clerk") && page.contains("value=\"Ed\""));
		assertEquals(1, Bean.count(new BasicDBObject("mobile", "13700000005"), Doctor.class));

		assertTrue(m.post("/jin/clerk/create", "mobile", "13700000006", "name", "Fi", "centerid", c, "projectid", p).contains("Created"));
		String id = load(Doctor.class, "mobile", "13700000006").getId();
		assertTrue(m.get("/jin/clerk/edit?id=" + id).contains("value=\"Fi\""));
		assertTrue(m.post("/jin/clerk/edit", "id", id, "projectid", p, "name", "Fi", "content", "c").contains("Saved"));
		assertEquals("c", Doctor.load(id).getString("content"));
	}

}
