// Stands in for the framework: work done once on a background thread.
package org.jalrezo.core.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Task implements Runnable {

	static Log log = LogFactory.getLog(Task.class);

	static ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "task");
		t.setDaemon(true);
		return t;
	});

	public abstract void onExecute();

	public void run() {
		try {
			onExecute();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	public void schedule(long ms) {
		executor.schedule(this, ms, TimeUnit.MILLISECONDS);
	}

}
