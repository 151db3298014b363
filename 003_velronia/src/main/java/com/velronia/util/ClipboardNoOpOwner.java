package com.velronia.util;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

/**
 * Clipboard owner used by copyToClipboard. Losing ownership to another program needs no action.
 */
final class ClipboardNoOpOwner implements ClipboardOwner {

  /**
   * Empty implementation of the ClipboardOwner interface.
   * @param aClipboard the Clipboard
   * @param aContents the contents of the Clipboard
   */
  public final void lostOwnership( Clipboard aClipboard, Transferable aContents) {
    //do nothing
  }
}
