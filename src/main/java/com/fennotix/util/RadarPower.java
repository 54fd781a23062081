/*
 * Switches radar power by writing "1" or "0" to a sysfs file, but only when that file exists;
 * write errors are ignored.
 */
package com.fennotix.util;

import com.fennotix.common.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class RadarPower {

	private static final String TAG = RadarPower.class.getSimpleName() + '-';

	private static final String radar_power_file = "/sys/class/radar_dev/radar_power";

	public static void setRadarPower(boolean isOpen) {
		Logger.error(TAG+"setRadarPower is "+isOpen);

		File writename = new File(radar_power_file);
		if(writename.exists()){
			// FileWriter truncates the file, and try-with-resources closes the writer.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(writename))) {
				if (isOpen) {
					writer.write("1"); 
				} else {
					writer.write("0"); 
				}
				writer.flush();
			} catch (Exception e) {
			}
		}
	}
}
