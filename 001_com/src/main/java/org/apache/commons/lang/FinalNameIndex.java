/*
 * A NameIndex that cannot be subclassed and adds no behavior.
 */
package org.apache.commons.lang;

final class FinalNameIndex
    extends NameIndex {

    FinalNameIndex() {
        super();
    }
    
}
