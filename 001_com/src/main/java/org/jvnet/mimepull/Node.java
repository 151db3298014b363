/*
 * Link in a singly linked chain of Chunks; volatile fields make updates visible across threads.
 */
package org.jvnet.mimepull;

final class Node {

    public Node(Chunk chunk) {
        data = chunk;
    }

    volatile Node next;

    volatile Chunk data;
}
