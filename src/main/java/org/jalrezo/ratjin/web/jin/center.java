/*
 * Lists, creates, edits and deletes the centers of one project, and shows each center's change
 * history. Every handler needs a login and project-admin access. Delete, create posts and edit
 * posts also check that the logged-in user owns the center's project. Successful create and edit
 * posts record a Footprint entry and then call onGet, so the reply to the post is the refreshed
 * center list. Delete answers with JSON instead of a page.
 */
package org.jalrezo.ratjin.web.jin;

import com.mongodb.BasicDBObject;

import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.jalrezo.core.bean.Bean;
import org.jalrezo.core.bean.Beans;
import org.jalrezo.core.bean.X;
import org.jalrezo.framework.web.Model;
import org.jalrezo.framework.web.Path;
import org.jalrezo.ratjin.bean.Center;
import org.jalrezo.ratjin.bean.Footprint;
import org.jalrezo.ratjin.bean.Project;

public class center extends Model {

	@Path(login = true, access = "access.project.admin")
	public void onGet() {

		String projectid = getString("projectid");
		Project p = Project.load(projectid);
		set("project", p);
		set("projectid", projectid);

		// s and n are passed to the query as its offset and row count, and to set so the page can
		// draw paging; n is read with 20 and a config key as extra arguments.
		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		BasicDBObject q = new BasicDBObject("projectid", projectid);

		String name = getString("name");
		// The name filter is added only while the inherited path field is null; otherwise a name
		// parameter leaves the list unfiltered.
		if (!X.isEmpty(name) && path == null) {
			// match the name as literal text, case insensitive
			Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
			// The quoted pattern has no anchors, so it matches anywhere in the stored name: "li"
			// finds both "Ali" and "LINDA", while "a.b" matches only a literal dot.
			q.append("name", pattern);
			set("name", name);
		}

		Beans<Center> bs = Center.load(q, new BasicDBObject("name", 1), s, n);
		set(bs, s, n);

		query.path("/jin/center");
		show("/jin/center.manager.html");

	}

	@Path(path = "delete", login = true, access = "access.project.admin")
	public void delete() {

		String id = getString("id");
		Center c = Center.load(id);

		JSONObject jo = new JSONObject();
		// A missing center and a center in a project the user does not own get the same 201 reply,
		// so the caller cannot tell the two apart.
		if (c == null || !Project.isOwner(c.getProjectid(), login.getId())) {
			jo.put("state", 201);
			jo.put("message", lang.get("project.deny"));
			response(jo);
			return;
		}
		// Rows are removed by _id with no further check, which is why the ownership test above
		// must come first.
		Bean.delete(new BasicDBObject("_id", id), Center.class);
		jo.put("state", 200);

		response(jo);

	}

	@Path(path = "create", login = true, access = "access.project.admin")
	public void create() {

		if (method.isPost()) {
			JSONObject jo = getJSON();
			// Only name, memo, projectid and an integer type are taken from the posted JSON;
			// nothing else in the body reaches the new record.
			Bean.V v = Bean.V.create().copy(jo, "name", "memo", "projectid").copyInt(jo, "type");

			String projectid = getString("projectid");
			Project p = Project.load(projectid);
			// On denial the message is set and onGet renders the list, so nothing is created.
			if (!Project.isOwner(projectid, login.getId())) {
				set("message", lang.get("project.deny"));
				onGet();
				return;
			}

			String id = Center.create(v);

			// A null before-state with v as the change marks this footprint as a creation.
			Footprint.create(projectid, id, login.getId(), "center/create", null, v);

			set("message", lang.get("create.success"));
			// The recount runs after the insert so the project's totals include the new center.
			p.recount();

			onGet();
			return;
		}

		String projectid = getString("projectid");
		Project p = Project.load(projectid);
		set("project", p);
		set("projectid", projectid);

		show("/jin/center.create.html");

	}

	@Path(path = "edit", login = true, access = "access.project.admin")
	public void edit() {

		String id = getString("id");

		if (method.isPost()) {
			JSONObject jo = getJSON();
			// projectid is not copied here, so an edit cannot move a center to another project.
			Bean.V v = Bean.V.create().copy(jo, "name", "memo").copyInt(jo, "type");

			Center c = Center.load(id);
			if (c == null || !Project.isOwner(c.getProjectid(), login.getId())) {
				set("message", lang.get("project.deny"));
				onGet();
				return;
			}
			Center.update(id, v);
			// This footprint gets the center as it was loaded before the update, so the history
			// can show the old values next to the new ones.
			Footprint.create(c.getProjectid(), id, login.getId(), "center/edit", c, v);

			c.recount();

			set("message", lang.get("save.success"));

			onGet();
			return;
		}

		// For a GET, the stored center's JSON fills the edit form, and its project object is shown
		// with it.
		Center d = Center.load(id);
		set(d.getJSON());
		set("id", id);
		set("projectid", getString("projectid"));
		set("project", d.getProject_obj());

		show("/jin/center.edit.html");

	}

	@Path(path = "history", login = true, access = "access.project.admin")
	public void history() {
		String projectid = getString("projectid");
		String centerid = getString("centerid");

		int s = getInt("s");
		int n = getInt("n", 20, "number.per.page");

		// The history is filtered by both project and center and sorted by updated descending, so
		// the newest change comes first.
		Beans<Footprint> bs = Footprint.load(new BasicDBObject("projectid", projectid).append("centerid", centerid),
				new BasicDBObject("updated", -1), s, n);

		set(bs, s, n);
		set("projectid", projectid);
		set("centerid", centerid);

		show("/jin/center.history.html");
	}

}
