/*
 * Checks the record classes directly against the database, with no web layer involved.
 * Randomisation records are generated for a project, drawn with Random.get, and counted by Project
 * and Center recount. The change text that Footprint writes is checked too. Each test makes its
 * own project through the project helper and reads the results back through fresh loads.
 */
package org.jalrezo.ratjin.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Bean.V;
import org.junit.Test;

public class BeansTest {

	/**
	 * Creates a project owned by user 1 named "p" with the given type, total and status, then
	 * reloads it so the returned bean carries the stored id.
	 */
	static Project project(int type, int total, int status) {
		return Project.load(Project.create(1, V.create("name", "p").set("type", type).set("total", total).set("status", status)));
	}

	/**
	 * Returns up to 1000 randomisation records of the project, sorted by "no" ascending, so index
	 * i holds record number i+1 for the zero-padded numbers these tests expect.
	 */
	static List<Random> randoms(Project p) {
		return Random.load(new BasicDBObject("projectid", p.getId()), new BasicDBObject("no", 1), 0, 1000).getList();
	}

	@Test
	public void singleBlind() {
		// Type 0 with 7 records: numbers are two digits ("01" to "07"), there is no drug number,
		// and 4 of the 7 records fall in group A. For a project id "p10001" and record 1 the SSID
		// must be "0" + "10001" + "X0" + "1" = "010001X01".
		Project p = project(0, 7, 1);
		Random.create(p);
		List<Random> l = randoms(p);
		assertEquals(7, l.size());
		int a = 0;
		for (int i = 0; i < 7; i++) {
			Random r = l.get(i);
			assertEquals("0" + (i + 1), r.getNo());
			assertEquals("0" + p.getId().substring(1) + "X0" + (i + 1), r.getSsid());
			assertNull(r.getDrugno());
			a += "A".equals(r.getGroup()) ? 1 : 0;
		}
		assertEquals(4, a);
	}

	@Test
	public void doubleBlind() {
		// Type 1 with 10 records: numbers are three digits ("001" to "010"). The ten drug numbers
		// are distinct, since all ten values from "001" to "010" must appear in the set.
		Project p = project(1, 10, 1);
		Random.create(p);
		List<Random> l = randoms(p);
		Set<String> drugs = new HashSet<String>();
		for (int i = 0; i < 10; i++) {
			assertEquals(String.format("%03d", i + 1), l.get(i).getNo());
			drugs.add(l.get(i).getDrugno());
		}
		assertEquals(10, l.size());
		for (int i = 1; i <= 10; i++) {
			assertTrue(drugs.contains(String.format("%03d", i)));
		}
	}

	@Test
	public void get() {
		Project p = project(0, 2, 1);
		Random.create(p);
		// Each draw takes the lowest unused number, marks it used and stores the center and
		// doctor. It also writes a Footprint holding the uid and the "used:0=>1;<br>" change. With
		// a total of 2, the third draw gets null.
		Random r = Random.get(p.getId(), "c1", 5, "d1", V.create("status", 1));
		assertEquals("01", r.getNo());
		Random r1 = Random.load(r.getId());
		assertEquals(1, r1.getInt("used"));
		assertEquals("c1", r1.getCenterid());
		assertEquals("d1", r1.getDoctorid());
		Footprint f = Footprint.load(new BasicDBObject("projectid", p.getId()), new BasicDBObject(), 0, 1).getList().get(0);
		assertEquals("c1", f.getCenterid());
		assertEquals(5, f.getUid());
		assertTrue(f.getWhat().contains("used:0=>1;<br>"));
		assertEquals("02", Random.get(p.getId(), "c1", 5, "d1", V.create("status", 1)).getNo());
		assertNull(Random.get(p.getId(), "c1", 5, "d1", V.create("status", 1)));
	}

	@Test
	public void createProject() {
		// Project ids are "p1" followed by four digits, and the project number is the id without
		// its "p": "p10001" gives 10001.
		String id = Project.create(7, V.create("name", "x"));
		assertTrue(id.matches("p1\\d{4}"));
		Project p = Project.load(id);
		assertEquals(Integer.parseInt(id.substring(1)), p.getNo());
		assertEquals(7, p.getOwner());
	}

	/**
	 * Adds one record per status; any status above 0 also counts as used.
	 */
	static void records(Project p, String centerid, int... status) {
		for (int s : status) {
			Random.create(V.create("projectid", p.getId()).set("centerid", centerid).set("used", s > 0 ? 1 : 0).set("status", s));
		}
	}

	@Test
	public void recount() {
		Project p = project(0, 3, Project.STATUS_ONGOING);
		String c = Center.create(V.create("projectid", p.getId()).set("name", "c"));
		Doctor.create(V.create("projectid", p.getId()).set("centerid", c).set("type", "doctor"));
		Doctor.create(V.create("projectid", p.getId()).set("centerid", c).set("type", "clerk"));
		// With statuses 0, 1 and 2, "in" counts the two used records, "ongoing" counts status 1
		// and "out" counts status 2. The project stays ongoing.
		records(p, c, 0, 1, 2);
		p.recount();
		Project p1 = Project.load(p.getId());
		assertEquals(1, p1.getInt("center"));
		assertEquals(1, p1.getInt("doctor"));
		assertEquals(1, p1.getInt("clerk"));
		assertEquals(2, p1.getIn());
		assertEquals(1, p1.getInt("ongoing"));
		assertEquals(1, p1.getInt("out"));
		assertEquals(Project.STATUS_ONGOING, p1.getStatus());

		// Adding a status 3 record makes "done" 1 and moves the project from ongoing to freeze.
		records(p, c, 3);
		p1.recount();
		p1 = Project.load(p.getId());
		assertEquals(1, p1.getInt("done"));
		assertEquals(Project.STATUS_FREEZE, p1.getStatus());

		// Center recount counts all three used records (statuses 1, 2 and 3) as "in", one each for
		// out, ongoing and done, plus its doctor and clerk.
		Center c1 = Center.load(c);
		c1.recount();
		c1 = Center.load(c);
		assertEquals(1, c1.getInt("doctor"));
		assertEquals(1, c1.getInt("clerk"));
		assertEquals(3, c1.getInt("in"));
		assertEquals(1, c1.getInt("out"));
		assertEquals(1, c1.getInt("ongoing"));
		assertEquals(1, c1.getInt("done"));
	}

	@Test
	public void recountKeepsOtherStatus() {
		// Recount must leave pending and done projects at their status even though a used record
		// exists.
		for (int status : new int[] { Project.STATUS_PENDING, Project.STATUS_DONE }) {
			Project p = project(0, 1, status);
			records(p, "c", 1);
			p.recount();
			assertEquals(status, Project.load(p.getId()).getStatus());
		}
	}

	@Test
	public void footprint() {
		Project p = project(0, 1, 0);
		// Compared with the stored project, only changed fields are written. The type 0L matches
		// the stored 0, and "updated" is left out, so only name and total appear. With no old
		// bean, the old value is blank ("name:=>q"). Sorting by _id puts the edit first.
		Footprint.create(p.getId(), "c", 1, "project/edit", p, V.create("name", "q").set("type", 0L).set("total", 2).set("updated", 9));
		Footprint.create(p.getId(), "c", 1, "project/create", null, V.create("name", "q"));
		List<Footprint> l = Footprint.load(new BasicDBObject("projectid", p.getId()), new BasicDBObject("_id", 1), 0, 9).getList();
		assertEquals("name:p=>q;<br>total:1=>2;<br>", l.get(0).getWhat());
		assertEquals("name:=>q;<br>", l.get(1).getWhat());
		assertEquals("project/edit", l.get(0).getString("operation"));
	}

}
