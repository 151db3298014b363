package com.velronia.commons.profile;

/**
 * Marks a part of the server that registers with the ProfileRegistry.
 */
public interface ProfileListener {
}
