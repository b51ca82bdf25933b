package com.hsyco;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

/*
 * Stand-in for the automation server's part: loads drivers.<name>.Driver, calls init with the
 * key=value options, then loop() again and again. Each "name=value" line on standard input is
 * queued and handed to command() between loops. When the driver calls exit(), or standard input
 * ends, end() is called and the process ends.
 * Usage: java com.hsyco.Runner <driver> [key=value ...]
 */
public class Runner {
	private static final String[] END_OF_INPUT = new String[0];

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Runner <driver> [key=value ...]");
			System.exit(2);
		}
		String name = args[0];
		HashMap<String, String> options = new HashMap<String, String>();
		for (int index = 1; index < args.length; ++index) {
			int split = args[index].indexOf('=');
			if (split > 0) {
				options.put(args[index].substring(0, split), args[index].substring(split + 1));
			}
		}

		Class<?> driverClass = Class.forName("drivers." + name + ".Driver");
		driverBase driver = (driverBase) driverClass.getDeclaredConstructor().newInstance();
		if (!driver.init(name, options)) {
			System.err.println(name + ": init failed");
			System.exit(1);
		}

		ArrayBlockingQueue<String[]> commands = new ArrayBlockingQueue<String[]>(driverClass.getField("COMMANDSQUEUESIZE").getInt(null));
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null) {
					int split = line.indexOf('=');
					if (split > 0) {
						commands.put(new String[] { line.substring(0, split), line.substring(split + 1) });
					} else if (line.length() > 0) {
						System.err.println(name + ": not a command, name=value expected: " + line);
					}
				}
				commands.put(END_OF_INPUT);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();

		boolean running = true;
		while (running && !driver.exitRequested) {
			driver.loop();
			String[] command;
			while (running && !driver.exitRequested && (command = commands.poll()) != null) {
				if (command == END_OF_INPUT) {
					running = false;
				} else {
					driver.command(command[0], command[1]);
				}
			}
		}
		driver.end();
		System.exit(0);
	}
}
