package com.velronia.utils;

import java.util.Hashtable;

/**
 * <p>
 * <code>TokenCache</code> is a utility class that has methods to create keys of
 * type <code>String</code>.
 * </p>
 * <p>
 * The keys are stored in a cache together with a time stamp.
 * </p>
 * 
 */

public final class TokenCache{

  private static TokenCache instance = null;

  /**
   * Maps each issued key to its TokenEntry. An entry stays here until releaseKey removes it.
   */
  private Hashtable entries;

  private TokenCache(){
    entries = new Hashtable(599);
  }

  /**
   * Creates and returns an instance of this class. Returns, if present, the
   * previously created instance.
   * 
   * @return <code>TokenCache</code>
   */

  public static TokenCache getInstance(){
    // The single instance is created on the first call and returned on every later one.
    if (instance == null)
      instance = new TokenCache();
    return instance;
  }

  /**
   * Creates and returns a key of type <code>String</code>. If the passed token
   * is null, it returns an empty key.
   * 
   * @param token
   *          The token for which the key is to be created
   * @param ignoreCase
   *          Not used.
   * @return String The key
   */

  public final String createKey(String token, boolean ignoreCase){
    // A null token returns "" and stores nothing. ignoreCase is never read.
    if (token == null)
      return "";

    TokenEntry ts = new TokenEntry(this);
    ts.timestamp = System.currentTimeMillis();
    // The key is the creation time in milliseconds, a dash, and a random number from 0 to 100000
    // inclusive.
    String id = "" + ts.timestamp + "-" + MiscUtils.randomInt(0, 100000);
    entries.put(id, ts);
    return id;
  }

  /**
   * Removes the entry identified by the key.
   */

  public final void releaseKey(String id){
    // A null id is ignored, and an id that is not stored changes nothing.
    if (id == null)
      return;
    entries.remove(id);
  }

}
