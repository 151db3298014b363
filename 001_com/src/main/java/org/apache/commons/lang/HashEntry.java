/*
 * Node of a singly linked bucket chain for primitive int keys; hash and key are fixed at
 * construction, while value and next can be changed in place.
 */
package org.apache.commons.lang;

/**
 * One entry of an IntObjectTable bucket chain: the key's hash, the key, its value and the next
 * entry of the same bucket.
 */
final class HashEntry {
    final int hash;
    final int key;
    Object value;
    HashEntry next;

    HashEntry(int hash, int key, Object value, HashEntry next) {
        this.hash = hash;
        this.key = key;
        this.value = value;
        this.next = next;
    }
}
