/*
 * Exercises the ionopimax Driver against attribute files written under
 * /sys/devices/virtual/ionopimax. Each test lays out the folder, captures standard output and
 * error through Harness, then calls init, loop and command by hand and checks the events printed
 * as "<id>.<name>=<value>" and the logs. Files are written before capture, so they exist when init
 * scans the folder.
 */
package drivers.ionopimax;

import static drivers.Harness.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DriverTest {
	private static final String ROOT = "/sys/devices/virtual/ionopimax";

	@Before
	public void layOut() throws Exception {
		// Clearing the folder first drops anything an earlier test left, such as the symbolic link
		// named outside.
		delete(ROOT);
		write(ROOT + "/power", "1\n");
		write(ROOT + "/ai/a1", "3\n");
		// The nested file, uevent and the dot file are not among the expected start events, so the
		// scan reports none of them.
		write(ROOT + "/ai/deeper/a9", "9\n");
		write(ROOT + "/uevent", "DRIVER=ionopimax\n");
		write(ROOT + "/.hidden", "0\n");
		// The reading is in millidegrees: 48750 is expected as cpu.temperature=48, so the fraction
		// is dropped rather than rounded.
		write("/sys/class/thermal/thermal_zone0/temp", "48750\n");
		capture();
	}

	@After
	public void tearDown() {
		release();
	}

	@Test
	public void startFindsAttributesAndKeepsDefaultPollInterval() throws Exception {
		Driver driver = new Driver();
		assertTrue(driver.init("start", options("startupevents", "true", "pollinterval", "5")));
		// A pollinterval of 5 is refused like the non-number "fast"; init still succeeds and keeps
		// the default, which the timing check below bounds at 200 ms or more.
		assertTrue(logs().contains("option error: pollintervalmillis ignored"));
		assertTrue(new Driver().init("start2", options("pollinterval", "fast")));
		assertTrue(logs().contains("option error: pollintervalmillis ignored"));

		driver.loop();
		assertEquals(Set.of("start.power=1", "start.ai.a1=3", "start.cpu.temperature=48"), events());
		long begin = System.nanoTime();
		driver.loop();
		assertTrue((System.nanoTime() - begin) / 1000000 >= 200);

		delete(ROOT);
		// With the folder gone, init returns false.
		assertFalse(new Driver().init("missing", options()));
	}

	@Test
	public void pollIsSilentFirstThenRaisesChanges() throws Exception {
		Driver driver = new Driver();
		assertTrue(driver.init("poll", options("pollinterval", "10")));
		driver.loop();
		// Without startupevents, the first loop only takes in the values and prints nothing.
		assertEquals(Set.of(), events());
		write(ROOT + "/ai/a1", "7\n");
		driver.loop();
		assertEquals(Set.of("poll.ai.a1=7"), events());
	}

	@Test
	public void commandWritesAttributeInsideFolderOnly() throws Exception {
		Driver driver = new Driver();
		assertTrue(driver.init("command", options("pollinterval", "10")));
		driver.loop();
		// The upper-case name "AI.A1" still writes ai/a1 and raises the event in lower case.
		driver.command("AI.A1", "9");
		assertEquals("9", read(ROOT + "/ai/a1"));
		assertEquals(Set.of("command.ai.a1=9"), events());

		// The command on a link that points out of the folder must not write through, so the
		// target keeps 48750.
		Files.createSymbolicLink(Paths.get(ROOT, "outside"), Paths.get("/sys/class/thermal/thermal_zone0/temp"));
		driver.command("OUTSIDE", "1");
		assertEquals("48750", read("/sys/class/thermal/thermal_zone0/temp"));
	}
}
