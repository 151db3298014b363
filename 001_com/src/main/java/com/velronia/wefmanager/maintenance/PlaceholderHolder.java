package com.velronia.wefmanager.maintenance;

/**
 * Intentionally empty.
 */
public final class PlaceholderHolder {

}
