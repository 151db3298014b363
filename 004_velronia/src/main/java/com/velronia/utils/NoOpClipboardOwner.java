package com.velronia.utils;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

/**
 * A class to use with clipboard objects where the owner plays no role.
 */
final class NoOpClipboardOwner implements ClipboardOwner{

  /**
   * Called automatically when ownership is lost.
   */
  @Override
  public final void lostOwnership(Clipboard clipboard, Transferable tr){}
}
