/*
 * Exercises the strato Driver for each board version against GPIO files written under
 * /sys/class/gpio, the backlight brightness file and the CPU temperature file. Each test builds a
 * Driver through init, then calls loop and command directly and checks pin values and directions,
 * the printed events and the logs. The .~shutdown file in the working folder is what the driver
 * writes to request a shutdown; it is removed before and after each test, so a test never starts
 * with one present. Durations are taken from System.nanoTime in milliseconds, and watchHigh
 * samples a pin's value while a command or a loop runs.
 */
package drivers.strato;

import static drivers.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DriverTest {
	/**
	 * Every pin that any version uses; layOut gives each one an empty direction file and a value
	 * of 0.
	 */
	private static final int[] PINS = { 5, 6, 12, 16, 17, 18, 20, 22, 25, 26, 27, 32, 38, 39 };
	private static final String BRIGHTNESS = "/sys/class/backlight/rpi_backlight/brightness";
	private static final File FLAG = new File(".~shutdown");

	// Each version's pins as "name:pin:direction".
	private static final String[][] VERSIONS = {
		{ "base", "heartbeat:5:out watchdog:6:out timeout:12:in shutdown:16:out beep:20:out battery:26:in" },
		{ "ups", "heartbeat:5:out watchdog:6:out timeout:12:in shutdown:16:out beep:20:out battery:26:in" },
		{ "mini", "beep:17:out" },
		{ "cm", "heartbeat:27:out watchdog:22:out timeout:17:in shutdown:18:out led:16:out button:25:in" },
		{ "can", "heartbeat:5:out watchdog:6:out timeout:12:in shutdown:16:out beep:20:out relay:26:out" },
		{ "cmduo", "heartbeat:32:out watchdog:39:out timeout:17:in shutdown:18:out led:16:out button:38:in" },
	};

	@Before
	public void layOut() throws Exception {
		delete("/sys/class/gpio");
		// The export file starts empty, so the failed-init test can read back which pin number the
		// driver wrote to it.
		write("/sys/class/gpio/export", "");
		for (int pin : PINS) {
			write(gpio(pin, "direction"), "");
			write(gpio(pin, "value"), "0");
		}
		write(BRIGHTNESS, "255\n");
		write("/sys/class/thermal/thermal_zone0/temp", "48750\n");
		FLAG.delete();
		capture();
	}

	@After
	public void tearDown() {
		release();
		FLAG.delete();
	}

	private static String gpio(int pin, String file) {
		return "/sys/class/gpio/gpio" + pin + "/" + file;
	}

	private static String value(int pin) throws Exception {
		return read(gpio(pin, "value"));
	}

	private static Driver start(String id, String... pairs) {
		Driver driver = new Driver();
		assertTrue(driver.init(id, options(pairs)));
		return driver;
	}

	/**
	 * Runs whole loops until the time is up, so the last call can end past millis.
	 */
	private static void loops(Driver driver, long millis) {
		long end = System.nanoTime() / 1000000 + millis;
		while (System.nanoTime() / 1000000 < end) {
			driver.loop();
		}
	}

	@Test
	public void startSetsEachVersionsPins() throws Exception {
		for (String[] version : VERSIONS) {
			// One test covers six versions, so layOut runs again for each to reset the directions
			// and the captured output.
			layOut();
			start("start-" + version[0], "version", version[0]);
			HashMap<Integer, String> expected = new HashMap<Integer, String>();
			for (String pin : version[1].split(" ")) {
				expected.put(Integer.parseInt(pin.split(":")[1]), pin.split(":")[2]);
			}
			for (int pin : PINS) {
				// A pin outside the version's list must keep its empty direction, so a version
				// sets only its own pins.
				assertEquals(version[0] + " gpio" + pin, expected.getOrDefault(pin, ""), read(gpio(pin, "direction")));
			}
		}

		// An unknown version or a negative shutdown_minutes makes init fail and logs options error
		// with the id in brackets.
		assertFalse(new Driver().init("start-nonsense", options("version", "nonsense")));
		assertTrue(logs().contains("options error [start-nonsense]"));
		assertFalse(new Driver().init("start-negative", options("shutdown_minutes", "-1")));
		assertTrue(logs().contains("options error [start-negative]"));

		// With gpio17's folder gone, the mini's only pin cannot be set up; export still holds
		// "17", so the export was written before the failure.
		delete("/sys/class/gpio/gpio17");
		assertFalse(new Driver().init("start-gpio", options("version", "mini")));
		assertTrue(logs().contains("GPIO initialization error [start-gpio]"));
		assertEquals("17", read("/sys/class/gpio/export"));
	}

	@Test
	public void inputsAreReportedOnceUnderTheirNames() throws Exception {
		// base, cm and can together cover the battery input, the button input and the relay
		// output.
		for (String[] version : new String[][] { VERSIONS[0], VERSIONS[3], VERSIONS[4] }) {
			layOut();
			String id = "inputs-" + version[0];
			Driver driver = start(id, "version", version[0], "quiet", "true");
			driver.loop();
			// The first loop reports every named pin at 0, plus brightness and the temperature 48
			// from 48750.
			TreeSet<String> first = new TreeSet<String>(Set.of(id + ".backlight.brightness=255", id + ".cpu.temperature=48"));
			TreeSet<String> changed = new TreeSet<String>(Set.of(id + ".backlight.brightness=100"));
			for (String pin : version[1].split(" ")) {
				String[] parts = pin.split(":");
				first.add(id + "." + parts[0] + "=0");
				// a timeout at 1 would shut down
				if (!parts[0].equals("timeout")) {
					write(gpio(Integer.parseInt(parts[1]), "value"), "1");
					changed.add(id + "." + parts[0] + "=1");
				}
			}
			write(BRIGHTNESS, "100\n");
			// Output pins set to 1 are reported as changes too, so every value file is read back
			// on each loop, not only the inputs.
			assertEquals(first, events());
			driver.loop();
			assertEquals(changed, events());
			driver.loop();
			// A loop with nothing changed prints nothing, so each change is reported once.
			assertEquals(Set.of(), events());
		}
	}

	@Test
	public void beepOrLedCommand() throws Exception {
		// Versions name this output beep or led; on cm it is led on pin 16.
		for (String[] version : new String[][] { { "base", "beep", "20" }, { "can", "beep", "20" }, { "cm", "led", "16" } }) {
			Driver driver = start("beep-" + version[0], "version", version[0]);
			String name = version[1];
			int pin = Integer.parseInt(version[2]);
			driver.command(name, "on");
			assertEquals("1", value(pin));
			driver.command(name, "off");
			assertEquals("0", value(pin));

			long begin = System.nanoTime();
			// A single number is a timed pulse: the pin goes high, the call returns after at least
			// 200 ms for 0.2, and the pin ends at 0.
			assertFalse(watchHigh(gpio(pin, "value"), () -> driver.command(name, "0.2")).isEmpty());
			assertTrue((System.nanoTime() - begin) / 1000000 >= 200);
			assertEquals("0", value(pin));

			begin = System.nanoTime();
			// Two numbers joined by ";" take at least their sum, 0.1 + 0.2 = 300 ms.
			assertFalse(watchHigh(gpio(pin, "value"), () -> driver.command(name, "0.1;0.2")).isEmpty());
			assertTrue((System.nanoTime() - begin) / 1000000 >= 300);
			assertEquals("0", value(pin));

			assertEquals("", logs());
			// The value 11 is refused: the pin never goes high and an error naming the command is
			// logged.
			assertTrue(watchHigh(gpio(pin, "value"), () -> driver.command(name, "11")).isEmpty());
			assertTrue(logs().contains("command error [" + name + "]"));
		}
	}

	@Test
	public void relayCommandOnCan() throws Exception {
		Driver driver = start("relay", "version", "can");
		// The relay takes on and off as well as 1 and 0.
		String[][] cases = { { "on", "1" }, { "off", "0" }, { "1", "1" }, { "0", "0" } };
		for (String[] command : cases) {
			driver.command("relay", command[0]);
			assertEquals(command[0], command[1], value(26));
		}
	}

	@Test
	public void watchdogHeartbeatAndShutdownCommands() throws Exception {
		Driver driver = start("pins", "version", "base");
		String[][] commands = { { "watchdog", "6" }, { "heartbeat", "5" }, { "shutdown", "16" } };
		for (String[] command : commands) {
			int pin = Integer.parseInt(command[1]);
			driver.command(command[0], "1");
			assertEquals("1", value(pin));
			driver.command(command[0], "0");
			assertEquals("0", value(pin));
			// These pins take only 1 or 0: "on" leaves the pin at 0 and logs a command error.
			driver.command(command[0], "on");
			assertEquals("0", value(pin));
			assertTrue(logs().contains("command error [" + command[0] + "]"));
		}
	}

	@Test
	public void backlightBrightnessCommand() throws Exception {
		Driver driver = start("backlight", "version", "base");
		driver.command("backlight.brightness", "200");
		assertEquals("200", read(BRIGHTNESS));
		assertEquals(Set.of("backlight.backlight.brightness=200"), events());
		write(BRIGHTNESS, "100\n");
		// 256 leaves the file at 100; the event shows 100 because it differs from the 200 held
		// after the first command.
		driver.command("backlight.brightness", "256");
		assertEquals("100", read(BRIGHTNESS));
		assertEquals(Set.of("backlight.backlight.brightness=100"), events());
	}

	@Test
	public void watchdogOptionDrivesHeartbeat() throws Exception {
		Driver driver = start("watchdog", "version", "base", "watchdog", "true", "quiet", "true");
		long begin = System.nanoTime() / 1000000;
		driver.loop();
		assertEquals("1", value(6));
		assertEquals("1", value(5));
		// The first loop raised both watchdog and heartbeat; loops run until heartbeat drops or 17
		// s pass, and the drop must fall between 15000 and 16000 ms.
		while (value(5).equals("1") && System.nanoTime() / 1000000 - begin < 17000) {
			driver.loop();
		}
		long flipped = System.nanoTime() / 1000000 - begin;
		assertEquals("0", value(5));
		assertTrue("heartbeat inverted after " + flipped + " ms", flipped >= 15000 && flipped < 16000);
	}

	@Test
	public void batteryAlarmBeepsAndRepeats() throws Exception {
		write(gpio(26, "value"), "1");
		Driver driver = start("alarm", "version", "base");
		// The battery input at 1 with quiet unset makes the beep pin go high within 500 ms, stay
		// silent from 1000 to 10000 ms, sound again after 10000 ms, and end at 0.
		List<Long> high = watchHigh(gpio(20, "value"), () -> loops(driver, 11000));
		assertEquals("0", value(20));
		assertTrue(high.get(0) < 500);
		assertTrue(high.stream().anyMatch(at -> at > 10000));
		assertTrue(high.stream().noneMatch(at -> at > 1000 && at < 10000));

		Driver quiet = start("alarm-quiet", "version", "base", "quiet", "true");
		assertTrue(watchHigh(gpio(20, "value"), () -> loops(quiet, 300)).isEmpty());
	}

	@Test
	public void watchdogTimeoutShutsDown() throws Exception {
		Driver driver = start("timeout", "version", "base", "quiet", "true");
		// A timeout input at 1 makes the next loop write "shutdown" to the flag file and call
		// exit, which logs "<id>: stop requested".
		write(gpio(12, "value"), "1");
		driver.loop();
		assertEquals("shutdown", read(FLAG.getPath()));
		String logs = logs();
		assertTrue(logs.contains("watchdog timeout detected [timeout] - shutdown now"));
		assertTrue(logs.contains("timeout: stop requested"));
	}

	@Test
	public void powerFailureCountsDownOrIsCancelled() throws Exception {
		write(gpio(26, "value"), "1");
		// Even with 0 minutes, the first loop only announces the countdown; the flag is written on
		// the second loop.
		Driver driver = start("power", "version", "base", "quiet", "true", "shutdown_minutes", "0");
		driver.loop();
		assertTrue(logs().contains("power failure detected [power] - shutdown in 0 minutes"));
		assertFalse(FLAG.exists());
		driver.loop();
		assertEquals("shutdown", read(FLAG.getPath()));
		String logs = logs();
		assertTrue(logs.contains("power failure detected [power] - shutdown now"));
		assertTrue(logs.contains("power: stop requested"));

		FLAG.delete();
		Driver cancelled = start("restored", "version", "base", "quiet", "true", "shutdown_minutes", "1");
		cancelled.loop();
		// The battery input returns to 0 inside the one-minute countdown, so the next loop cancels
		// it and no flag is written.
		write(gpio(26, "value"), "0");
		cancelled.loop();
		assertTrue(logs().contains("power restored [restored] - shutdown cancelled"));
		assertFalse(FLAG.exists());
	}
}
