package com.velronia.util;

import org.apache.commons.lang.StringEscapeUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import com.velronia.common.task.CancellationToken;
import com.velronia.commons.util.logging.LoggingFW;

/**
 *
 * General static helpers for dialogs, formatting, streams and files.
 *
*/
public final class Utils {

    /**
     * The operating system newline string.
     */
    private static String lineSeparator     = System.getProperty("line.separator");
    
    static {
        int len             = lineSeparator.length( );
        
        String pathSeparator = System.getProperty("path.separator");
        String fileSeparator = System.getProperty("file.separator");
    }
    /**
     * Holds the last directory from where a file was chosen.  This is used by <code>openFileDialog</code>
     * to start off at the right directory.
     */
    private static String lastDirectory     = null;
    
    
    /**
     * Creates a yes/no dialog and returns true/false based on the answer.
     */
    public static boolean confirmDialog(Component parent, String text) {
        // Closing the dialog counts as no, because only YES_OPTION returns true.
        int response = JOptionPane.showConfirmDialog(parent, text,
                                                        "Question",
                                                        JOptionPane.YES_NO_OPTION,
                                                        JOptionPane.QUESTION_MESSAGE );
        if ( response == JOptionPane.YES_OPTION )
            return true;
        return false;
    }
    /**
     * Creates a dialog that is used to display error message.  It takes the same arguments as
     * <code>showMessageDialog</code> except that the title is already set to <code>Error</code>.
     * Optionally the caller application can leverage <code>showMessageDialog</code>.
     * @param parent Parent window.
     * @param text Name of the text to be displayed.
     */
    public static void showError( Component parent, String text) {
        JOptionPane.showMessageDialog(parent, text,
                                      "Error",
                                       JOptionPane.ERROR_MESSAGE);
    }
    /**
     * Creates a dialog that is used to display messages.  It takes the same arguments as
     * <code>showMessageDialog</code> except that the title is already set to <code>Message</code>.
     * Optionally the caller application can leverage <code>showMessageDialog</code>.
     * @param parent Parent window.
     * @param text Name of the text to be displayed.
     */
    public static void showMessage (Component parent, String text) {
        JOptionPane.showMessageDialog( parent,
                                       text,
                                      "Message",
                                      JOptionPane.INFORMATION_MESSAGE );
    }
    
    /**
     * Shows a question with the given options and returns true if the user picked the first option.
     */
    public static boolean optionDialog(Component parent, final String title, String text, String [] options) {
        JOptionPane pane;
        pane = new JOptionPane ( text,
                                 JOptionPane.QUESTION_MESSAGE,       // message type
                                 JOptionPane.YES_NO_OPTION,          // button options
                                 null,                               // icons, don't use
                                 options );                          // options to be returned
        JDialog dialog      = pane.createDialog ( parent, title );
        
        dialog.setVisible( true );
        
        Object value = pane.getValue( );
        if ( value == null ) {
            return false;
        }
        // Only the first option counts as yes, so options must not be empty. Closing the dialog
        // leaves the value null, which returns false.
        return value.equals(options[0]) ? true : false;
    }
    
    /**
     * Centers the window on the parent if parent is not null, otherwise on the screen.  When centering on the
     * screen, a window larger than the screen is placed as if it had the size of the screen.
     */
    public static void center (Container window, Container parent) {
        
        // if parent is null, align in the center of the screen
        if ( parent == null ) {
            // Capping the size keeps the computed position at zero or above. For example, a
            // 2000-wide window on a 1920 screen is placed at x = 0.
            Dimension scr       = Toolkit.getDefaultToolkit( ).getScreenSize( );
            Dimension me        = window.getSize( );
            
            if ( me.height > scr.height )
                me.height       = scr.height;
            if ( me.width > scr.width )
                me.width        = scr.width;
            
            window.setLocation(( scr.width - me.width )/2, ( scr.height - me.height )/2);
        } else {
            // Uses the preferred size rather than the current size. A window larger than its
            // parent gets a position above or left of the parent.
            Dimension me        = window.getPreferredSize( );
            Dimension pr        = parent.getSize( );
            Point parentLocation= parent.getLocation( );

            window.setLocation( (pr.width - me.width)/2 + parentLocation.x, ( pr.height - me.height)/2 + parentLocation.y);
        }
    }
    
    /**
     * Launches a modal dialog to allow the user to choose a file, returns null if the user does not select a file.
     * @param parent Parent component that will own the dialog box.
     * @param curDir Set if we already some directory where the user is to start browsing.
     * @param filter Empty string allows all files, or just pass null.  String contains a pipe to separate extension from
     * the description: e.g. xml|XML Document Files
     * @param open true for an open dialog, false for a save dialog
     * @param fileSelectionMode 1 files only, 2 directories only, 3 files and directories
     * @return File none if no file chosen, otherwise the chosen file.
     */
    public static File chooseFile (Component parent, String curDir, String filter, boolean open, int fileSelectionMode) {
        // A filter of only whitespace counts as no filter.
        if ( filter != null && filter.trim( ).length( ) != 0 ) {
            String [] fs  = new String[1];
            fs [0]        = filter;
            return openFileDialog ( parent, curDir, fs, open, fileSelectionMode );
        }
        return openFileDialog ( parent, curDir, (String [])null, open, fileSelectionMode );   
    }
    private static File openFileDialog (Component parent, String initDir, String [] fs, boolean open, int fileSelectionMode) {
        
        // Create a file chooser
        final JFileChooser fc = new JFileChooser();
        if ( open ) {
            fc.setDialogType(JFileChooser.OPEN_DIALOG);
            fc.setDialogTitle(System.getProperty("velronia.jfilechooser.title","Select a file to open"));
        } else {
            fc.setDialogType(JFileChooser.SAVE_DIALOG);
            fc.setDialogTitle(System.getProperty("velronia.jfilechooser.title","Select a file to save"));
        }
        
        // set the properties for the file chooser
        // 1 = files only, 2 = directories only, 3 = files and directories
        switch ( fileSelectionMode ) {
                    case 1 :
                                fc.setFileSelectionMode (JFileChooser.FILES_ONLY);
                                break;
                    case 2 :
                                fc.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
                                break;
                    case 3 :
                                fc.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
                                break;
                    default :
                                break;
        }


        // Set the file extension for each filter given
        StringTokenizer st  = null;
        String ext          = null;
        if ( fs != null ) {
            for ( int i=0; i < fs.length; i++ ) {
               st   = new StringTokenizer (fs[i], "|");
               ext  = st.nextToken( );
               // The filter string must contain a pipe: a filter without one makes the second
               // nextToken throw NoSuchElementException. For example, "xml|XML Document Files"
               // gives extension "xml". When several filters are given, the last one becomes the
               // current filter.
               fc.setFileFilter (new ExtensionFileFilter (ext, st.nextToken( )));   // st would have atleast two tokens
            }
        }
        
        
        
            
        // If initial directory was not provided, then set the directory using the static initial directory (if set) or the user.dir property
        if ( initDir == null || initDir.trim( ).length( ) == 0 ) {
            // lastDirectory holds the path of the last selected entry, not necessarily its parent
            // directory.
            if ( lastDirectory != null ) 
                initDir = lastDirectory;
            else
                initDir = System.getProperty ("user.dir");
        }


        // If we found an initial directory, then set it
        if ( initDir != null && initDir.trim( ).length( ) > 0 ) {
            fc.setCurrentDirectory (new File(initDir));
        }

        int returnVal = fc.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            
            // Set the static value lastDirectory        
            lastDirectory   = fc.getSelectedFile ( ).getPath( );
        
            return fc.getSelectedFile ( );
        }
        return null;
    }
    
    /**
     * Lets the user pick multiple files or directories.  The dialog starts in the last chosen directory or in
     * <code>user.dir</code>; <code>curDir</code>, <code>fs</code> and <code>dialogType</code> are not used.
     */
    public static File [] chooseFiles (Component parent, String curDir, String [] fs, int dialogType) {
        
        // Create a file chooser
        final JFileChooser fc = new JFileChooser();
        
        // set the properties for the file chooser
            fc.setDialogType(JFileChooser.OPEN_DIALOG);
            fc.setDialogTitle(System.getProperty("velronia.jfilechooser.title","Select a file to open"));
        
        fc.setFileSelectionMode (JFileChooser.FILES_AND_DIRECTORIES);
        
            
        // Start in the static initial directory (if set) or in the user.dir property
        if ( lastDirectory != null ) 
            curDir = lastDirectory;
        else
            curDir = System.getProperty ("user.dir");


        // If we found an initial directory, then set it
        if ( curDir != null && curDir.trim( ).length( ) > 0 ) {
            fc.setCurrentDirectory (new File(curDir));
        }

        fc.setMultiSelectionEnabled(true);
        
        int returnVal           = fc.showOpenDialog (parent);
        if (returnVal == JFileChooser.APPROVE_OPTION ) {
            
            // Set the static value lastDirectory        
            lastDirectory       = fc.getSelectedFile ( ).getPath( );
        
            return fc.getSelectedFiles ( );
        }
        return null;
    }
    
    /**
     * Copies a value to the system clipboard.  Returns false if there is no clipboard.
     */
    public static boolean copyToClipboard(String valueToCopy) {
        StringSelection stringSelection = new StringSelection(valueToCopy);  
        Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
        if ( clpbrd != null ) {
            // The no-op owner means losing the clipboard to another program needs no handling.
            clpbrd.setContents(stringSelection, new ClipboardNoOpOwner( ));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a nicely formatted size containing bytes (for values less than 1000), KB (for values less than a million),
     * MB (for values less than a billion) or GB for other values with up to two decimal points.
     *
     */
    public static String formatSize(long input) {
       // The thresholds are decimal but the divisors are binary. For example, 1000 gives "0.98 KB"
       // and 999999 gives "976.56 KB". Negative input is below 1000 and prints as bytes.
       DecimalFormat df = new DecimalFormat("0.##");     // two decimal points
       df.setMaximumFractionDigits(2);
 
       if (input < 1000 )
          return input + " bytes";
       if (input < 1000000)
          return df.format(input/1024.0) + " KB";
       if (input < 1000000000)
          return df.format(input/1048576.0) + " MB";
       return df.format(input/1073741824.0) + " GB";
    }
    public static String formatNumber(long input) {
        NumberFormat nf = NumberFormat.getInstance(); 
        return nf.format(input);
    }

    /**
     * Return millisecond duration as a nicely formatted string.  
     * @param value long
     * @return String formatted like "01:05 hrs.", "02:30 min.", "05.120 sec." or "250 ms."
     */
    public static String formatDuration ( long value ) {
        StringBuffer sb             = new StringBuffer (32);

        // Example: 3,725,120 ms gives 1 hour, 2 minutes, 5 seconds and 120 ms, shown as "01:02
        // hrs.". Seconds and milliseconds are dropped once hours are shown.
        int hours                   = (int) (value/3600000L);
        int mintues                 = (int) ((value - hours*3600000L)/60000L);
        int seconds                 = (int) ((value - hours*3600000L - mintues*60000L)/1000L);
        int ms                      = (int) (value - hours*3600000L - mintues*60000L - seconds*1000L);
        
        // choose the most appropriate output
        if ( hours > 0 ) {
            sb.append(padLeft(hours,2)).append(":").append(padLeft(mintues,2)).append(" hrs.");
        } else if ( mintues > 0 ) {
            sb.append(padLeft(mintues,2)).append(":").append(padLeft(seconds,2)).append(" min.");
        } else if ( seconds > 0 ) {
            // Milliseconds are padded to three digits, so 5,007 ms shows as "05.007 sec.".
            sb.append(padLeft(seconds,2)).append(".").append(padLeft(ms,3)).append(" sec.");
        } else {
            // Below one second the raw value is printed. Negative input also lands here.
            sb.append(value).append(" ms.");
        }
        return sb.toString( );
    }
    public static int randomNumber(int aStart, int aEnd){
        // the bounds are not used; the result is always between 0 and 100000
        int randomNumber            =(int)(Math.random() * 100001.0);
        return randomNumber;
    }
      
    /**
     * Goes deep into a directory recursively and builds a list of the paths of all files and directories,
     * including the starting path.
     * @param file Starting path of a directory that could contain files
     * @param paths Optional Collection to which paths contained in this directory (and its sub-directories) are to be added
     * @return Collection of the paths collected.
     */
    public static Collection collectPaths(File file, Collection paths) {
        // The starting path is always added first. A path that does not exist is not a file, so it
        // takes the directory branch, listFiles returns null, and only the path itself is
        // collected.
        if ( paths == null )
            paths                   = new ArrayList(1000);

        // if this is a file simply add it to the return collection
        if ( file.isFile() ) {
            paths.add(file.getPath( ));
        } else {
            // if this is a directory, walk each file and directory in it
            paths.add(file.getPath( ));
            File[] files         = file.listFiles();
            
            if ( files != null ) {
                for ( int i=0; i<files.length; i++ ) {
                    collectPaths(files[i], paths);
                }
            }
        }
        return paths;
    }
    
    public static String inputDialog (Component parent, String msg, String init) {
        return JOptionPane.showInputDialog(parent, msg, init);
    }
        
    /**
     * Method for setting or resetting the wait cursor of a GUI component.
     */
    public static void setWaitCursor(Component comp, boolean state) {
        if( state == true) {
            comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else {
            comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Assemble a String from an input stream.
     * @param istream - Input stream to read
     * @return String containing the entire input stream.
     */
    public static String readAll ( InputStream istream ) {
        long length             = -1;   // no limit

        return readStream ( istream, length );
    }

    /**
     * Assemble a String from an input stream with the caller setting a limit on the characters to read.
     * @param istream Input stream to read
     * @param length long Reading stops once more than this many characters are read; -1 for no limit
     * @return String containing the specified chunk of input stream.
     */
    private static String readStream ( InputStream istream, long length ) {
        String str                      = null;
        // Decodes with the platform default charset. The stream is not closed here, so it stays
        // owned by the caller.
        BufferedReader in               = new BufferedReader(new InputStreamReader(istream));
        StringBuffer sb                 = new StringBuffer( );

        boolean first = true;
        while (true) {
            try {
                if ((str = in.readLine()) == null) {
                    break;
                }
                if ( first == true ) {
                    first   = false;
                    sb.append (str);
                } else {
                    // Line endings are normalized to the system separator and none is added after
                    // the last line. For example, "a\r\nb\n" becomes "a", the separator, then "b".
                    sb.append(lineSeparator).append(str);
                }
                // The limit is checked only after a whole line is appended, so the result can pass
                // the limit by up to one line. A limit of 0 also means no limit.
                if ( length > 0 && sb.length( ) > length ) {
                    break;
                }
            } catch ( IOException ie ) {
                // On a read error the text read so far is returned.
                LoggingFW.log (10000, "com.velronia.util.TGlob", "Unable to convert input stream to String. " + ie.getMessage( ) );
                break;
            }
        }
        return sb.toString( );
    }
    
    /**
     * Pads with leading zeros: 7 at width 2 gives "07". A value already as wide as width is
     * returned unchanged.
     */
    private static String padLeft(long n, int width) {
        String result           = Integer.toString((int)n);
        
        if ( result.length( ) >= width )
            return result;
        
        char [] chars           = new char[width];
        int inLength            = result.length( );
        
        
        for (int i = chars.length-1; i >= 0 ; i-- ) {
            if ( inLength <= 0 )
                chars[i]        = '0';
            else {
                chars[i]        = result.charAt( inLength-1 );
                inLength--;
            }
        }
        return new String(chars);
    }
    
    public static boolean isLongString( String str ) {
        if ( str == null )
            return false;

        try {
            // The longest long has 19 digits. As a result "-9223372036854775808", which is 20
            // characters, is rejected even though it is a valid long.
            if ( str.length( ) > 19 )     // doesn't validate numeric values greater than long range
                return false;
            char [] chars = str.toCharArray( );
            for ( int i=0; i<chars.length; i++ ) {
                if ( i == 0 && chars[i] == '-' ) {
                    continue;
                } else if ( ! Character.isDigit (chars[i]) ) {
                    return false;
                }
            }
        
            // Catches what the character scan lets through: a lone "-", the empty string, and
            // 19-digit values above the long range.
            Long.parseLong (str);
            return true;
        } catch ( NumberFormatException ne ) {
            return false;
        }
    }
    
    public static void pause( int mills) {
        // always sleeps one second; mills is not used
        try {
            Thread.sleep(1*1000);
        } catch ( InterruptedException ie ) {}
    }
    
    /**
     * Gets the bytes for a String using the character encoding and returns them as a stream.
     * <dl><dt>Pitfalls:</dt>
     * <dd>1. Returns null if the encoding is not supported.
     * </dl><br>
     * @param inString : String to be converted to a byte array.
     * @param encoding : Name of the encoding to be used using <i>character encoding</i>
     * @return InputStream : Stream over the bytes corresponding to the characters in encoding.
     */
    public static InputStream stringToStream(String inString, String encoding) {
        try {
            // A null inString throws a NullPointerException. Only an unsupported encoding gives
            // null.
            ByteArrayInputStream bais = new ByteArrayInputStream(inString.getBytes(encoding));
            return bais;
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Converts a String and then URL-encodes it with the given character set; if the character set is null the
     * converted string is returned without URL encoding.  A null input is returned as the empty string ("").
     * If the character set is not supported, the converted string is returned.
     */
    public static String urlEncode(final String input, final String characterSet ) {
        String value            = null;

        if ( input == null )
            return "";

        value                   = StringEscapeUtils.escapeHtml(input);

        if ( characterSet != null ) {
            try {
                value           = URLEncoder.encode ( value, characterSet );
            } catch ( UnsupportedEncodingException ue ) {
                // On an unsupported character set the converted string is returned without URL
                // encoding.
                LoggingFW.log (40000, "com.velronia.util.TGlob", ue.getMessage( ) );
            }
        }
        return value;
    }
    /**
     * Copies a chunk of file from a given offset up to given length.
     * @param source File from where chunk is to be copied
     * @param destOS Destination output stream
     * @param fromOffset long from where to start copying the file
     * @param toOffset long where to end making the copy
     * @param listener CancellationToken to be notified of progress. Can be null if application does not want to be notified.
     * @return int number of bytes copied
     * @throws IOException e
     */
    public static int copyRange( File source, OutputStream destOS  , long fromOffset, long toOffset, CancellationToken listener ) throws IOException {
        // Requires toOffset >= fromOffset and a range below 2 GB, because the length is cast to
        // int. A negative length leads to a negative array size.
        RandomAccessFile sourceRaf = new RandomAccessFile(source,"r");
        sourceRaf.seek ( fromOffset );
        int count           = 0;
        int total           = 0;
        int capacity        = 4096;         // if we want to change the default block size to be larger, change this
        byte[] buf          = new byte[ capacity ];
        int len             = (int) (toOffset - fromOffset);

        
        while ( true ) {
            // The buffer shrinks for the last chunk so reading never passes toOffset. For example,
            // a 10000-byte range reads 4096, 4096, then 1808.
            if ( ( len - total ) < capacity ) {
                capacity    = len - total;
                
                if ( capacity == 0 )
                    break;      // done reading, came to the end of the range
                
                buf         = new byte[ capacity ];
            }

            count           = sourceRaf.read( buf );
            // End of file before toOffset ends the copy early. The return value counts only the
            // bytes actually written.
            if ( count <= 0 ) {
                capacity    = 0;                        // we got nothing in the last call
                break;
            }
            total          += count;
            destOS.write( buf, 0, count );
            if ( count < capacity ) {
                capacity    = count;
                break;
            }
            // Only full-size chunks are reported inside the loop.
            if ( listener != null )
                listener.onProgress( capacity );     // got all the bytes read, doesn't mean file is done
        }
        // Reports the final partial chunk. It reports 0 when the range ends on a chunk boundary or
        // nothing was read. For example, an 8192-byte range reports 4096, 4096, then 0.
        if ( listener != null )
            listener.onProgress( capacity );     // this either happens on a set of bytes read or on empty file
        sourceRaf.close();
        
        return total;
    }
}
