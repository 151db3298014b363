/*
 * Logs a shutdown message at level 20000 when run, and does nothing else.
 */
package com.velronia.wefmanager;

import com.velronia.commons.util.logging.LoggingFW;

public class Shutdown implements Runnable {
    
    public void run() {
        LoggingFW.log (20000, this, "Shutting down...");
    }
}
