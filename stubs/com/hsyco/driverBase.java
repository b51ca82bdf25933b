package com.hsyco;

import java.util.HashMap;

/*
 * Stand-in for the automation server's driver base class, which the real server brings with it.
 * It holds the server's I/O state and prints each event on standard output as "<id>.<name>=<value>";
 * logs go to standard error. Only what the drivers call, and what the server calls on a driver.
 */
public abstract class driverBase {
	private static final HashMap<String, String> ioState = new HashMap<String, String>();
	private String id = null;
	volatile boolean exitRequested = false;

	public abstract boolean init(String id, HashMap<String, String> options);

	public abstract boolean loop();

	public abstract boolean end();

	public abstract void command(String name, String value);

	public void init(String id) {
		this.id = id;
	}

	// Sets the datapoint and raises an event only when the value differs from the one held.
	public void ioWrite(String name, String value) {
		String previous;
		synchronized (ioState) {
			previous = ioState.put(id + "." + name, value);
		}
		if (!value.equals(previous)) {
			System.out.println(id + "." + name + "=" + value);
		}
	}

	public void ioWriteNoEvents(String name, String value) {
		synchronized (ioState) {
			ioState.put(id + "." + name, value);
		}
	}

	public void errorLog(String text) {
		System.err.println(text);
	}

	public void messageLog(String text) {
		System.err.println(text);
	}

	public void sleep(long millis) {
		try {
			if (millis > 0) {
				Thread.sleep(millis);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// Asks the server to stop; the runner calls end() after this.
	public void exit() {
		exitRequested = true;
		System.err.println(id + ": stop requested");
	}
}
