/*
 * Renders the user home page for any logged-in user, with no further access check.
 */
package org.jalrezo.ratjin.web.jin;

import org.jalrezo.framework.web.Model;
import org.jalrezo.framework.web.Path;

/**
 * the default home page
 * 
 */
public class index extends Model {

	@Path(login = true)
	public void home() {
		show("/jin/user.home.html");
	}

}
