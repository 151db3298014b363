package com.velronia.dnd;

import java.io.File;

/**
 * Any UI elements which requires drag n drop funcationality should implement this interface
 */
public interface FileDropListener {

    /**
     * This method will be called as a result of drag n drop event.
     * 
     * @param file File, which has been dropped in the target
     * @param total Total number of files being dropped 
     * @param index Index of this file in the list, starting with 1
     */
	public void onFileDropped(File file, int total, int index);
}
