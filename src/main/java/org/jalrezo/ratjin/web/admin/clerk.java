/*
 * Admin pages for clerks, stored as Doctor records whose type is "clerk". onGet lists them for a
 * project, optionally narrowed to one center and to a name substring. On GET, create shows a form
 * listing eligible centers. On POST it stores the clerk, logs a Footprint and recounts the project
 * and center. It then texts the mobile number, creating a user account first when none exists, and
 * renders the list again. edit updates name, email, memo and content.
 */
package org.jalrezo.ratjin.web.admin;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.UID;
import org.jalrezo.core.bean.X;
import org.jalrezo.framework.bean.User;
import org.jalrezo.framework.noti.Sms;
import org.jalrezo.framework.web.Model;
import org.jalrezo.framework.web.Path;
import org.jalrezo.ratjin.bean.Center;
import org.jalrezo.ratjin.bean.Doctor;
import org.jalrezo.ratjin.bean.Footprint;
import org.jalrezo.ratjin.bean.Project;

public class clerk extends Model {

	@Path(login = true, access = "access.project.admin")
	public void onGet() {
		String projectid = this.getString("projectid");
		Project p = Project.load(projectid);
		set("project", p);
		set("projectid", projectid);

		// Filtering on type keeps doctors, which share the Doctor store, out of this list.
		BasicDBObject q = new BasicDBObject("projectid", projectid).append("type", "clerk");
		String centerid = this.getString("centerid");
		if (!X.isEmpty(centerid)) {
			Center c = Center.load(centerid);

			set("centerid", centerid);
			set("center", c);

			q.append("centerid", centerid);
		}

		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		String name = this.getString("name");
		if (!X.isEmpty(name) && path == null) {
			Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
			q.append("name", pattern);

			set("name", name);
		}

		Beans<Doctor> bs = Doctor.load(q, new BasicDBObject("name", 1), s, n);

		set(bs, s, n);

		this.show("/admin/clerk.index.html");
	}

	/**
	 * Detail.
	 */
	@Path(path = "detail", login = true, access = "access.project.admin")
	public void detail() {
		String id = getString("id");
		Doctor d = Doctor.load(id);
		set("b", d);
		set("id", id);

		this.show("/admin/clerk.detail.html");
	}

	@Path(path = "create", login = true, access = "access.project.admin")
	public void create() {
		if (method.isPost()) {
			JSONObject jo = getJSON();
			// Field values come from the JSON body, while projectid, centerid, mobile and name
			// below are read as request parameters; both must agree for the Footprint, recount and
			// SMS to target the new clerk.
			Bean.V v = Bean.V.create().copy(jo, "mobile", "name", "email", "memo", "centerid", "projectid");
			String projectid = getString("projectid");
			String centerid = this.getString("centerid");

			Project p = Project.load(projectid);

			Doctor.create(v.set("type", "clerk"));

			Footprint.create(projectid, centerid, this.login.getId(), "clerk/create", null, v);

			this.set("message", lang.get("create.success"));

			p.recount();

			Center c = Center.load(centerid);
			c.recount();

			String mobile = this.getString("mobile");
			User u = User.load(mobile);
			// With no account for this mobile, one is created whose login name is the mobile and
			// whose password is the UID.digital(4) code, and that code goes out in the
			// invite_clerk SMS. An existing user only gets the add_project_clerk notice, without a
			// code.
			if (u == null) {
				String name = this.getString("name");
				String code = UID.digital(4);

				User.create(Bean.V.create("name", mobile).set("nickname", name).set("password", code));

				JSONObject jo1 = new JSONObject();
				jo1.put("code", code);
				jo1.put("project", p.getName());
				jo1.put("templatecode", "invite_clerk");
				Sms.send(mobile, jo1);
			} else {

				JSONObject jo1 = new JSONObject();
				jo1.put("project", p.getName());
				jo1.put("templatecode", "add_project_clerk");
				Sms.send(mobile, jo1);
			}

			this.onGet();
			return;
		}

		String projectid = this.getString("projectid");
		Project p = Project.load(projectid);
		set("project", p);
		set("projectid", projectid);

		String centerid = this.getString("centerid");
		set("centerid", centerid);

		// Only centers of type 0 or 2 in this project are offered, sorted by name and capped at
		// the first 1000.
		BasicDBList list = new BasicDBList();
		list.add(new BasicDBObject("type", 0));
		list.add(new BasicDBObject("type", 2));
		Beans<Center> bs = Center.load(new BasicDBObject("projectid", projectid).append("$or", list),
				new BasicDBObject("name", 1), 0, 1000);

		if (bs != null) {
			set("centers", bs.getList());
		}

		show("/admin/clerk.create.html");
	}

	@Path(path = "edit", login = true, access = "access.project.admin")
	public void edit() {
		String id = this.getString("id");
		if (method.isPost()) {

			JSONObject jo = getJSON();
			Bean.V v = Bean.V.create().copy(jo, "name", "email", "memo");

			// content is read separately with getHtml instead of being copied from the JSON body
			// with the other fields.
			v.set("content", getHtml("content"));

			Doctor.update(id, v);
			this.set("message", lang.get("save.success"));
			onGet();
			return;
		}

		Doctor d = Doctor.load(id);
		set(d.getJSON());

		set("id", id);
		set("projectid", d.getProjectid());
		set("project", d.getProject_obj());
		set("centerid", d.getCenterid());
		set("center", d.getCenter_obj());

		show("/admin/clerk.edit.html");
	}
}
