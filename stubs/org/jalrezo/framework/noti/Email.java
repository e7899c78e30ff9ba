// Stands in for the e-mail gateway: writes the recipient and the message to the log.
package org.jalrezo.framework.noti;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Email {

	static Log log = LogFactory.getLog(Email.class);

	public static void send(String subject, String body, String to) {
		log.info("email to " + to + ": " + subject + "\n" + body);
	}

}
