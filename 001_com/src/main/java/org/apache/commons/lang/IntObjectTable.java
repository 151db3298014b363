/*
 * Chained hash table from int keys to objects that supports only put; HashEntry nodes link through
 * next within each bucket.
 */
package org.apache.commons.lang;

final class IntObjectTable {

    private transient HashEntry[] table;

    private transient int count;

    private int threshold;

    private final float loadFactor = .75f;

    IntObjectTable() {
        this(20, 0.75F);
    }
    
    /**
     * The array always starts at 20 slots, and i only sets the first threshold, 20 * 0.75 = 15.
     */
    private IntObjectTable(int i, float f) {
        table = new HashEntry[20];
        threshold = (int) (i * f);
    }

    /**
     * The bucket is the key with its sign bit cleared, modulo the table length. A node whose hash
     * equals the key gets the new value, and the old one is returned. Otherwise, once count
     * reaches threshold, the table grows to twice its length plus one, e.g. 20 slots become 41
     * with threshold 30. Every node is relinked before the new node goes in at the head of its
     * bucket, and null is returned.
     */
    public final Object put(int key, Object obj) {
        HashEntry map[] = table;
        int index = (key & 0x7fffffff) % map.length;
        for (HashEntry e = map[index]; e != null; e = e.next) {
            if (e.hash == key) {
                Object obj1 = e.value;
                e.value = obj;
                return obj1;
            }
        }
        if (count >= threshold) {
            IntObjectTable hashtable = this;
            int oldLength = table.length;
            HashEntry oldMap[] = hashtable.table;
            int newLength = oldLength * 2 + 1;
            HashEntry newMap[] = new HashEntry[newLength];
            hashtable.threshold = (int) (newLength * hashtable.loadFactor);
            hashtable.table = newMap;
            for (int i = oldLength; i-- > 0;) {
                HashEntry oldEntry = oldMap[i];
                while (oldEntry != null) {
                    HashEntry newEntry = oldEntry;
                    oldEntry = oldEntry.next;
                    int newIndex = (newEntry.hash & 0x7fffffff) % newLength;
                    newEntry.next = newMap[newIndex];
                    newMap[newIndex] = newEntry;
                }
            }
            map = table;
            index = (key & 0x7fffffff) % map.length;
        }
        map[index] = new HashEntry(key, key, obj, map[index]);
        count++;
        return null;
    }

}
