/*
 * Lifecycle listener for the ratjin web module: onStart only writes an info log line, and onStop,
 * uninstall and upgrade do nothing.
 */
package org.jalrezo.ratjin.web;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jalrezo.framework.web.IListener;
import org.jalrezo.framework.web.Module;

public class JinListener implements IListener {

	static Log log = LogFactory.getLog(JinListener.class);

	@Override
	public void onStart(Configuration conf, Module m) {
		log.info("jin is starting ...");
	}

	@Override
	public void onStop() {
	}

	@Override
	public void uninstall(Configuration conf, Module m) {
	}

	@Override
	public void upgrade(Configuration conf, Module m) {
	}

}
