/*
 * Stand-in for libadb-android's AdbStream, which no registry serves: one stream of a
 * com.tananaev:adblib connection.
 */
package io.github.muntashirakon.adb;

import java.io.IOException;

public class AdbStream {
    private final com.tananaev.adblib.AdbStream stream;

    AdbStream(com.tananaev.adblib.AdbStream stream) {
        this.stream = stream;
    }

    public AdbInputStream openInputStream() throws IOException {
        return new AdbInputStream(stream);
    }
}
