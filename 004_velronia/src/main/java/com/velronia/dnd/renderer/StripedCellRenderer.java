/*
 * Renders table cells with background colors that alternate by row parity, with a selection color
 * in place of both when a row is selected. It also draws a line through the text of rows listed in
 * a set of struck row numbers. One shared label is set up again for each cell:
 * getTableCellRendererComponent sets its icon, text, struck flag and background, and
 * paintComponent reads the struck flag left by the latest of those calls. Values that are already
 * Components are returned as they are and get no styling.
 */
package com.velronia.dnd.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer which paints alternating row colors and can strike through the text of struck rows.
 */
public class StripedCellRenderer extends DefaultTableCellRenderer
{
private boolean struck=false;  
/**
 * Row numbers are stored as Integer and matched against the row index passed to the renderer.
 */
private HashSet struckRows;
 
  private Color evenRowColor, oddRowColor, selectionColor;
  
  public StripedCellRenderer(Color evenRowColor, Color oddRowColor, Color selColor)
  {
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
    this.selectionColor = selColor;
    
    struckRows = new HashSet();
  }
  
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    if(value instanceof Component)
      return (Component)value;
    
    Component render  = super.getTableCellRendererComponent(table, 
                                                            value, 
                                                            isSelected , 
                                                            hasFocus ,
                                                            row,
                                                            column);
    
    if(value instanceof Icon)
    {
      ((JLabel)render).setIcon((Icon)value);       // set below only when it is an icon
      ((JLabel)render).setText("");                // to let the icon be visible
    }
    else
      ((JLabel)render).setIcon(null);

      // The flag must be set on every call because the same label renders every cell. Otherwise a
      // struck row would leave the flag set for cells painted after it.
      if(struckRows.contains(new Integer(row)))
        struck=true;
      else
          struck=false;
      
    if (!isSelected)
    {
      // Row parity picks the stripe: rows 0 and 2 get evenRowColor, rows 1 and 3 get oddRowColor.
      if ((row % 2) == 0)
        render.setBackground(evenRowColor);
      else
        render.setBackground(oddRowColor);
    }
    else
        render.setBackground(selectionColor);
    
    return render;
  }
 
  public void paintComponent(Graphics g) {
      
      super.paintComponent(g);
      if(!struck)
          return;
      
      
      Insets insets;
      String strVal;
      FontMetrics metrics;
      
      // strike-through line across the text
      if((strVal=getText()).length() > 0) {
      insets=getInsets();
      metrics=g.getFontMetrics();
      // The line runs at a fixed y of 8, from the left inset to the end of the text, cut off at
      // the width minus the right inset. For example, text 60 pixels wide in a 40-pixel cell with
      // a right inset of 1 stops at x 39.
      g.drawLine(insets.left, 8, Math.min(metrics.stringWidth(strVal), getBounds().width - insets.right), 8);
      }

  }

}//StripedCellRenderer
