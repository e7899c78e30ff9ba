/*
 * Serves the project pages under /jin/project: listing projects, creating, editing, starting and
 * ending them, and viewing a project's random records and change history. Each action that changes
 * data writes its values with Project.create or Project.update and then records a Footprint
 * holding the project id, the acting user, an action name, the object as loaded before the change
 * and the new values. After a POST, create and edit call onGet directly, so the list page shows
 * the message they set. start and done reply with JSON whose state is 200 on success and 201 when
 * a check fails; start also uses 202 when it catches an exception.
 */
package org.jalrezo.ratjin.web.jin;

import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.task.Task;
import org.jalrezo.forum.bean.Circling;
import org.jalrezo.forum.bean.Follower;
import org.jalrezo.framework.web.Model;
import org.jalrezo.framework.web.Path;
import org.jalrezo.ratjin.bean.Doctor;
import org.jalrezo.ratjin.bean.Footprint;
import org.jalrezo.ratjin.bean.Project;
import org.jalrezo.ratjin.bean.Random;
import org.jalrezo.utils.image.Captcha;

public class project extends Model {

	/**
	 * Lists the projects of the manager, or the doctor entries of the current user.
	 */
	@Path(login = true)
	public void onGet() {
		// s is the start position handed to load, and n is the page size, defaulting to 20 through
		// getInt with the number.per.page key.
		int s = this.getInt("s");
		int n = this.getInt("n", 20, "number.per.page");

		query.path("/jin/project");

		// Project admins see the projects they own, newest first; any other user sees the Doctor
		// records whose mobile equals their login name, each under its own template.
		if (login.hasAccess("access.project.admin")) {
			/**
			 * 负责人
			 */
			Beans<Project> bs = Project.load(new BasicDBObject("owner", login.getId()), new BasicDBObject("created", -1), s, n);
			// set(bs, s, n) passes the page together with its position and size to the template.
			this.set(bs, s, n);

			this.show("/jin/project.manager.html");
		} else {
			/**
			 * 临床助理
			 */

			Beans<Doctor> bs = Doctor.load(new BasicDBObject("mobile", login.getName()), new BasicDBObject("created", -1), s, n);
			this.set(bs, s, n);

			this.show("/jin/project.doctor.html");
		}

	}

	/**
	 * Shows a project's random records in ascending order of no, with the project itself and its
	 * id available to the page.
	 */
	@Path(path = "random1", login = true, access = "access.project.admin")
	public void random1() {
		String projectid = this.getString("projectid");
		Project p = Project.load(projectid);
		this.set("project", p);
		this.set("projectid", projectid);

		int s = this.getInt("s");
		int n = this.getInt("n", 20, "number.per.page");

		// With s=40 and n=20, this would show the 20 records after the first 40 in order of no.
		Beans<Random> bs = Random.load(new BasicDBObject("projectid", projectid), new BasicDBObject("no", 1), s, n);
		this.set(bs, s, n);

		this.show("/jin/project.random1.html");
	}

	@Path(path = "random2", login = true, access = "access.project.admin")
	public void random2() {
		String projectid = this.getString("projectid");
		Project p = Project.load(projectid);
		this.set("project", p);
		this.set("projectid", projectid);

		int s = this.getInt("s");
		int n = this.getInt("n", 20, "number.per.page");

		// Sorting by drugno rather than no, and the template, are the only differences from
		// random1.
		Beans<Random> bs = Random.load(new BasicDBObject("projectid", projectid), new BasicDBObject("drugno", 1), s, n);
		this.set(bs, s, n);

		this.show("/jin/project.random2.html");
	}

	@Path(path = "history", login = true, access = "access.project.admin")
	public void history() {
		String projectid = this.getString("projectid");
		int s = this.getInt("s");
		int n = this.getInt("n", 20, "number.per.page");

		// Footprints are the records that the other actions write, so this page lists a project's
		// changes with the most recently updated first.
		Beans<Footprint> bs = Footprint.load(new BasicDBObject("projectid", projectid), new BasicDBObject("updated", -1), s, n);
		this.set(bs, s, n);

		this.set("projectid", projectid);

		this.show("/jin/project.history.html");
	}

	@Path(path = "create", login = true, access = "access.project.admin")
	public void create() {

		// A GET falls through to show the form with the user's owned circlings; a POST creates the
		// project.
		if (method.isPost()) {

			JSONObject jo = this.getJSON();

			// Only name, memo, startdate, enddate and the integers type and total come from the
			// JSON body. Status is forced to pending, so the project can hand out no records until
			// start runs. Circling comes from a request parameter, not from the body.
			Bean.V v = Bean.V.create().copy(jo, "name", "memo", "startdate", "enddate").copyInt(jo, "type", "total").set("status", Project.STATUS_PENDING)
					.set("circling", this.getLong("circling"));

			String id = Project.create(login.getId(), v);

			// The previous-object argument is null because nothing existed before the create.
			Footprint.create(id, null, login.getId(), "project/create", null, v);

			this.set("message", lang.get("create.success"));
			onGet();

			return;
		}

		/**
		 * show all the circlings
		 */

		Beans<Follower> followers = Follower.load(new BasicDBObject("uid", login.getId()).append("state", "owner"), new BasicDBObject(), 0, 100);
		// Only circlings the user follows with state owner are offered, from at most the first 100
		// follower rows. An empty or failed load leaves circlings unset.
		if (followers != null && followers.getList() != null && followers.getList().size() > 0) {
			List<Circling> circlings = new ArrayList<Circling>();
			for (Follower follower : followers.getList()) {
				// A follower whose circling cannot be resolved is skipped.
				Circling circling = follower.getCircling_obj();
				if (circling != null)
					circlings.add(circling);
			}

			this.set("circlings", circlings);
		}

		this.show("/jin/project.create.html");
	}

	/**
	 * Start.
	 */
	@Path(path = "start", login = true, access = "access.project.admin")
	public void start() {

		final String projectid = this.getString("projectid");
		String pwd = this.getString("pwd");
		String code = this.getString("code");

		JSONObject jo = new JSONObject();

		// Checks run in the order captcha, password, ownership; the first one that fails sets
		// state 201 and its message, and the later checks are skipped.
		Captcha.Result result = Captcha.verify(sid(), code);
		if (result == Captcha.Result.badcode) {

			jo.put("state", 201);
			jo.put("message", lang.get("captcha.bad"));

		} else if (result == Captcha.Result.expired) {

			jo.put("state", 201);
			jo.put("message", lang.get("captcha.expired"));

		} else if (!login.validate(pwd)) {
			jo.put("state", 201);
			jo.put("message", lang.get("password.error"));

		} else if (!Project.isOwner(projectid, login.getId())) {
			jo.put("state", 201);
			jo.put("message", lang.get("project.deny"));

		} else {

			Bean.V v = Bean.V.create("status", Project.STATUS_ONGOING).set("startdate", lang.format(System.currentTimeMillis(), "yyyy-MM-dd"));
			// p is loaded before the update, so the footprint keeps the project's earlier values,
			// and the task below builds the random list from this object.
			Project p = Project.load(projectid);

			try {
				// Start is refused while any Random record exists for the project, so a repeated
				// start cannot generate a second list.
				if (Random.exists(new BasicDBObject("projectid", projectid))) {
					jo.put("state", 201);
					jo.put("message", lang.get("project.start.failed"));
				} else {
					Project.update(projectid, v);

					Footprint.create(projectid, null, login.getId(), "project/start", p, v);

					/**
					 * generate the random list in the quenue
					 */
					new Task() {
						@Override
						public void onExecute() {
							// The list is built in a task scheduled with 10, so the JSON reply can
							// return before generation finishes, and an exception inside the task
							// does not reach the catch below.
							Random.create(p);
						}
					}.schedule(10);

					jo.put("state", 200);
					jo.put("message", lang.get("project.start.success"));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);

				// State 202 marks an exception, and its message is appended to the localized
				// failure text.
				jo.put("state", 202);
				jo.put("message", lang.get("project.start.failed") + ":" + e.getMessage());
			}
		}

		this.response(jo);

	}

	/**
	 * ended this project <br>
	 * param projectid=????<br>
	 * param pwd=???<br>
	 * param code=???<br>
	 * 
	 */
	@Path(path = "done", login = true, access = "access.project.admin")
	public void done() {

		String projectid = this.getString("projectid");
		String pwd = this.getString("pwd");
		String code = this.getString("code");

		JSONObject jo = new JSONObject();

		// The same captcha, password and ownership checks as start, in the same order.
		Captcha.Result result = Captcha.verify(sid(), code);
		if (result == Captcha.Result.badcode) {

			jo.put("state", 201);
			jo.put("message", lang.get("captcha.bad"));

		} else if (result == Captcha.Result.expired) {

			jo.put("state", 201);
			jo.put("message", lang.get("captcha.expired"));

		} else if (!login.validate(pwd)) {
			jo.put("state", 201);
			jo.put("message", lang.get("password.error"));

		} else if (!Project.isOwner(projectid, login.getId())) {
			jo.put("state", 201);
			jo.put("message", lang.get("project.deny"));

		} else {

			// Sets status done and enddate to today's date in yyyy-MM-dd form; p is loaded first
			// so the footprint keeps the earlier values.
			Bean.V v = Bean.V.create("status", Project.STATUS_DONE).set("enddate", lang.format(System.currentTimeMillis(), "yyyy-MM-dd"));

			Project p = Project.load(projectid);
			Project.update(projectid, v);

			Footprint.create(projectid, null, login.getId(), "project/done", p, v);

			jo.put("state", 200);
			jo.put("message", lang.get("project.done.success"));
		}
		this.response(jo);
	}

	/**
	 * edits the project
	 */
	@Path(path = "edit", login = true, access = "access.project.admin")
	public void edit() {

		// id names the project both for filling the form on GET and for the save on POST.
		String id = this.getString("id");

		if (method.isPost()) {

			JSONObject jo = this.getJSON();

			// Type, total and status are not copied, so an edit leaves them unchanged.
			Bean.V v = Bean.V.create().copy(jo, "name", "startdate", "enddate", "memo").set("circling", this.getLong("circling"));

			Project p = Project.load(id);
			// A user who does not own the project gets the deny message on the list page, and
			// nothing is written.
			if (!Project.isOwner(id, login.getId())) {
				set("message", lang.get("project.deny"));
				onGet();
				return;
			}
			Project.update(id, v);

			Footprint.create(id, null, login.getId(), "project/edit", p, v);
			// recount runs on the project after the update and the footprint.
			p.recount();

			this.set("message", lang.get("save.success"));
			onGet();

			return;
		}

		// On GET, the project's JSON fields fill the form.
		Project d = Project.load(id);
		this.set(d.getJSON());

		this.set("id", id);

		/**
		 * show all the circlings
		 */

		Beans<Follower> followers = Follower.load(new BasicDBObject("uid", login.getId()).append("state", "owner"), new BasicDBObject(), 0, 100);
		// The same lookup of owned circlings as in create.
		if (followers != null && followers.getList() != null && followers.getList().size() > 0) {
			List<Circling> circlings = new ArrayList<Circling>();
			for (Follower follower : followers.getList()) {
				Circling circling = follower.getCircling_obj();
				if (circling != null)
					circlings.add(circling);
			}

			this.set("circlings", circlings);
		}
		this.show("/jin/project.edit.html");

	}

}
