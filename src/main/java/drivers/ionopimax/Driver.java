/*
 * Exposes the files under a sysfs directory as dotted key/value pairs and writes commands back to
 * them. init reads the options, then scans the tree to one subdirectory level and keeps each
 * readable file whose first line is non-null. Each loop sleeps out the poll interval, then rereads
 * the CPU thermal zone and every kept file, passing each first line to ioWrite or ioWriteNoEvents.
 * command maps a dotted key back to a path, writes the value and rereads the file. The files list
 * and sysfsPathnameLength are set by init, which must run before loop or command.
 */
package drivers.ionopimax;

import com.hsyco.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

public class Driver extends driverBase {
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	private File sysfs = new File("/sys/devices/virtual/ionopimax");
	private int sysfsPathnameLength = 0;
	private boolean startupEvents = false;
	private long pollIntervalMillis = 250;
	private long lastLoopTime = 0;
	private boolean genEvents = false;
	private ArrayList<File> files = new ArrayList<File>();
	private String name = null;

	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);

		this.name = name;

		String option = config.get("pollinterval");
		if (option != null) {
			try {
				int parsed = Integer.parseInt(option);
				// Only 10 to 30000 ms is accepted; the thrown exception lands in the catch, so the
				// 250 ms default stays.
				if ((parsed < 10) || (parsed > 30000))
					throw new Exception();
				pollIntervalMillis = parsed;
			} catch (Exception e) {
				errorLog("option error: pollintervalmillis ignored");
			}
		}
		option = config.get("startupevents");
		if (option != null) {
			try {
				startupEvents = Boolean.parseBoolean(option);
			} catch (Exception e) {
				errorLog("option error: startupevents ignored");
			}
		}
		this.genEvents = startupEvents;

		if (sysfs.isDirectory()) {
			// readFile strips this prefix plus one separator: a base of length 30 and
			// ".../ionopimax/a/b" give "a/b", then the key "a.b".
			sysfsPathnameLength = sysfs.getAbsolutePath().length();
			// Level 1 scans top-level entries and one subdirectory level; deeper directories fall
			// to the file branch, where opening them fails and they are skipped.
			return scanDirectory(sysfs, 1);
		} else {
			return false;
		}
	}

	public boolean loop() {
		boolean changed = false;

		// poll interval control
		long now = System.nanoTime() / 1000000;
		long loopInterval = now - lastLoopTime;
		// Sleeps only the rest of the interval, for example 150 ms when 100 of 250 have passed,
		// and always at least 20 ms.
		sleep((loopInterval < pollIntervalMillis)?(pollIntervalMillis - loopInterval):20);

		lastLoopTime = System.nanoTime() / 1000000;

		// get reading from file system
		temperature(genEvents);
		for (int index = 0; index < files.size(); ++index) {
			// readFile returns true whenever a line was read, so changed is set even when the
			// value is unchanged.
			changed |= readFile(files.get(index), genEvents);
		}

		if (changed) {
			// After the first successful pass, every later read is published with ioWrite.
			if (!genEvents) {
				genEvents = true;
			}
		}

		return changed;
	}

	public boolean end() {
		return true;
	}

	public void command(String name, String value) {
		try {
			// Inverse of the key mapping: "A.B" becomes sysfs/a/b.
			File target = new File(sysfs, name.toLowerCase().replace('.', '/'));
			// Canonical paths stop names that use ".." or links from resolving outside sysfs.
			if (target.canWrite() && isInsideSysfs(target)) {
				sleep(100);
				BufferedWriter out = new BufferedWriter(new FileWriter(target));
				out.write(value);
				out.close();
				readFile(target, true);
			}
		} catch (Exception e) {
			errorLog(name + ": command exception [" + name + " = " + value + "]: " + e.getLocalizedMessage());
		}
	}
	

	//
	// private
	//

	private boolean isInsideSysfs(File f) throws IOException {
		// The trailing separator stops a sibling such as "ionopimax2" from matching the prefix.
		String base = sysfs.getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	private boolean scanDirectory(File source, int levels) {
		File[] directoryEntries;
		String filename = null;

		boolean success = false;
		try {
			directoryEntries = source.listFiles();
			for (int index = 0; index < directoryEntries.length; ++index) {
				filename = directoryEntries[index].getName();
				if(Files.isSymbolicLink(directoryEntries[index].toPath()) || filename.startsWith(".") || filename.equals("uevent"))
					continue;
				if ((directoryEntries[index].isDirectory()) && (levels > 0)) {
					success |= scanDirectory(directoryEntries[index], levels - 1);
				} else {
					if (directoryEntries[index].canRead()) {
						BufferedReader in = null;
						try {
							in = new BufferedReader(new FileReader(directoryEntries[index]));
							String value = in.readLine();
							if (value != null) {
								// Empty files, whose first readLine is null, are never kept.
								files.add(directoryEntries[index]);
								success = true;
							}
						} catch (Exception e) {
						} finally {
							// If the FileReader constructor threw, in is null, and the resulting
							// exception is swallowed.
							try { in.close(); } catch (Exception e) { }
						}
					}
				}
			}
		} catch (Exception e) {
			return false;
		}

		return success;
	}

	private boolean readFile(File f, boolean events) {
		try {
			if (!f.canRead()) {
				return false;
			}
			boolean success = false;
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(f));
				String value = in.readLine();
				if (value != null) {
					String key = f.getAbsolutePath().substring(sysfsPathnameLength + 1).replace('/', '.');
					if (events) {
						ioWrite(key, value);
					} else {
						ioWriteNoEvents(key, value);
					}
					success = true;
				} else {
					errorLog(name + ": error reading " + f.getAbsolutePath());
				}
			} catch (Exception e) {
			} finally {
				try { in.close(); } catch (Exception e) { }
			}
			return success;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean temperature(boolean events) {
		try {
			FileReader   tempReader = new FileReader(new File("/sys/class/thermal/thermal_zone0/temp"));
			BufferedReader tempBuffer = new BufferedReader(tempReader);
			// The thermal zone reports millidegrees; integer division truncates, so 47850 becomes
			// "47".
			String value = Integer.toString(Integer.parseInt(tempBuffer.readLine()) / 1000);
			tempBuffer.close();
			tempReader.close();
			if (events) {
				ioWrite("cpu.temperature", value);
			} else {
				ioWriteNoEvents("cpu.temperature", value);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
