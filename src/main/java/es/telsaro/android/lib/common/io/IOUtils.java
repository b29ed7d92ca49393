/*
 * Static helpers copy bytes from a stream or an array into an output stream. The interruptible
 * variants sleep one millisecond between chunks, so a pending interrupt surfaces as
 * InterruptedException and stops the copy partway.
 */
package es.telsaro.android.lib.common.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {
    private IOUtils() { throw new UnsupportedOperationException(); }

    public static void copy(InputStream ins, OutputStream outs) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = ins.read(buffer)) > 0) {
            outs.write(buffer, 0, bytesRead);
        }
    }

    public static void copy(byte[] input, OutputStream outs) throws IOException {
        BufferedOutputStream os = new BufferedOutputStream(outs);
        os.write(input);
        os.flush();
        // Closing the wrapper also closes outs, so the caller cannot write to it after this
        // returns.
        os.close();
    }

    public static void copyInterruptible(InputStream ins, OutputStream outs)
        throws IOException, InterruptedException {

        byte[] buffer = new byte[512];
        int bytesRead;
        while ((bytesRead = ins.read(buffer)) > 0) {
            outs.write(buffer, 0, bytesRead);
            // Short sleep so a pending interrupt is noticed between chunks
            Thread.sleep(1);
        }
    }

    public static void copyInterruptible(byte[] input, OutputStream outs)
        throws IOException, InterruptedException {

        for (int i = 0; i < input.length; i++) {
            outs.write(input[i]);
            // Sleeps at i = 0, 512, 1024 and so on, so a 1500-byte array pauses three times.
            if (i % 512 == 0) {
                Thread.sleep(1);
            }
        }
    }
}
