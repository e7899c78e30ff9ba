/*
 * Checks that each list, history, detail and home page contains text from records made once for
 * all cases. JUnit calls pages first, which starts the host, builds a project with members, a
 * drawn record and a footprint, and returns one row per page. Each row becomes a test instance
 * that gets its URI with the given client and looks for the text.
 */
package org.jalrezo.ratjin.web;

import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import java.util.Arrays;
import java.util.List;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Bean.V;
import org.jalrezo.framework.bean.User;
import org.jalrezo.ratjin.bean.Center;
import org.jalrezo.ratjin.bean.Doctor;
import org.jalrezo.ratjin.bean.Footprint;
import org.jalrezo.ratjin.bean.Project;
import org.jalrezo.ratjin.bean.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each list, history, detail and home page shows the records made for it.
 */
@RunWith(Parameterized.class)
public class PageJobsTest {

	/**
	 * Clients made in pages and shared by every row: the chief (m), a doctor (d) and a clerk (k).
	 */
	static Web m, d, k;

	@Parameters(name = "{0}")
	public static List<Object[]> pages() throws Exception {
		Web.start();
		// The chief is a new user with the access.project.admin right. It owns the type 1 project
		// "Heart", which has 4 records and status 1.
		long chief = User.create(V.create("name", "chief").set("nickname", "Chief").set("password", "pw")
				.set("access", Arrays.asList("access.project.admin")));
		m = new Web().login("chief", "pw");
		Project p = Project.load(Project.create(chief, V.create("name", "Heart").set("type", 1).set("total", 4).set("status", 1)));
		Random.create(p);
		d = Web.member(p, "doctor");
		k = Web.member(p, "clerk");
		Doctor doc = Doctor.load(new BasicDBObject("projectid", p.getId()).append("type", "doctor"));
		Doctor clerk = Doctor.load(new BasicDBObject("projectid", p.getId()).append("type", "clerk"));
		Center c = doc.getCenter_obj();
		// One record drawn for the doctor's center, so that the doctor's random page shows its
		// SSID.
		Random r = Random.get(p.getId(), c.getId(), chief, doc.getId(), V.create("status", 1));
		// Gives both history pages the "memo:=>m1" line.
		Footprint.create(p.getId(), c.getId(), chief, "center/edit", null, V.create("memo", "m1"));
		String pid = "?projectid=" + p.getId(), cname = c.getString("name");
		// The first data row expected in the random2 pages: the number of the record whose drug
		// number is "01".
		String first = "</tr>\n<tr><td>" + Random.load(new BasicDBObject("projectid", p.getId()).append("drugno", "01"), Random.class).getNo() + "</td>";
		// Each row is the test name, the client, the URI and the text that must appear.
		return Arrays.asList(new Object[][] {
				{ "A1", m, "/admin/project?name=hea", "Heart" },
				{ "A6", m, "/admin/project/history" + pid, "memo:=>m1" },
				{ "A7", m, "/admin/project/random1" + pid, "</tr>\n<tr><td>01</td>" },
				{ "A7 paging", m, "/admin/project/random1" + pid + "&n=1", "/admin/project/random1?s=1&projectid=" },
				{ "A8", m, "/admin/project/random2" + pid, first },
				{ "A9", m, "/admin/center" + pid + "&name=CENTER", cname },
				{ "A12", m, "/admin/center/history" + pid + "&centerid=" + c.getId(), "memo:=>m1" },
				{ "A14", m, "/admin/center/detail?id=" + c.getId(), cname },
				{ "A15", m, "/admin/doctor" + pid + "&centerid=" + c.getId() + "&name=dr", doc.getName() },
				{ "A19", m, "/admin/doctor/detail?id=" + doc.getId(), doc.getMobile() },
				{ "A20", m, "/admin/clerk" + pid, clerk.getName() },
				{ "A23", m, "/admin/clerk/detail?id=" + clerk.getId(), clerk.getMobile() },
				{ "J1", m, "/jin/index", "/jin/dashboard" },
				{ "J2", m, "/jin/dashboard", "You own 1 projects" },
				{ "J3 manager", m, "/jin/project", "Heart" },
				{ "J3 doctor", d, "/jin/project", "Heart" },
				{ "J8", m, "/jin/project/history" + pid, "memo:=>m1" },
				{ "J9", m, "/jin/project/random1" + pid, "</tr>\n<tr><td>01</td>" },
				{ "J10", m, "/jin/project/random2" + pid, first },
				{ "J11", m, "/jin/center" + pid + "&name=CENTER", cname },
				{ "J14", m, "/jin/center/history" + pid + "&centerid=" + c.getId(), "memo:=>m1" },
				{ "J16", m, "/jin/doctor" + pid + "&name=dr", doc.getName() },
				{ "J21", m, "/jin/clerk" + pid, clerk.getName() },
				{ "J24 doctor", d, "/jin/random" + pid, r.getSsid() },
				{ "J24 not in the project", m, "/jin/random" + pid, "You are not in this project" },
				{ "J24 clerk", k, "/jin/random" + pid, "Heart: " + clerk.getCenter_obj().getString("name") } });
	}

	Web web;
	String uri, text;

	/**
	 * job is only used to name the test through "{0}".
	 */
	public PageJobsTest(String job, Web web, String uri, String text) {
		this.web = web;
		this.uri = uri;
		this.text = text;
	}

	@Test
	public void shows() throws Exception {
		String page = web.get(uri);
		// The page body is the failure message, so a failing case prints what was shown.
		assertTrue(page, page.contains(text));
	}

}
