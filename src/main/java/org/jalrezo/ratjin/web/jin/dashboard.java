/*
 * Renders the dashboard with the number of projects the logged-in user owns.
 */
package org.jalrezo.ratjin.web.jin;

import com.mongodb.BasicDBObject;

import org.jalrezo.core.bean.Beans;
import org.jalrezo.framework.web.Model;
import org.jalrezo.framework.web.Path;
import org.jalrezo.ratjin.bean.Project;

public class dashboard extends Model {

	@Path(login = true, access = "access.project.admin")
	public void onGet() {

		// Only one row is asked for because just the total count is used.
		Beans<Project> bs = Project.load(new BasicDBObject("owner", login.getId()), 0, 1);
		if (bs != null) {
			set("projects", bs.getTotal());
		}

		show("/jin/dashboard.html");
	}

}
