package drivers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

/*
 * Test helper: the files under the /sys stand-in, and the events and logs that the driverBase
 * stand-in prints.
 */
public class Harness {
	private static final PrintStream stdout = System.out;
	private static final PrintStream stderr = System.err;
	private static ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static ByteArrayOutputStream err = new ByteArrayOutputStream();

	static {
		if (new File("/sys/kernel").exists()) {
			throw new IllegalStateException("tests run under the /sys stand-in only: mvn test");
		}
	}

	// The driver options from key, value pairs.
	public static HashMap<String, String> options(String... pairs) {
		HashMap<String, String> options = new HashMap<String, String>();
		for (int index = 0; index < pairs.length; index += 2) {
			options.put(pairs[index], pairs[index + 1]);
		}
		return options;
	}

	public static void capture() {
		out.reset();
		err.reset();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	public static void release() {
		System.setOut(stdout);
		System.setErr(stderr);
	}

	// The events printed since the last call, as a sorted set of "<id>.<name>=<value>" lines.
	public static TreeSet<String> events() {
		String text = out.toString();
		out.reset();
		return new TreeSet<String>(text.isEmpty() ? List.of() : Arrays.asList(text.split("\n")));
	}

	// The logs printed since the last call.
	public static String logs() {
		String text = err.toString();
		err.reset();
		return text;
	}

	public static void write(String path, String text) throws IOException {
		new File(path).getParentFile().mkdirs();
		Files.writeString(new File(path).toPath(), text);
	}

	public static String read(String path) throws IOException {
		return Files.readString(new File(path).toPath()).trim();
	}

	public static void delete(String path) throws IOException {
		if (new File(path).exists()) {
			try (Stream<java.nio.file.Path> walk = Files.walk(new File(path).toPath())) {
				walk.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	// Runs the action while the file is watched; gives the milliseconds since the start at which
	// it held "1".
	public static List<Long> watchHigh(String path, Runnable action) throws Exception {
		List<Long> high = new ArrayList<Long>();
		long start = System.nanoTime();
		Thread watcher = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					if (read(path).equals("1")) {
						high.add((System.nanoTime() - start) / 1000000);
					}
				} catch (IOException e) {
				}
			}
		});
		watcher.start();
		try {
			action.run();
		} finally {
			watcher.interrupt();
			watcher.join();
		}
		return high;
	}
}
