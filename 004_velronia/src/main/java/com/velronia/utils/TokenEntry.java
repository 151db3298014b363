package com.velronia.utils;

/**
 * TokenEntry is a data holder class for the keys stored by TokenCache.
 */

final class TokenEntry{

  /**
   * The time when the key was created
   */
  long timestamp;

  /**
   * The cache argument is not kept. Only timestamp holds data.
   */
  TokenEntry(TokenCache cache){}

}
