package com.velronia.sradef.servlet.base;

/**
 * The handler base under its other name.
 */
public class BaseHandler extends com.velronia.sradef.servlet.handler.BaseHandler {
}
