/*
 * Maps names to int indexes and also records the reverse, index to name, in an IntObjectTable; get
 * reads only the forward map.
 */
package org.apache.commons.lang;

import java.util.HashMap;
import java.util.Map;

class NameIndex {

    private final Map indexes;

    private final IntObjectTable reverse;

    NameIndex() {
        indexes = new HashMap();
        reverse = new IntObjectTable();
    }

    public void put(String name, int index) {
        indexes.put(name, new Integer(index));
        reverse.put(index, name);
    }
    
    /**
     * Returns -1 when the name has no entry.
     */
    public int get(String name) {
        Object result = indexes.get(name);
        if (result == null) {
            return -1;
        }
        return ((Integer) result).intValue();
    }

}
