// Stands in for the SMS gateway: writes the recipient and the message to the log.
package org.jalrezo.framework.noti;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Sms {

	static Log log = LogFactory.getLog(Sms.class);

	public static void send(String mobile, JSONObject values) {
		log.info("sms to " + mobile + ": " + values);
	}

}
