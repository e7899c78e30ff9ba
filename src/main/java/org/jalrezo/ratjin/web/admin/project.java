/*
 * Admin pages for projects. onGet pages through all projects with an optional name filter. create
 * stores a pending project with an owner and edit changes its descriptive fields; both log a
 * Footprint and then re-render the list. start and done move the status forward, stamp today's
 * date and answer JSON, and start also schedules Random.create when the project has no Random rows
 * yet. random1 and random2 show the same Random rows for a project sorted two ways, and history
 * lists its Footprint records newest first.
 */
package org.jalrezo.ratjin.web.admin;

import com.mongodb.BasicDBObject;

import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.X;
import org.jalrezo.core.task.Task;
import org.jalrezo.framework.bean.User;
import org.jalrezo.framework.web.Model;
import org.jalrezo.framework.web.Path;
import org.jalrezo.ratjin.bean.Footprint;
import org.jalrezo.ratjin.bean.Project;
import org.jalrezo.ratjin.bean.Random;

public class project extends Model {

	@Path(login = true, access = "access.project.admin")
	public void onGet() {
		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		// Starts empty, so without a name every project is listed; unlike the center and doctor
		// lists there is no projectid scope.
		BasicDBObject q = new BasicDBObject();
		String name = this.getString("name");
		if (!X.isEmpty(name) && path == null) {
			Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
			q.append("name", pattern);

			set("name", name);
		}

		Beans<Project> bs = Project.load(q, s, n);

		set(bs, s, n);

		this.show("/admin/project.index.html");
	}

	/**
	 * Random1.
	 */
	@Path(path = "random1", login = true, access = "access.project.admin")
	public void random1() {
		String projectid = getString("projectid");
		Project p = Project.load(projectid);
		set("project", p);
		set("projectid", projectid);

		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		// Sorted by no here; random2 reads the same rows sorted by drugno.
		Beans<Random> bs = Random.load(new BasicDBObject("projectid", projectid), new BasicDBObject("no", 1), s, n);

		set(bs, s, n);
		this.show("/admin/project.random1.html");
	}

	/**
	 * Random2.
	 */
	@Path(path = "random2", login = true, access = "access.project.admin")
	public void random2() {
		String projectid = getString("projectid");
		Project p = Project.load(projectid);
		set("project", p);
		set("projectid", projectid);

		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		Beans<Random> bs = Random.load(new BasicDBObject("projectid", projectid), new BasicDBObject("drugno", 1), s, n);

		set(bs, s, n);
		this.show("/admin/project.random2.html");
	}

	@Path(path = "history", login = true, access = "access.project.admin")
	public void history() {
		String projectid = getString("projectid");
		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		Beans<Footprint> bs = Footprint.load(new BasicDBObject("projectid", projectid),
				new BasicDBObject("updated", -1), s, n);

		set(bs, s, n);
		set("projectid", projectid);
		this.show("/admin/project.history.html");
	}

	@Path(path = "create", login = true, access = "access.project.admin")
	public void create() {
		if (method.isPost()) {
			JSONObject jo = getJSON();
			// type and total are copied as integers, and status is set to STATUS_PENDING, so a new
			// project always begins pending whatever the form sends.
			Bean.V v = Bean.V.create().copy(jo, "name", "memo", "startdate", "enddate").copyInt(jo, "type", "total")
					.set("status", Project.STATUS_PENDING);

			// owner is a numeric user id taken from the request; the GET form fills its choices
			// from users holding access.project.admin.
			long owner = getLong("owner");

			String id = Project.create(owner, v);

			Footprint.create(id, null, this.login.getId(), "project/create", null, v);

			this.set("message", lang.get("create.success"));
			this.onGet();
			return;
		}

		set("users", User.loadByAccess("access.project.admin"));
		show("/admin/project.create.html");
	}

	@Path(path = "start", login = true, access = "access.project.admin")
	public void start() {
		String projectid = this.getString("projectid");

		JSONObject jo = new JSONObject();
		// Today's date is formatted as yyyy-MM-dd and overwrites any startdate given at create.
		Bean.V v = Bean.V.create("status", Project.STATUS_ONGOING).set("startdate",
				lang.format(System.currentTimeMillis(), "yyyy-MM-dd"));

		final Project p = Project.load(projectid);

		try {
			// Any existing Random row for the project blocks a second start: the reply is 201, and
			// neither the status nor the Random rows change.
			if (Random.exists(new BasicDBObject("projectid", projectid))) {
				jo.put("state", 201);
				jo.put("message", lang.get("project.start.failed"));
			} else {
				Project.update(projectid, v);

				Footprint.create(projectid, null, login.getId(), "project/start", p, v);

				// Random.create runs in a Task, so the 200 reply can go out before the rows exist
				// and random1 may briefly show none. p is final so the Task can capture it.
				new Task() {

					@Override
					public void onExecute() {
						Random.create(p);

					}
				}.schedule(10);

				jo.put("state", 200);
				jo.put("message", lang.get("project.start.success"));
			}

		} catch (Exception e) {
			// Any exception during the check or update is logged and reported as state 202 with
			// its message appended.
			log.error(e.getMessage(), e);
			jo.put("state", 202);
			jo.put("message", lang.get("project.start.failed") + ":" + e.getMessage());
		}

		response(jo);
	}

	@Path(path = "done", login = true, access = "access.project.admin")
	public void done() {
		String projectid = this.getString("projectid");

		JSONObject jo = new JSONObject();
		// done does no status check, so it sets STATUS_DONE and today's enddate from any state.
		Bean.V v = Bean.V.create("status", Project.STATUS_DONE).set("enddate",
				lang.format(System.currentTimeMillis(), "yyyy-MM-dd"));

		Project p = Project.load(projectid);
		Project.update(projectid, v);

		Footprint.create(projectid, null, login.getId(), "project/done", p, v);

		jo.put("state", 200);
		jo.put("message", lang.get("project.done.success"));

		response(jo);
	}

	@Path(path = "edit", login = true, access = "access.project.admin")
	public void edit() {
		String id = this.getString("id");
		if (method.isPost()) {

			JSONObject jo = getJSON();
			Bean.V v = Bean.V.create().copy(jo, "name", "startdate", "enddate", "memo");

			// Loaded before the update so the Footprint records the old project next to the
			// changed fields.
			Project p = Project.load(id);
			Project.update(id, v);

			Footprint.create(id, null, this.login.getId(), "project/edit", p, v);
			p.recount();

			this.set("message", lang.get("save.success"));
			this.onGet();
			return;
		}

		Project d = Project.load(id);
		set(d.getJSON());

		set("id", id);
		show("/admin/project.edit.html");
	}

	@Path(path = "update", login = true, access = "access.project.admin")
	public void update() {
	}
}
