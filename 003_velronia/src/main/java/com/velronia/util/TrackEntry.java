package com.velronia.util;

/**
 * Time stamp entry stored by the <code>RequestTracker</code> class.
 */
final class TrackEntry {
    /**
     * Milliseconds since the epoch, set by register right after construction.
     */
    long timestamp;

    /**
     * The tracker argument is not stored.
     */
    TrackEntry ( RequestTracker tracker ) {
    }
}
