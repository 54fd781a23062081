/*
 * Drives a sysfs GPIO status file by writing "1" or "0" to it, then reads the file back and parses
 * the integer it now holds. Write errors are only logged, so the read-back value is what shows
 * whether the write took effect. The return value 2 marks a failed or unparseable read. All calls
 * reuse one 16-char static buffer, so at most 16 characters are read back.
 */
package com.fennotix.util;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ControlPowerTool {

    private static char[] readBuffer = new char[16];

    /**
     * Writes 1 or 0 to the dog-vcc status file and returns the value read back, or 2 if reading fails.
     */
    public static int writeDogVccStatus(boolean status) {
        int dogvcc_status = 1;
        if (status) {
            dogvcc_status = 1;
        }else {
            dogvcc_status = 0;
        }
        int value = 0, numRead;
        FileWriter writer = null;
        String dogvcc_path = "/sys/class/gpio-detection/dog-vcc/status";
        try {
            // false opens the file in overwrite mode, not append mode.
            writer = new FileWriter(dogvcc_path, false);
            writer.write("" + dogvcc_status);
            writer.flush();
        } catch(IOException e) {
            Log.d("ControlPowerTool", "write_car_dog_vcc IOException");
            e.printStackTrace();
        } finally {
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // read the status back
        try {
            FileReader reader = new FileReader(dogvcc_path);
            try {
                numRead = reader.read(readBuffer, 0, readBuffer.length);
                // trim drops the trailing newline that sysfs files usually hold, so "1\n" parses
                // to 1. An empty file makes numRead -1, and a non-numeric value fails to parse;
                // either exception lands in the general catch, giving 2.
                value = Integer.valueOf(new String(readBuffer,0,numRead).trim());
                return value;
            } finally {
                if(reader != null){
                    reader.close();
                }
            }
        } catch (FileNotFoundException e) {
            Log.w("ControlPowerTool", "read_car_reverse e1");
        } catch (Exception e) {
            Log.e("ControlPowerTool", "read_car_reverse e2", e);
        }

        // Reached only when opening, reading or parsing the file failed.
        return 2;
    }

}
