/*
 * Declares an empty final class with no members and no behavior.
 */
package com.velronia.sradef.util;

public final class ReservedHolder {

}
