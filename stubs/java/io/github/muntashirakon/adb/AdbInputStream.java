/*
 * Stand-in for libadb-android's AdbInputStream, which no registry serves. A thread moves what the
 * com.tananaev:adblib stream receives into a pipe, so that available() tells what has arrived
 * without blocking. The stream ends when the device closes it.
 */
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class AdbInputStream extends InputStream {
    private final PipedInputStream received = new PipedInputStream(64 * 1024);

    AdbInputStream(com.tananaev.adblib.AdbStream stream) throws IOException {
        PipedOutputStream pipe = new PipedOutputStream(received);
        Thread reader = new Thread(() -> {
            try (PipedOutputStream out = pipe) {
                while (true) out.write(stream.read());
            } catch (IOException | InterruptedException closed) {
                // adblib throws once the stream is closed and read out, which ends the pipe.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public int available() throws IOException {
        return received.available();
    }

    @Override
    public int read() throws IOException {
        return received.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return received.read(b, off, len);
    }
}
