package com.velronia.util;

import java.util.Hashtable;

/**
 * Singleton that keeps the start time of running operations under a generated key.
 */
public final class RequestTracker {
    /**
     * Keys have the form "<millis>-<random>", as built by register. Entries stay until unregister
     * is called with the same key.
     */
    private Hashtable entries = null;
    
    /**
     * The <code>Tracker</code> class is a singleton.
     */
    private RequestTracker() {
        entries = new Hashtable(599);
    }
    
    public static RequestTracker getInstance( ) {
        if ( instance == null ) {
            instance = new RequestTracker( );
        }
        return instance;
    }
    private static RequestTracker instance = null;
    
    /**
     * Registers an operation to be tracked with the current time stamp.
     * @param operation Name of the operation to be tracked; nothing is registered if null.
     * @param topTen not used.
     * @see unregister
     * @return String Key of the stored entry, made of the time stamp and a random number, which is needed when unregistering the operation.
     */
    public final String register ( String operation, boolean topTen ) {
        // The "" returned here is accepted by unregister and removes nothing, since no stored key
        // is empty.
        if ( operation == null )
            return "";
        
        TrackEntry trackEntry               = new TrackEntry ( this );
        trackEntry.timestamp                = System.currentTimeMillis( );
        // Two registrations in the same millisecond that draw the same random number get the same
        // key. The later entry then replaces the earlier one.
        String name                         = trackEntry.timestamp + "-" + Utils.randomNumber(0, 100000);
        this.entries.put (name, trackEntry);
        
        return name;    // return the unique name so it can be passed in the case we need to unregister it
    }
    
    /**
     * Unregisters the operation from the tracker.
     * @param operation Operation name as returned by <code>register</code> method.
     * @see register
     */
    public final void unregister ( String operation ) {
        if ( operation == null )
            return;
        
        // An unknown key removes nothing.
        this.entries.remove (operation);
    }
}
