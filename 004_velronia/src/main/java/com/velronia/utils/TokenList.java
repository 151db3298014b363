package com.velronia.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>
 * <code>TokenList</code> is a class that accepts a string, splits them based on
 * delimiters and adds them to a list. The class is often used to split a string
 * of values and get them back in the form of a <code>List</code>.
 * </p>
 * 
 */

public final class TokenList{

  private List list;

  /**
   * Creates and initializes an instance of this class with the two strings
   * passed to it. The 2nd argument is passed to the <code>StringTokenizer</code>
   * to split the first.
   * 
   * @param split
   *          <code>String</code>
   * @param delim
   *          <code>String</code>
   */

  public TokenList(String split, String delim){
    // The list is created before the null check, so size() and get() work even when split is null.
    list = new ArrayList(20);
    if (split == null)
      return;
    // Each character of delim is a separate delimiter, and empty tokens are dropped. For example,
    // "a,,b" with "," gives two items.
    StringTokenizer st = new StringTokenizer(split, delim);
    while (st.hasMoreTokens())
      list.add(st.nextToken());
  }

  /**
   * Returns an empty <code>String</code> if the <code>List</code> does
   * not contain a value at the specified index.
   * 
   * @param idx
   *          int
   * @return <code>String</code>
   */

  public final String get(int idx){
    // An index past the end gives "". A negative index throws IndexOutOfBoundsException, which is
    // caught below and also gives "".
    if (idx >= list.size())
      return "";

    try{
      if (list.get(idx) == null)
        return "";
      return (String) list.get(idx);
    } catch (IndexOutOfBoundsException e){
      return "";
    }
  }

  /**
   * Returns the number of items in this class.
   * 
   * @return int
   */

  public final int size(){
    return list.size();
  }

}
