package com.velronia.http;

/**
 * Notified of every chunk read while a response is saved to a file.
 */
public interface ReadListener {
    /**
     * Called after each chunk has been read and written.
     * @param readCount number of bytes read from the stream in the latest iteration
     * @return true to continue reading, false to stop
     */
      public boolean shouldContinue(int readCount);
}
