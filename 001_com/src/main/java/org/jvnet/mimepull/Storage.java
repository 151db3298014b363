/*
 * Wraps a StorageBuffer over a file and tracks the position where the next append starts.
 */
package org.jvnet.mimepull;

import java.io.File;

final class Storage {

    Storage(File file) {
        position = 0L;
        buffer = new StorageBuffer(this, file);
    }

    final void release() {
        buffer.release();
    }

    final synchronized void write(long l, byte abyte0[], int i, int j) {
        buffer.write(l, abyte0, 0, j);
    }

    final void load(File file) {
        buffer.load(file);
    }

    /**
     * Synchronized so that reading and updating position happen together; returns the position
     * held before this append.
     */
    final synchronized long append(byte abyte0[], int i, int j) {
        long oldPosition = position;
        position = buffer.append(position, abyte0, 0, j);
        return oldPosition;
    }

    private StorageBuffer buffer;

    private long position;

}
