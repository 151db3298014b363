package org.jvnet.mimepull;

import java.nio.ByteBuffer;

/**
 * Contract for a data chunk: append to it, read its bytes or size, or write it to a Storage.
 */
interface Chunk {

    public abstract Chunk append(DataHead datahead, ByteBuffer bytebuffer);

    public abstract byte[] getBytes();

    public abstract int size();

    public abstract long writeTo(Storage storage);

}
