package com.velronia.wefmanager.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import com.velronia.dnd.renderer.StripedCellRenderer;

/**
 * Table renderer that displays icon and text based on text contained in cell
 * renderer.
 */
public final class TableIconRenderer extends StripedCellRenderer {
    
    public TableIconRenderer() {
        super(Color.WHITE, Color.WHITE, Color.DARK_GRAY);
    }

    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object obj, final boolean selected, final boolean focused, final int row, final int col) {
        
        Component c = super.getTableCellRendererComponent(table, obj, selected, focused, row, col);
        
        // Clear any icon left from a previous cell
        setIcon(null);

        // Selected cells use white text, all others black
        if (selected) this.setForeground(Color.white);
        else          this.setForeground(Color.black);

        // Only column 0 gets an icon.
        if (col == 0) {

            String label;
            int pos;
            String iconStr;

            if (obj instanceof ImageLabel) {

                ImageLabel il = (ImageLabel) obj;
                iconStr = "/" + il.getIconPath();
                label = il.getLabel();

            // Have a string and icon been specified
            } else if ( (pos = getText().indexOf('|')) > 0) {

                // "icon|label" text is split at the first '|'. pos > 0 requires a non-empty icon
                // part, so "|x" is treated as plain text.
                iconStr = "/" + getText().substring(0, pos);
                label = getText().substring(pos + 1);

            // Nothing but text is specified
            } else {
                // An empty path is looked up like any other.
                iconStr = "";
                label = "";
            }

            ImageIcon icon = ImageCache.getInstance().getImage(iconStr);

            // Without an icon the text is left as super set it, including a raw "icon|label"
            // string.
            if (icon != null) {

                setText(label);
                setIcon(icon);

            }

        }

        return c;
    }

}
