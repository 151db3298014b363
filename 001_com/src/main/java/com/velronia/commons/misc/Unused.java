/*
 * Empty final class declaring no fields or methods.
 */
package com.velronia.commons.misc;

public final class Unused {
    
}
