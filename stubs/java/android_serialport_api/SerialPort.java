// Stand-in for the android-serialport-api library (android_serialport_api): instead of opening a
// tty through JNI and setting its baud rate, it opens the given device path as a plain file, one
// stream for reading and one for writing.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SerialPort {
    private FileInputStream input;
    private FileOutputStream output;

    /**
     * baudRate and flags are accepted as the library takes them; a plain file has no line
     * settings. Throws SecurityException when the device cannot be read and written.
     */
    public SerialPort(File device, int baudRate, int flags) throws SecurityException, IOException {
        // The library first tries su with chmod 666 on the device before throwing; this stub
        // throws at once.
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device.getAbsolutePath());
        }
        input = new FileInputStream(device);
        try {
            // Append, so that opening a port does not truncate a regular file standing in for it.
            output = new FileOutputStream(device, true);
        } catch (IOException e) {
            input.close();
            throw e;
        }
    }

    /** The port's input stream. */
    public InputStream getInputStream() {
        return input;
    }

    public void close() {
        closeQuietly(input);
        closeQuietly(output);
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // nothing more can be done with a port that fails to close
            }
        }
    }
}
