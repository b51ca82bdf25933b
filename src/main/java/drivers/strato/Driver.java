/*
 * Drives a Strato board's watchdog, power-shutdown, buzzer or LED, battery-sense, button and relay
 * signals through the Linux sysfs GPIO files, and also reports backlight brightness and CPU
 * temperature. init reads the options, picks a pin map from the board version, exports the used
 * pins and sets their directions. loop is then called repeatedly: it paces itself to 100 ms,
 * reports each signal through ioWrite only when it changes, and drives the watchdog heartbeat,
 * battery alarm and timed shutdowns. command writes pins or brightness on request, and every step
 * shares the cached last-read values and timestamps.
 */
package drivers.strato;

import com.hsyco.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

/*
 
   Version	Description
   0		Strato Base / UPS version
   1		Strato Mini version
   2		Strato CM version
   3		Strato CAN version
   4		Strato CM version, alternate pinout (selected by "cmduo")
   
*/

public class Driver extends driverBase
{
	// default socket port
	public final static int DEFAULTSOCKETPORT = 0;

	// values
	public final static int COMMANDSQUEUESIZE = 256;
	public final static boolean SHUTDOWNWHENSLAVE = false;

	private final static long LOOP_INTERVAL_MILLIS = 100;
	private final static long HEARTBEAT_INTERVAL_MILLIS = 15000;
	private final static long BATTERY_ALARM_INTERVAL_MILLIS = 10000;
	private final static long TEMPERATURE_INTERVAL_MILLIS = 1000;

	private String driverid = null;
	private boolean watchdogEnableOption = false;
	private int shutdownMinutesOption = -1;
	private boolean quietOption = false;
	/**
	 * Holds 0..4 as in the table above, and stays 0 when the option is absent.
	 */
	private int version = 0; 

	// variables
	private int watchdogHeartbeatPin;
	/**
	 * A pin number of 0 marks a signal the selected board lacks, and loop skips such pins.
	 */
	private int watchdogEnablePin;
	private int watchdogTimeoutPin;
	private int shutdownEnablePin;
	private int buzzerLedPin;
	private int batteryPowerPin; 
	private int buttonPin;
	private int relayPin;
	
	/**
	 * -1 means not read yet; since value(int) returns only 0 or 1, the first successful read of
	 * each pin differs from it and is reported.
	 */
	private int watchdogEnableValue = -1;
	private int watchdogHeartbeatValue = -1;
	private int watchdogTimeoutValue = -1;
	private int shutdownValue = -1;
	private int buzzerLedValue = -1;
	private int batteryValue = -1;
	private int buttonValue = -1;
	private int relayValue = -1;
	private int backlightBrightnessValue = -1;
	private int temperatureValue = -1;
	
	/**
	 * Milliseconds on the nanoTime-based clock; only differences between these values are
	 * meaningful. For shutdownTimestamp and watchdogTimestamp, 0 means no countdown or timeout has
	 * been seen yet.
	 */
	private long loopTimestamp = 0;
	private long heartbeatTimestamp = 0;
	private long shutdownTimestamp = 0;
	private long batteryTimestamp = 0;
	private long watchdogTimestamp = 0;
	private long temperatureTimestamp = 0;

	//
	public boolean init(String id,HashMap<String,String> options)
	{
		super.init(id);

		// get options
		driverid = id;
		// parseBoolean yields false for a missing option or any text other than "true" in any
		// case, so quiet and watchdog default to off.
		try
		{
			// disable beep
			quietOption = Boolean.parseBoolean(options.get("quiet"));

			// enable watchdog heartbeat
			watchdogEnableOption = Boolean.parseBoolean(options.get("watchdog"));

			// shutdown minutes
			String s = options.get("shutdown_minutes");
			// An absent or empty value leaves -1, which turns off the power-failure shutdown in
			// loop; a negative or non-numeric value fails init.
			if (s != null && s.length() > 0)
			{
				int i = Integer.parseInt(s);
				if (i < 0) throw new Exception();
				shutdownMinutesOption = i;
			}

			// strato version
			s = options.get("version");
			if (s != null && s.length() > 0)
			{
				// An unknown name fails init.
				if (s.equalsIgnoreCase("base") || s.equalsIgnoreCase("ups")) version = 0;
				else if (s.equalsIgnoreCase("mini")) version = 1;
				else if (s.equalsIgnoreCase("cm")) version = 2;
				else if (s.equalsIgnoreCase("can")) version = 3;
				else if (s.equalsIgnoreCase("cmduo")) version = 4;
				else throw new Exception();
			}
		}
		catch (Exception e)
		{
			errorLog("Strato Driver - options error ["+id+"] - quit");
			return false;
		}

		try
		{
			// export and init gpio pins
			switch (version)
			{
				// Each case sets all eight pin fields, using 0 for signals that board lacks, then
				// exports and configures only the non-zero pins: true means output and false means
				// input.
				case 0 :
				{
					// base
					watchdogHeartbeatPin = 5;
					watchdogEnablePin = 6;
					watchdogTimeoutPin = 12;
					shutdownEnablePin = 16;
					buzzerLedPin = 20;
					batteryPowerPin = 26; 
					buttonPin = 0;
					relayPin = 0;

					// export and init gpio pins
					export(watchdogHeartbeatPin);
					direction(watchdogHeartbeatPin, true);
					export(watchdogEnablePin);
					direction(watchdogEnablePin, true);
					export(watchdogTimeoutPin);
					direction(watchdogTimeoutPin, false);
					export(shutdownEnablePin);
					direction(shutdownEnablePin, true);
					export(buzzerLedPin);
					direction(buzzerLedPin, true);
					export(batteryPowerPin);
					direction(batteryPowerPin, false);
				}
				break;
				
				// The Mini has only the buzzer, so every watchdog, shutdown and battery step in
				// loop is skipped for it.
				case 1 :
				{
					// mini
					watchdogHeartbeatPin = 0;
					watchdogEnablePin = 0; 
					watchdogTimeoutPin = 0; 
					shutdownEnablePin = 0;
					buzzerLedPin = 17;
					batteryPowerPin = 0; 
					buttonPin = 0;
					relayPin = 0;
					
					// export and init gpio pin
					export(buzzerLedPin);
					direction(buzzerLedPin, true);
				}
				break;
				
				case 2 :
				{
					// cm
					watchdogHeartbeatPin = 27;
					watchdogEnablePin = 22;
					watchdogTimeoutPin = 17;
					shutdownEnablePin = 18;
					buzzerLedPin = 16;
					batteryPowerPin = 0; 
					buttonPin = 25;
					relayPin = 0;

					// export and init gpio pins
					export(watchdogHeartbeatPin);
					direction(watchdogHeartbeatPin, true);
					export(watchdogEnablePin);
					direction(watchdogEnablePin, true);
					export(watchdogTimeoutPin);
					direction(watchdogTimeoutPin, false);
					export(shutdownEnablePin);
					direction(shutdownEnablePin, true);
					export(buzzerLedPin);
					direction(buzzerLedPin, true);
					export(buttonPin);
					direction(buttonPin, false);
				}
				break;

				case 3 : 
				{
					// can
					watchdogHeartbeatPin = 5;
					watchdogEnablePin = 6;
					watchdogTimeoutPin = 12;
					shutdownEnablePin = 16;
					buzzerLedPin = 20;
					batteryPowerPin = 0; 
					buttonPin = 0;
					relayPin = 26;
					
					// export and init gpio pins
					export(watchdogHeartbeatPin);
					direction(watchdogHeartbeatPin, true);
					export(watchdogEnablePin);
					direction(watchdogEnablePin, true);
					export(watchdogTimeoutPin);
					direction(watchdogTimeoutPin, false);
					export(shutdownEnablePin);
					direction(shutdownEnablePin, true);
					export(buzzerLedPin);
					direction(buzzerLedPin, true);
					export(relayPin);
					direction(relayPin, true);
				}
				break;
				
				case 4 :
				{
					// cm - alternate pinout
					watchdogHeartbeatPin = 32;
					watchdogEnablePin = 39;
					watchdogTimeoutPin = 17;
					shutdownEnablePin = 18;
					buzzerLedPin = 16;
					batteryPowerPin = 0; 
					buttonPin = 38;
					relayPin = 0;

					// export and init gpio pins
					export(watchdogHeartbeatPin);
					direction(watchdogHeartbeatPin, true);
					export(watchdogEnablePin);
					direction(watchdogEnablePin, true);
					export(watchdogTimeoutPin);
					direction(watchdogTimeoutPin, false);
					export(shutdownEnablePin);
					direction(shutdownEnablePin, true);
					export(buzzerLedPin);
					direction(buzzerLedPin, true);
					export(buttonPin);
					direction(buttonPin, false);
				}
				break;
				
			}
			return true;
		}
		catch (Exception e)
		{
			errorLog("Strato Driver - GPIO initialization error ["+id+"] - quit. "+e);
			return false;
		}
	}

	//
	public boolean loop()
	{
		// Converts the monotonic nanosecond clock to milliseconds.
		long ts = System.nanoTime() / 1000000;

		// pause
		if ((ts - loopTimestamp) < LOOP_INTERVAL_MILLIS)
		{
			// loopTimestamp advances on a fixed 100 ms grid: with loopTimestamp 1000 and ts 1030
			// this sleeps 70 ms and moves to 1100. A call that is late or the first call resets
			// the grid to the current time instead.
			sleep((LOOP_INTERVAL_MILLIS - ts) + loopTimestamp);
			loopTimestamp += LOOP_INTERVAL_MILLIS;
		}
		else
		{
			loopTimestamp = ts;
		}

		// Any failure to read a GPIO value ends this pass with false; the brightness and
		// temperature reads below have their own catch, so a missing backlight or thermal file
		// does not.
		try
		{
			// watchdog heartbeat
			if (watchdogHeartbeatPin != 0)
			{
				int v = value(watchdogHeartbeatPin);
				if (v != watchdogHeartbeatValue)
				{
					watchdogHeartbeatValue = v;
					ioWrite("heartbeat",Integer.toString(v));
				}
			}

			// watchdog enable/disable
			if (watchdogEnablePin != 0)
			{
				int v = value(watchdogEnablePin);
				if (v != watchdogEnableValue)
				{
					watchdogEnableValue = v;
					ioWrite("watchdog",Integer.toString(v));
				}
			}

			// watchdog timeout
			if (watchdogTimeoutPin != 0)
			{
				int v = value(watchdogTimeoutPin);
				if (v != watchdogTimeoutValue)
				{
					watchdogTimeoutValue = v;
					ioWrite("timeout",Integer.toString(v));
				}
			}

			// power shutdown
			if (shutdownEnablePin != 0)
			{
				int v = value(shutdownEnablePin);
				if (v != shutdownValue)
				{
					shutdownValue = v;
					ioWrite("shutdown",Integer.toString(v));
				}
			}

			// beep/led
			if (buzzerLedPin != 0)
			{
				int v = value(buzzerLedPin);
				if (v != buzzerLedValue)
				{
					buzzerLedValue = v;
					// Versions 2 and 4 report the pin as "led", all others as "beep", using the
					// same split as command.
					ioWrite(version == 2 || version == 4 ? "led" : "beep",Integer.toString(v));
				}
			}

			// battery power
			if (batteryPowerPin != 0)
			{
				int v = value(batteryPowerPin);
				if (v != batteryValue)
				{
					batteryValue = v;
					ioWrite("battery",Integer.toString(v));

					// reset battery alarm time
					if (! quietOption && batteryValue == 1)
					{
						batteryTimestamp = loopTimestamp;
						beep(20,20,6);
					}
				}
			}

			// button
			if (buttonPin != 0)
			{
				int v = value(buttonPin);
				if (v != buttonValue)
				{
					buttonValue = v;
					ioWrite("button",Integer.toString(v));
				}
			}

			// relay 
			if (relayPin != 0)
			{
				int v = value(relayPin);
				if (v != relayValue)
				{
					relayValue = v;
					ioWrite("relay",Integer.toString(v));
				}
			}

			// backlight brightness
			try
			{
				int v = brightness();
				if (v != backlightBrightnessValue)
				{
					backlightBrightnessValue = v;
					ioWrite("backlight.brightness",Integer.toString(v));
				}
			}
			catch (Exception e) {}

			// cpu temperature
			try
			{
				// Reads the temperature only after more than one second on the loop clock has
				// passed since the last read.
				if (loopTimestamp - temperatureTimestamp > TEMPERATURE_INTERVAL_MILLIS)
				{
					temperatureTimestamp = loopTimestamp;
					int v = temperature();
					if (v != temperatureValue)
					{
						temperatureValue = v;
						ioWrite("cpu.temperature",Integer.toString(v));
					}
				}
			} 
			catch (Exception e) {}
			
			// enable watchdog heartbeat
			if (watchdogEnableOption)
			{
				// enable watchdog
				if (watchdogEnableValue != 1)
				{
					// This is written again on each pass until a read of the enable pin returns 1.
					value(watchdogEnablePin, 1);
				}

				// heartbeat interval
				if (loopTimestamp - heartbeatTimestamp > HEARTBEAT_INTERVAL_MILLIS)
				{
					heartbeatTimestamp = loopTimestamp;
					// Inverts the last value read from the heartbeat pin, not a locally kept
					// value; the next pass reads the new level and reports it as a heartbeat
					// change.
					value(watchdogHeartbeatPin, watchdogHeartbeatValue == 0 ? 1 : 0);
				}
			}
			
			// repeat battery alarm beep at interval
			if (! quietOption && batteryValue == 1 && loopTimestamp - batteryTimestamp > BATTERY_ALARM_INTERVAL_MILLIS)
			{
				batteryTimestamp = loopTimestamp;
				beep(20,20,6);
			}
			
			// watchdog timeout detected
			if (watchdogTimeoutValue == 1 && watchdogTimestamp == 0)
			{
				watchdogTimestamp = loopTimestamp;

				// shutdown flag
				FileOutputStream shutdownFileOutputStream = new FileOutputStream(".~shutdown",false);
				OutputStreamWriter shutdownFileWriter = new OutputStreamWriter(shutdownFileOutputStream,"ASCII");
				shutdownFileWriter.write("shutdown");
				shutdownFileWriter.close();
				shutdownFileOutputStream.close();

				// write log
				messageLog("Strato Driver - watchdog timeout detected ["+driverid+"] - shutdown now");
				
				// shutdown when timeout 
				exit();
			}

			// check power break to shutdown system
			if (shutdownMinutesOption != -1)
			{
				// battery pin active = power fail
				if (batteryValue == 1)
				{
					// The first pass with the battery pin at 1 starts the countdown. With
					// shutdown_minutes 5 the flag is written once more than 300000 ms have passed.
					// With 0, the next pass that sees any elapsed time, about 100 ms later,
					// triggers it.
					if (shutdownTimestamp == 0)
					{
						shutdownTimestamp = loopTimestamp;
						messageLog("Strato Driver - power failure detected ["+driverid+"] - shutdown in "+shutdownMinutesOption+" minutes");
					}
					else if (loopTimestamp - shutdownTimestamp > (shutdownMinutesOption * 60000))
					{
						// shutdown flag
						FileOutputStream shutdownFileOutputStream = new FileOutputStream(".~shutdown",false);
						OutputStreamWriter shutdownFileWriter = new OutputStreamWriter(shutdownFileOutputStream,"ASCII");
						shutdownFileWriter.write("shutdown");
						shutdownFileWriter.close();
						shutdownFileOutputStream.close();

						// write log
						messageLog("Strato Driver - power failure detected ["+driverid+"] - shutdown now");
						// Resetting the option to -1 stops this branch from running again after
						// the shutdown is triggered.
						shutdownMinutesOption = -1;
						exit();
					}
				}
				// battery pin inactive and shutdown condition is active
				else if (shutdownTimestamp != 0)
				{
					// The battery pin returning to 0 mid-countdown clears the timestamp, so a
					// later power failure restarts the full wait.
					messageLog("Strato Driver - power restored ["+driverid+"] - shutdown cancelled");
					shutdownTimestamp = 0;
				}
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	//
	public boolean end()
	{
		return true;
	}

	//
	public void command(String cmd,String parameter)
	{
		try
		{
			// beep/led - parameter 'on', 'off', duration in seconds or 'duration;pause'
			if ((cmd.equals("beep") && (version == 0 || version == 1 || version == 3)) || (cmd.equals("led") && (version == 2 || version == 4)))
			{
				if (parameter.equalsIgnoreCase("on"))
				{
					value(buzzerLedPin, 1);
				}
				else if(parameter.equalsIgnoreCase("off"))
				{
					value(buzzerLedPin, 0);
				}
				else 
				{
					int i = parameter.indexOf(';');
					if (i == -1) 
					{
						float t1 = Float.parseFloat(parameter);
						// The negated comparisons also reject "NaN", because every comparison with
						// NaN is false. For example, "0.5" gives one 500 ms pulse.
						if (! (t1 > 0) || (! (t1 <= 10))) throw new Exception();
						beep(Math.round(t1 * 1000));
					}
					else
					{
						float t1 = Float.parseFloat(parameter.substring(0,i));
						float t2 = Float.parseFloat(parameter.substring(i+1));

						if (! (t1 > 0) || (! (t1 <= 10)) || (! (t2 > 0)) || (! (t2 <= 10))) throw new Exception();
						// For example, "0.2;0.3" gives one 200 ms pulse followed by a 300 ms
						// pause, with both parts limited to 0 < t <= 10 seconds.
						beep(Math.round(t1 * 1000),Math.round(t2 * 1000),1);
					}
				}
			}
			// relay - parameter 'on'/'1' or 'off'/'0'
			else if (cmd.equals("relay") && version == 3)
			{
				// A parameter other than on, off, 1 or 0 is ignored here without an error log,
				// unlike the watchdog, heartbeat and shutdown commands.
				if (parameter.equalsIgnoreCase("on") || parameter.equals("1"))
				{
					value(relayPin, 1);
				}
				else if(parameter.equalsIgnoreCase("off") || parameter.equals("0"))
				{
					value(relayPin, 0);
				}
			}
			// enable watchdog - parameter '1' or '0'
			else if (cmd.equals("watchdog"))
			{
				if (parameter.equals("0"))
				{
					value(watchdogEnablePin, 0);
				}
				else if(parameter.equals("1"))
				{
					value(watchdogEnablePin, 1);
				}
				else throw new Exception();
			}
			// manual heartbeat - parameter '1' or '0'
			else if (cmd.equals("heartbeat"))
			{
				if (parameter.equals("0"))
				{
					value(watchdogHeartbeatPin, 0);
				}
				else if(parameter.equals("1"))
				{
					value(watchdogHeartbeatPin, 1);
				}
				else throw new Exception();
			}
			// shutdown - parameter "0" or "1"
			else if (cmd.equals("shutdown"))
			{
				if (parameter.equals("0"))
				{
					value(shutdownEnablePin, 0);
				}
				else if(parameter.equals("1"))
				{
					value(shutdownEnablePin, 1);
				}
				else throw new Exception();
			}			
			// backlight brightness
			else if (cmd.equals("backlight.brightness"))
			{
				 // Reports the value read back after the write, so a value outside 0..255 reports
				 // the unchanged current brightness.
				 ioWrite("backlight.brightness",Integer.toString(brightness(Integer.parseInt(parameter))));
			}
		}
		catch (Exception e)
		{
			// Parse errors and any GPIO or file failure in this command end up here; the pin or
			// brightness state is left as the failing write found it.
			errorLog("Strato Driver - command error ["+cmd+"] - "+cmd+" = "+parameter);
		}
	}

	/*
		Export gpio
	*/
	private void export(int pin) throws Exception
	{
		// An existing gpioN directory means the pin is already exported, so the export file is
		// written only for new pins.
		File gpioFile = new File("/sys/class/gpio/gpio"+pin);
		if (! gpioFile.isDirectory())
		{
			FileOutputStream exportFileOutputStream = new FileOutputStream("/sys/class/gpio/export",false);
			OutputStreamWriter exportFileWriter = new OutputStreamWriter(exportFileOutputStream,"ASCII");
			exportFileWriter.write(Integer.toString(pin));
			exportFileWriter.close();
			exportFileOutputStream.close();
		}
	}

	//
	private void direction(int pin,boolean out) throws Exception
	{
		FileOutputStream  gpioFileOutputStream = new FileOutputStream("/sys/class/gpio/gpio"+pin+"/direction",false);
		OutputStreamWriter gpioFileWriter = new OutputStreamWriter(gpioFileOutputStream,"ASCII");
		gpioFileWriter.write(out ? "out" : "in");
		gpioFileWriter.close();
		gpioFileOutputStream.close();
	}

	/*
		Write gpio value
	*/
	private void value(int pin,int v) throws Exception
	{
		FileOutputStream  gpioFileOutputStream = new FileOutputStream("/sys/class/gpio/gpio"+pin+"/value",false);
		OutputStreamWriter gpioFileWriter = new OutputStreamWriter(gpioFileOutputStream,"ASCII");
		gpioFileWriter.write(Integer.toString(v));
		gpioFileWriter.close();
		gpioFileOutputStream.close();
	}

	/*
		Read gpio value
	*/
	private int value(int pin) throws Exception
	{
		FileInputStream gpioFileinputStream = new FileInputStream("/sys/class/gpio/gpio"+pin+"/value");
		InputStreamReader gpioFileReader = new InputStreamReader(gpioFileinputStream,"ASCII");
		// Only the first character of the value file is examined.
		int v = gpioFileReader.read();
		gpioFileReader.close();
		gpioFileinputStream.close();

		switch (v)
		{
			case '0' : return 0;
			case '1' : return 1;
			// Any content other than '0' or '1' throws, which makes loop return false.
			default : throw new Exception();
		}
	}
	
	// linux temperature value
	private int temperature() throws Exception
	{
		FileReader tempfr = new FileReader(new File("/sys/class/thermal/thermal_zone0/temp"));
		BufferedReader tempbr = new BufferedReader(tempfr);
		int v = Integer.parseInt(tempbr.readLine());
		tempbr.close();
		tempfr.close();
		// The integer division truncates, so 48750 millidegrees becomes 48.
		return v / 1000;
	}

	// beep/led on for the given duration
	private void beep(int durationmillis) throws Exception
	{
		value(buzzerLedPin, 1);
		sleep(durationmillis);
		value(buzzerLedPin, 0);
	}
	
	//
	private void beep(int durationmillis, int pausemillis, int repeats) throws Exception
	{
		// Each repeat is a pulse followed by a pause, so the call blocks for repeats times
		// (duration plus pause) milliseconds.
		for (int i = 0; i < repeats; i++)
		{
			beep(durationmillis);
			sleep(pausemillis);
		}
	}
	
	/*
		Backlight brightness - parameter = 0..255
	*/
	private int brightness(int brightness) throws Exception
	{
		// values outside 0..255 are not written
		if (brightness >= 0 && brightness <= 255)
		{
			BufferedWriter out = new BufferedWriter(new FileWriter("/sys/class/backlight/rpi_backlight/brightness"));
			out.write(Integer.toString(brightness));
			out.close();
		}
		// Always reads the file back, so the caller gets the level actually in effect.
		return brightness();
	}
	
	//
	private int brightness() throws Exception
	{
		BufferedReader in = new BufferedReader(new FileReader("/sys/class/backlight/rpi_backlight/brightness"));
		int v = Integer.parseInt(in.readLine());
		in.close();
		return v;
	}
}
