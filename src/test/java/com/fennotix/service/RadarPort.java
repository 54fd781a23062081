package com.fennotix.service;

import com.fennotix.common.RadarConfig;
import com.fennotix.launcher.AppLauncher;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The radar detector's end of the serial port, and the platform's part in starting SerialService.
 * The port is a named pipe that RadarConfig.comPort points at, so each write reaches the service as
 * one read. The service is created here (opening the port) and handed out as Android would when the
 * app binds it.
 */
public class RadarPort implements Closeable {
    public final SerialService service;
    private final FileOutputStream detector;

    public RadarPort(File dir) throws Exception {
        File pipe = new File(dir, "ttyS4");
        // Needs mkfifo on the PATH; a non-zero exit, e.g. when the pipe already exists, fails the
        // setup.
        if (new ProcessBuilder("mkfifo", pipe.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo failed");
        }
        // the settings the service reads, as a new app process has them (the sandbox keeps them between tests)
        RadarConfig.localFixEnabled = true;
        RadarConfig.testMode = false;
        RadarConfig.announceEnabled = true;
        RadarConfig.radarDataReceived = false;
        RadarConfig.comPort = pipe.getPath();
        // Opening a pipe blocks until both ends are open.
        FutureTask<FileOutputStream> open = new FutureTask<>(() -> new FileOutputStream(pipe));
        new Thread(open).start();
        service = AppLauncher.bindable(SerialService.class);
        // Throws TimeoutException if the service has not opened the port within 10 s.
        detector = open.get(10, TimeUnit.SECONDS);
    }

    /** Writes the bytes as one frame, padded with zeros to the 12 bytes the service reads at once. */
    public void frame(int... bytes) throws IOException {
        // Longer frames are kept whole. Example: frame(0x55, 0xAA) sends 12 bytes, the last 10 of
        // them zero.
        raw(Arrays.copyOf(bytes, Math.max(12, bytes.length)));
    }

    /** Writes the bytes as they are. */
    public void raw(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            // Only the low 8 bits are kept: 0xFF becomes -1, 0x100 becomes 0.
            b[i] = (byte) bytes[i];
        }
        detector.write(b);
    }

    /** The text as the detector sends it: even characters XORed with keyH, odd ones with keyL. */
    public static int[] encode(String text, int keyH, int keyL) {
        int[] out = new int[text.length()];
        for (int i = 0; i < out.length; i++) {
            // Example with keys 0x12, 0x34: "PD" gives 0x50 ^ 0x12 = 0x42 and 0x44 ^ 0x34 = 0x70.
            out[i] = text.charAt(i) ^ (i % 2 == 0 ? keyH : keyL);
        }
        return out;
    }

    /** The marker bytes followed by the payload. */
    public static int[] cat(int[] head, int... tail) {
        int[] out = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }

    @Override
    public void close() throws IOException {
        // The service is stopped before the detector's end is closed.
        service.onDestroy();
        detector.close();
    }
}
