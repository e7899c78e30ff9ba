/*
 * Serves a project's random records to the doctors and clerks assigned to it; a user counts as
 * assigned when a Doctor record for the project has a mobile equal to the login name. onGet lists
 * that doctor's own records. get draws a new record for a patient from a running project, and out
 * and done close an ongoing record with a memo. These three actions reply with JSON, state 200 or
 * 201, only after the captcha and then the password pass. Each success schedules a task that
 * recounts the project and the center, and out and done also record a Footprint.
 */
package org.jalrezo.ratjin.web.jin;

import com.mongodb.BasicDBObject;

import net.sf.json.JSONObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.X;
import org.jalrezo.core.task.Task;
import org.jalrezo.framework.web.Model;
import org.jalrezo.framework.web.Path;
import org.jalrezo.ratjin.bean.Center;
import org.jalrezo.ratjin.bean.Doctor;
import org.jalrezo.ratjin.bean.Footprint;
import org.jalrezo.ratjin.bean.Project;
import org.jalrezo.ratjin.bean.Random;
import org.jalrezo.utils.image.Captcha;

public class random extends Model {

	/**
	 * Lists the randoms of the current doctor in the project.
	 */
	@Path(login = true)
	public void onGet() {
		String projectid = this.getString("projectid");

		set("projectid", projectid);

		Project p = Project.load(projectid);

		String mobile = login.getName();
		// Access rests on a Doctor record for this project with the user's mobile; without one,
		// the request gets a JSON denial instead of a page.
		Doctor d = Doctor.load(new BasicDBObject("projectid", projectid).append("mobile", mobile));
		if (d == null) {
			JSONObject jo = new JSONObject();
			jo.put("state", 201);
			jo.put("message", lang.get("random.project.deny"));
			this.response(jo);
			return;
		}

		set("project", p);

		set("center", d.getCenter_obj());

		int s = this.getInt("s");
		int n = this.getInt("n", 20, "number.per.page");

		// Only records tied to this doctor's id are listed, with the highest no first.
		Beans<Random> bs = Random.load(new BasicDBObject("projectid", projectid).append("doctorid", d.getId()),
				new BasicDBObject("no", -1), s, n);
		set(bs, s, n);

		// a clerk gets another page
		if (d.isDoctor()) {
			this.show("/jin/random.doctor.html");
		} else {
			this.show("/jin/random.clerk.html");
		}

	}

	/**
	 * check for reject
	 */
	@Path(login = true, path = "out")
	public void out() {
		// id is the Random record to close, and memo is required because it is stored with the
		// record as the reason.
		long rid = getLong("id");
		final String memo = getString("memo");
		String pwd = this.getString("pwd");
		String code = this.getString("code");

		JSONObject jo = new JSONObject();

		// Checks run in the order captcha, password, non-empty memo; the first one that fails sets
		// state 201 and its message.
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

		} else if (X.isEmpty(memo)) {
			jo.put("state", 201);
			jo.put("message", lang.get("random.memo.error"));

		} else {

			final Random r = Random.load(rid);

			if (r == null) {
				jo.put("state", 201);
				jo.put("message", lang.get("random.invalid"));
			} else {
				Doctor d = r.getDoctor_obj();
				// Only the doctor assigned to the record, matched by mobile against the login
				// name, may close it; a record with no doctor is refused as not self.
				if (d != null && X.isSame(login.getName(), d.getMobile())) {

					// Only an ongoing record can be marked out, so a record that is already out or
					// done stays as it is.
					if (r.getStatus() != Random.STATUS_ONGOING) {
						jo.put("state", 201);
						jo.put("message", lang.get("random.state.notongoing"));
					} else {
						// enddate keeps hours and minutes (yyyy-MM-dd HH:mm), unlike the day-only
						// project dates.
						Bean.V v = Bean.V.create("status", Random.STATUS_OUT).set("memo", memo)
								.set("enddate", lang.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));

						Random.update(rid, v);

						// r holds the record as loaded before the update, so the footprint keeps
						// its earlier status.
						Footprint.create(r.getProjectid(), r.getCenterid(), login.getId(), "user/out", r, v);

						jo.put("state", 200);

						// The reply repeats the record's no, ssid and group. The group label is
						// looked up under random.group_ plus the group value, so group 1 reads
						// random.group_1.
						StringBuilder sb = new StringBuilder();
						sb.append(lang.get("random.no")).append(":").append(r.getNo()).append(";");
						sb.append(lang.get("random.ssid")).append(":").append(r.getSsid()).append(";");
						sb.append(lang.get("random.group")).append(":").append(lang.get("random.group_" + r.getGroup()))
								.append(".");

						jo.put("message", sb.toString());

						// Recounting runs in a task scheduled with 10, and the center and project
						// are reached through r.
						new Task() {
							@Override
							public void onExecute() {
								// recount the center/project
								r.getCenter_obj().recount();
								r.getProject_obj().recount();
							}
						}.schedule(10);
					}
				} else {
					jo.put("state", 201);
					jo.put("message", lang.get("random.error.notself"));
				}
			}
		}

		this.response(jo);

	}

	/**
	 * param projectid=???&birthday=???&sex=???&pwd=???&code=???
	 */
	@Path(login = true, path = "get")
	public void get() {

		String projectid = this.getString("projectid");
		String birthday = this.getString("birthday");
		String sex = this.getString("sex");
		String pwd = this.getString("pwd");
		String code = this.getString("code");

		JSONObject jo = new JSONObject();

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

		} else {

			// Records are handed out only when the project exists and is not pending, frozen or
			// done; any other status, such as ongoing, passes.
			final Project p = Project.load(projectid);

			if (p == null) {
				jo.put("state", 201);
				jo.put("message", lang.get("random.project.notfound"));
			} else if (p.getStatus() == Project.STATUS_PENDING) {
				jo.put("state", 201);
				jo.put("message", lang.get("random.project.error.notstart"));
			} else if (p.getStatus() == Project.STATUS_FREEZE) {
				jo.put("state", 201);
				jo.put("message", lang.get("random.project.error.freeze"));
			} else if (p.getStatus() == Project.STATUS_DONE) {
				jo.put("state", 201);
				jo.put("message", lang.get("random.project.error.done"));
			} else {

				// The caller must be registered by mobile as a doctor of this project; the new
				// record is tied to that doctor's id and center.
				Doctor d = Doctor.load(new BasicDBObject("projectid", projectid).append("mobile", login.getName()));

				if (d == null) {
					jo.put("state", 201);
					jo.put("message", lang.get("random.project.deny"));

				} else {

					final Center center = d.getCenter_obj();

					// Random.get receives the project, the doctor's center, the user id and the
					// doctor id, together with the patient's birthday and sex, status ongoing and
					// a start time in minutes; a null result is reported as an unknown error.
					Random r = Random.get(projectid, d.getCenterid(), login.getId(), d.getId(),
							Bean.V.create("birthday", birthday).set("sex", sex).set("status", Random.STATUS_ONGOING)
									.set("startdate", lang.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")));

					if (r == null) {
						jo.put("state", 201);
						jo.put("message", lang.get("random.project.error.unknown"));
					} else {

						// p and center are final so this anonymous task can use them after the
						// reply is sent.
						new Task() {
							@Override
							public void onExecute() {
								// recount the project/center
								p.recount();
								center.recount();
							}
						}.schedule(10);

						StringBuilder sb = new StringBuilder();
						sb.append(lang.get("random.no")).append(":").append(r.getNo()).append(";");
						sb.append(lang.get("random.ssid")).append(":").append(r.getSsid()).append(";");
						// The end of the message depends on project type: type 0 shows the group
						// label, types 1 and 2 show the drug number, and any other type stops
						// after the ssid.
						if (p.getType() == 0) {
							sb.append(lang.get("random.group")).append(":").append(lang.get("random.group_" + r.getGroup()))
									.append(".");
						} else if (p.getType() == 1) {
							sb.append(lang.get("random.drugno")).append(":").append(r.getDrugno()).append(".");
						} else if (p.getType() == 2) {
							sb.append(lang.get("random.drugno")).append(":").append(r.getDrugno()).append(".");
						}
						jo.put("message", sb.toString());

						jo.put("state", 200);
					}

				}
			}
		}

		this.response(jo);

	}

	/**
	 * marks the random as done
	 */
	@Path(login = true, path = "done")
	public void done() {
		// Takes the same parameters and runs the same checks as out; only the status written and
		// the reply differ.
		long rid = getLong("id");
		final String memo = getString("memo");
		String pwd = this.getString("pwd");
		String code = this.getString("code");

		JSONObject jo = new JSONObject();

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

		} else if (X.isEmpty(memo)) {
			jo.put("state", 201);
			jo.put("message", lang.get("random.memo.error"));

		} else {

			final Random r = Random.load(rid);

			if (r == null) {
				jo.put("state", 201);
				jo.put("message", lang.get("random.invalid"));
			} else {
				Doctor d = r.getDoctor_obj();
				if (d != null && X.isSame(login.getName(), d.getMobile())) {

					// As in out, only an ongoing record changes; here the status becomes done, the
					// footprint action is user/done, and the reply ends with the random.status_3
					// text instead of the group.
					if (r.getStatus() != Random.STATUS_ONGOING) {
						jo.put("state", 201);
						jo.put("message", lang.get("random.state.notongoing"));
					} else {
						Bean.V v = Bean.V.create("status", Random.STATUS_DONE).set("memo", memo)
								.set("enddate", lang.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));

						Random.update(rid, v);

						Footprint.create(r.getProjectid(), r.getCenterid(), login.getId(), "user/done", r, v);

						jo.put("state", 200);

						StringBuilder sb = new StringBuilder();
						sb.append(lang.get("random.no")).append(":").append(r.getNo()).append(";");
						sb.append(lang.get("random.ssid")).append(":").append(r.getSsid()).append(";");
						sb.append(lang.get("random.status_3"));

						jo.put("message", sb.toString());

						// The same recount task as in out, reaching the center and project through
						// r.
						new Task() {
							@Override
							public void onExecute() {
								// recount the center/project
								r.getCenter_obj().recount();
								r.getProject_obj().recount();
							}
						}.schedule(10);
					}
				} else {
					jo.put("state", 201);
					jo.put("message", lang.get("random.error.notself"));
				}
			}
		}

		this.response(jo);

	}

}
