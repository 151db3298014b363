package com.velronia.utils;

/**
 * Utility class to detect the operating system. The detection is done on the
 * first call and the result is cached for all subsequent calls.
 */

public final class OsDetector{
  // 0 : Windows
  private static int[] osCache = {-1, -1, -1, -1};

  /**
   * Returns true if the operating system is Windows. False otherwise.
   * 
   * @return true if the operating system is Windows. False otherwise.
   */

  public static boolean isWindows(){
    // -1 means not checked yet, 1 means Windows and 0 means not Windows. Only slot 0 is used, and
    // the os.name property is read only once.
    if (osCache[0] == -1){
      String osName = System.getProperty("os.name").toLowerCase();
      // The match is a case-insensitive substring test for "windows".
      osCache[0] = osName.indexOf("windows") >= 0 ? 1 : 0;
    }
    if (osCache[0] == 1)
      return true;
    return false;
  }
}
