/*
 * Tree cell renderer that gives every node, leaf or folder, the cached "/images/folder.gif" icon
 * on top of the default rendering. The constructor asks ImageCache to cache images for the given
 * host URL.
 */
package com.velronia.wefmanager.client;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.velronia.commons.util.logging.LoggingFW;

public final class FolderTreeCellRenderer extends DefaultTreeCellRenderer {
    
    /**
     * Any failure, including a malformed host URL, is only logged, so construction always
     * succeeds.
     */
    public FolderTreeCellRenderer(final String host) {
        
        try {
            URL url = new URL(host);
            ImageCache.getInstance().cacheImage(url);
        } catch (MalformedURLException ex) {
            LoggingFW.log(40000, this, ex.getMessage());
        } catch (Exception ex) {
            LoggingFW.log(40000, this, ex.getMessage());
        }
        
    }
    
    @Override
    public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        
        // The icon is looked up for every cell painted. If it is missing, the default icon chosen
        // by super remains and a log entry is written on each paint.
        ImageIcon iconOffline = ImageCache.getInstance().getImage("/images/folder.gif");
        
        if (iconOffline == null) LoggingFW.log(40000, this, "Unable to fetch folder.gif");
        else    setIcon(iconOffline);
        
        return this;
    }

}
