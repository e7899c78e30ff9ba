/*
 * Manages a project's clerks, which are stored as Doctor records of type clerk and can be narrowed
 * to one center. Creating a clerk also ties the mobile number to a User account. A new account
 * with a four-digit password is made if none exists, the user joins the chosen circlings, and a
 * background Task later sends an SMS and an optional email. Create and edit posts check project
 * ownership first and end with onGet, so success renders the clerk list. The create and edit forms
 * offer the circlings that the logged-in user owns.
 */
package org.jalrezo.ratjin.web.jin;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.UID;
import org.jalrezo.core.bean.X;
import org.jalrezo.core.task.Task;
import org.jalrezo.forum.bean.Circling;
import org.jalrezo.forum.bean.Follower;
import org.jalrezo.framework.bean.User;
import org.jalrezo.framework.noti.Email;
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

		String projectid = getString("projectid");
		Project p = Project.load(projectid);
		set("project", p);
		set("projectid", projectid);

		// Clerks share the Doctor collection with doctors, so this type value is what keeps
		// doctors out of the list.
		BasicDBObject q = new BasicDBObject("projectid", projectid).append("type", "clerk");

		String centerid = getString("centerid");
		// A centerid narrows the list to one center and puts that center on the page.
		if (!X.isEmpty(centerid)) {
			Center c = Center.load(centerid);
			set("centerid", centerid);
			set("center", c);

			q.append("centerid", centerid);
		}

		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		String name = getString("name");
		if (!X.isEmpty(name) && path == null) {
			// match the name as literal text, case insensitive
			Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
			// Matches the text anywhere in the name, ignoring case.
			q.append("name", pattern);
			set("name", name);
		}

		Beans<Doctor> bs = Doctor.load(q, new BasicDBObject("name", 1), s, n);
		set(bs, s, n);

		query.path("/jin/clerk");
		show("/jin/clerk.index.html");

	}

	@Path(path = "create", login = true, access = "access.project.admin")
	public void create() {

		if (method.isPost()) {

			JSONObject jo = getJSON();

			String projectid = getString("projectid");

			// The mobile number serves twice: it must be unique among the project's records, and
			// it is the key for the User lookup below.
			String mobile = getString("mobile");
			// Neither failing branch calls onGet, so control drops to the form code below and the
			// create form comes back with the message. On a duplicate, the posted JSON is set
			// again so the fields stay filled.
			if (!Project.isOwner(projectid, login.getId())) {
				set("message", lang.get("project.deny"));
			} else if (Doctor.exists(new BasicDBObject("projectid", projectid).append("mobile", mobile))) {
				set("message", lang.get("doctor.error.exists"));
				set(getJSON());
			} else {

				Bean.V v = Bean.V.create().copy(jo, "mobile", "name", "email", "memo", "centerid", "projectid");

				String centerid = getString("centerid");
				Project p = Project.load(projectid);

				// Storing type clerk places the record in this list rather than the doctor list.
				Doctor.create(v.set("type", "clerk"));
				Footprint.create(projectid, centerid, login.getId(), "clerk/create", null, v);

				set("message", lang.get("create.success"));
				// Both recounts run after the insert, so the project and center counts include the
				// new clerk.
				p.recount();

				Center c = Center.load(centerid);
				c.recount();

				String[] circlings = this.getStrings("circling");

				String email = getString("email");
				// If no account exists for this mobile, a new one is created with the mobile as
				// its name and the form name as its nickname.
				User u = User.load(mobile);
				if (u == null) {

					String name = getString("name");

					// This four-digit numeric code becomes the new account's password and is sent
					// only in the invite SMS.
					String code = UID.digital(4);
					long uid = User.create(Bean.V.create("name", mobile).set("nickname", name).set("password", code));

					// For each selected circling, the user is added as an accepted follower and
					// the circling is repaired.
					if (circlings != null) {
						for (String c1 : circlings) {
							long cid = X.toLong(c1, -1);
							Follower.create(uid, cid, Bean.V.create("state", "accepted").set("name", name));
							Circling.repair(cid);
						}
					}

					JSONObject jo1 = new JSONObject();
					jo1.put("code", code);
					jo1.put("project", p.getName());
					jo1.put("templatecode", "invite_clerk");
					// Messages go out from a Task scheduled with a delay of 10, so the response
					// does not wait for SMS or email; the anonymous class reads mobile, email and
					// jo1, which therefore stay effectively final.
					new Task() {
						public void onExecute() {
							Sms.send(mobile, jo1);

							if (!X.isEmpty(email)) {
								Email.send(lang.get("invite_clerk_subject"), lang.get("invite_clerk_body"), email);
							}
						}
					}.schedule(10);

				} else {

					// For an existing account, the follower name comes from the account's
					// nickname, not from the form.
					if (circlings != null) {
						for (String c1 : circlings) {
							long cid = X.toLong(c1, -1);
							Follower.create(u.getId(), cid,
									Bean.V.create("state", "accepted").set("name", u.getNickname()));
							Circling.repair(cid);
						}
					}

					// This message carries no code because the existing account's password is left
					// unchanged.
					JSONObject jo1 = new JSONObject();
					jo1.put("project", p.getName());
					jo1.put("templatecode", "add_project_clerk");
					new Task() {
						public void onExecute() {
							Sms.send(mobile, jo1);

							if (!X.isEmpty(email)) {
								Email.send(lang.get("add_project_clerk_subject"), lang.get("add_project_clerk_body"),
										email);
							}
						}
					}.schedule(10);

				}

				onGet();
				return;
			}

		}

		String projectid = getString("projectid");
		Project p = Project.load(projectid);
		set("project", p);
		set("projectid", projectid);

		String centerid = getString("centerid");
		set("centerid", centerid);

		// Only centers of type 0 or 2 are offered for clerks, up to 1000 sorted by name.
		BasicDBList list = new BasicDBList();
		list.add(new BasicDBObject("type", 0));
		list.add(new BasicDBObject("type", 2));
		Beans<Center> bs = Center.load(new BasicDBObject("projectid", projectid).append("$or", list),
				new BasicDBObject("name", 1), 0, 1000);
		if (bs != null) {
			set("centers", bs.getList());
		}

		// Up to 100 follower rows where the user is the owner are read, and rows whose circling
		// cannot be loaded are skipped.
		Beans<Follower> followers = Follower.load(
				new BasicDBObject("uid", login.getId()).append("state", "owner"),
				new BasicDBObject(), 0, 100);
		if (followers != null && followers.getList() != null && followers.getList().size() > 0) {

			List<Circling> circlings = new ArrayList<Circling>();
			for (Follower follower : followers.getList()) {
				Circling circling = follower.getCircling_obj();
				if (circling != null) {
					circlings.add(circling);
				}

			}
			set("circlings", circlings);

		}

		show("/jin/clerk.create.html");

	}

	@Path(path = "edit", login = true, access = "access.project.admin")
	public void edit() {

		String id = getString("id");

		if (method.isPost()) {
			JSONObject jo = getJSON();
			// Only name, email, memo and the HTML content change; mobile, project and center stay
			// fixed.
			Bean.V v = Bean.V.create().copy(jo, "name", "email", "memo");
			v.set("content", getHtml("content"));

			Doctor d = Doctor.load(id);
			// Ownership is checked against the stored record's project, not against a request
			// parameter.
			if (d == null || !Project.isOwner(d.getProjectid(), login.getId())) {
				set("message", lang.get("project.deny"));
				onGet();
				return;
			}
			Doctor.update(id, v);

			// Circlings are joined only when an account exists for the stored mobile; the follower
			// name comes from the request.
			User u = User.load(d.getMobile());

			String[] circlings = this.getStrings("circling");
			if (u != null && circlings != null) {
				for (String c1 : circlings) {
					long cid = X.toLong(c1, -1);
					Follower.create(u.getId(), cid, Bean.V.create("state", "accepted").set("name", getString("name")));
					Circling.repair(cid);
				}
			}

			set("message", lang.get("save.success"));

			onGet();
			return;
		}

		// For a GET, the form shows the record with its project, center and matching user account.
		Doctor d = Doctor.load(id);
		set(d.getJSON());
		set("id", id);
		set("projectid", d.getProjectid());
		set("project", d.getProject_obj());
		set("centerid", d.getCenterid());
		set("center", d.getCenter_obj());

		User u = User.load(d.getMobile());
		set("u", u);

		Beans<Follower> followers = Follower.load(
				new BasicDBObject("uid", login.getId()).append("state", "owner"),
				new BasicDBObject(), 0, 100);
		if (followers != null && followers.getList() != null && followers.getList().size() > 0) {

			List<Circling> circlings = new ArrayList<Circling>();
			for (Follower follower : followers.getList()) {
				Circling circling = follower.getCircling_obj();
				if (circling != null) {
					circlings.add(circling);
				}

			}
			set("circlings", circlings);

		}

		show("/jin/clerk.edit.html");

	}

}
