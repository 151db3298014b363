/*
 * Runs the file monitor's polling loop forever: it sleeps one second, bumps the iteration count
 * and calls checkFiles. Interrupts are swallowed, so the loop has no exit.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

final class FileMonitorStarter implements Runnable {
    
    private FileMonitor monitor;
    
    FileMonitorStarter(final FileMonitor monitor) {
        this.monitor = monitor;
    }
    
    @Override
    public final void run() {
        
        LoggingFW.log(20000, monitor, "Starting file monitor");
        
        while (true) {
            
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {}
            
            monitor.iterationCount++;
            
            monitor.checkFiles();
            
        }
        
        
    }

}
