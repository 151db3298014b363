package com.velronia.wefmanager.auth;

/**
 * An empty placeholder class created by {@link Credentials}.
 */
public final class EmptyHolder {

}
