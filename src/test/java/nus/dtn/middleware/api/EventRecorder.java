package nus.dtn.middleware.api;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hears every kind of event as a line of words (kind, type, then names), and waits for those a
 * test expects.
 */
class EventRecorder implements MiddlewareListener, ComponentListener, InterfaceListener {

	/**
	 * Listener calls add here while the test thread polls, so the queue must be thread-safe; being
	 * unbounded, add never blocks or fails.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	public void onMiddlewareEvent(MiddlewareEvent event) {
		heard.add("middleware " + event.getEventType());
	}

	public void onComponentEvent(ComponentEvent event) {
		heard.add("component " + event.getEventType() + " " + event.getComponentName());
	}

	public void onInterfaceEvent(InterfaceEvent event) {
		// A missing config name shows as "null".
		heard.add("interface " + event.getEventType() + " " + event.getInterfaceName() + " "
				+ event.getComponentName() + " " + event.getConfigName());
	}

	/** The next event heard. */
	String next() throws InterruptedException {
		// Each wait is bounded, so a missing event fails the test instead of hanging it.
		String event = heard.poll(20, TimeUnit.SECONDS);
		assertNotNull("No more events", event);
		return event;
	}

	/** Waits for the next event that starts with these words, passing over those before it. */
	String await(String words) throws InterruptedException {
		String event;
		// Events passed over are dropped and do not appear in rest().
		do {
			event = next();
		} while (!event.startsWith(words));
		return event;
	}

	/** The events heard and not yet awaited. */
	List<String> rest() {
		List<String> rest = new ArrayList<String>();
		heard.drainTo(rest);
		return rest;
	}
}
