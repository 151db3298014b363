/*
 * Pairs an icon path with a label for table cells. TableIconRenderer puts "/" before the icon path
 * and shows the label beside the icon.
 */
package com.velronia.wefmanager.client;

public final class ImageLabel {
    
    private boolean selected;
    private String label, iconPath;
    
    public ImageLabel(final String iconPath, final String label) {
        
        this.iconPath = iconPath;
        this.label = label;
        
        selected = false;
    }
    
    public final String getLabel() { return label; }
    public final String getIconPath() { return iconPath; }

}
