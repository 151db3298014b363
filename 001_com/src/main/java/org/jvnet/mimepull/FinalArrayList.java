/*
 * A raw ArrayList that cannot be subclassed and adds nothing.
 */
package org.jvnet.mimepull;

import java.util.ArrayList;

final class FinalArrayList
    extends ArrayList {

    public FinalArrayList() {
        super();
    }

}
