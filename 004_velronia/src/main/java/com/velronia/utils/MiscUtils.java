package com.velronia.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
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
 * <p>
 * MiscUtils is a class with various small utility methods.
 * </p>
 */

public final class MiscUtils{

  private static String lineSeparator = System.getProperty("line.separator");
  private static int lenLS = lineSeparator.length();
  private static String pathSeparator = System.getProperty("path.separator");
  private static String fileSeparator = System.getProperty("file.separator");
  private static String lastDirectory = null;

  public static boolean confirm(Component parent, String message){
    int result = JOptionPane.showConfirmDialog(parent, message, "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    // 0 is JOptionPane.YES_OPTION. Choosing No or closing the dialog returns false.
    if (result == 0)
      return true;
    return false;
  }

  public static boolean confirmWithOptions(Component parent, String message, String title, String[] options){

    JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options);
    JDialog dialog = pane.createDialog(parent, title);
    dialog.setVisible(true);

    Object selectedValue = pane.getValue();
    // getValue is null when the dialog is closed without a choice. Only the first option counts as
    // a confirmation.
    if (selectedValue == null)
      return false;

    return selectedValue.equals(options[0]);
  }

  /**
   * centerOn centers the component specified as the 1st argument on the other
   * component passed as the 2nd argument. If you pass null as the 2nd argument,
   * the method will center the 1st component on the screen.
   */
  public static void centerOn(Container comp1, Container comp2){
    // The size is clamped to the screen so the centred position never goes negative.
    if (comp2 == null){
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension d1 = comp1.getSize();
      if (d1.height > screen.height)
        d1.height = screen.height;
      if (d1.width > screen.width)
        d1.width = screen.width;
      comp1.setLocation((screen.width - d1.width) / 2, (screen.height - d1.height) / 2);
    } else{
      // This centres comp1's preferred size within comp2's bounds. For example, comp2 at (100,50)
      // sized 800x600 and comp1 at 400x300 give (300,200).
      Dimension d1 = comp1.getPreferredSize(); // d1 = true size of first window
      Dimension d2 = comp2.getSize(); // d2 = check size of second window
      Point p2 = comp2.getLocationOnScreen(); // get location of 2nd window
      int w = (d2.width - d1.width) / 2 + p2.x;
      int h = (d2.height - d1.height) / 2 + p2.y;
      comp1.setLocation(w, h);
    }
  }

  /**
   * Shows a file chooser allowing the user to select a file.
   * <BR>
   * <BR>
   * The method accepts the following filters:
   * <ul>
   * <li><B>fileTypes:</B> A suffix and a description separated by a pipe
   * character (|). E.g. "htm|Web Files".
   * </ul>
   * open chooses an open or a save dialog; selectionMode is one of showFileChooser's modes.
   */

  public static File chooseFile(Component parent, String path, String fileTypes, boolean open, int selectionMode){
    // A blank fileTypes means no filter, and a null one throws on trim.
    if (fileTypes.trim().length() == 0)
      return showFileChooser(parent, path, null, open, selectionMode);
    else
      return showFileChooser(parent, path, new String[] {fileTypes}, open, selectionMode);
  }

  /**
   * Show a file chooser.
   * 
   * Parameters selectionMode Valid values are: 1: JFileChooser.FILES_ONLY
   * 2: JFileChooser.DIRECTORIES_ONLY 3: JFileChooser.FILES_AND_DIRECTORIES
   */
  private static File showFileChooser(Component parent, String path, String[] fileTypes, boolean open, int selectionMode){
    JFileChooser fc = new JFileChooser();
    if (open){
      fc.setDialogType(JFileChooser.OPEN_DIALOG);
      fc.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to open"));
    } else{
      fc.setDialogType(JFileChooser.SAVE_DIALOG);
      fc.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to save"));
    }

    // Set selection mode
    switch (selectionMode){
    // Any other value leaves the JFileChooser default, which is files only.
    case 1:
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      break;
    case 2:
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      break;
    case 3:
      fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      break;
    }

    // Prepare all the file nameFilter
    javax.swing.filechooser.FileFilter filter;

    // Apply filters to the file chooser
    if (fileTypes != null){
      // Each entry needs a '|' with text on both sides, or nextToken throws
      // NoSuchElementException. Each setFileFilter replaces the current filter, so the last entry
      // is the one selected.
      for (int i = 0; i < fileTypes.length; i++){
        StringTokenizer st = new StringTokenizer(fileTypes[i], "|");
        String suffix = st.nextToken();
        String description = st.nextToken();
        filter = new ExtensionFileFilter(suffix, description);
        fc.setFileFilter(filter);
      }
    }

    // Get the initial path to open the chooser at. First, try to get the
    // value provided by the caller. If nothing is specified, try the value
    // used last. If still nothing is available, pick the current working
    // directory.
    String workingPath = null;
    // The start folder is the caller's path first, then the last selection, then the working
    // directory.
    if (path == null || path.trim().length() == 0){
      if (lastDirectory != null)
        workingPath = lastDirectory;
      else
        workingPath = System.getProperty("user.dir");
    } else
      workingPath = path;

    if (workingPath != null && workingPath.trim().length() > 0)
      fc.setCurrentDirectory(new File(workingPath));

    int returnVal = fc.showOpenDialog(parent);

    // Save the path for future use.
    if (returnVal == JFileChooser.APPROVE_OPTION){
      // Get the path and go work with it
      lastDirectory = fc.getSelectedFile().getPath();
      // lastDirectory holds the selected path itself, which may be a file rather than a folder,
      // and the next chooser starts from it.
      return fc.getSelectedFile();
    }

    return null; // No file was selected
  }

  /**
   * Choose files
   */
  public static File[] chooseFiles(Component parent, String path, String[] fileTypes, int selectionMode){
    // path, fileTypes and selectionMode are not read. The chooser always allows multiple files and
    // directories.
    JFileChooser fc = new JFileChooser();
    fc.setDialogType(JFileChooser.OPEN_DIALOG);
    fc.setDialogTitle(System.getProperty("velronia.jfilechooser.title", "Select a file to open"));

    // Set selection mode
    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

    // Get the initial path to open the chooser at: the value used last or,
    // if nothing is available, the current working directory.
    String workingPath = null;
    if (lastDirectory != null)
      workingPath = lastDirectory;
    else
      workingPath = System.getProperty("user.dir");

    if (workingPath != null && workingPath.trim().length() > 0)
      fc.setCurrentDirectory(new File(workingPath));

    fc.setMultiSelectionEnabled(true);
    int returnVal = fc.showOpenDialog(parent);

    // Save the path for future use.
    if (returnVal == JFileChooser.APPROVE_OPTION){
      // Get the path and go work with it
      lastDirectory = fc.getSelectedFile().getPath();
      // lastDirectory is taken from the first selected item only.
      return fc.getSelectedFiles();
    }

    return null; // No files were selected
  }

  /**
   * Copy (onto the clipboard) the contents passed as a string.
   * 
   * @param str
   *          <code>String</code> The contents to be written to the clipboard.
   * @return boolean TRUE if the contents were successfully written to the
   *         clipboard. FALSE otherwise.
   */

  public static boolean copyToClipboard(String str){
    StringSelection contentToCopy = new StringSelection(str);
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    if (clipboard != null){
      // setContents requires an owner. NoOpClipboardOwner ignores losing ownership. The method
      // returns false only when no system clipboard is available.
      clipboard.setContents(contentToCopy, new NoOpClipboardOwner());
      return true;
    } else
      return false;
  }

  /**
   * Given an encoded string, method decodes it into the original text. The
   * second parameter is ignored. The text was encoded using encodeId.
   * 
   * @param s
   *          <code>String</code> The encoded string
   * @param size
   *          int Ignored.
   * @return <code>String</code> The decoded string.
   */

  public static String decodeId(String s, int size){
    // Scramble what's been scrambled before.
    String sLess = s.substring(16, s.length() - 16);// Strip off 16
    // characters at the
    // beginning and at the end
    return scramble(sLess);
  }

  /**
   * Given a string, method pads it with 16 random alphanumerics on both sides
   * and scrambles the result. The second parameter is ignored.
   * 
   * @param userName
   *          <code>String</code> The string to encode.
   * @return String The encoded string.
   */

  public static String encodeId(String userName, int size){
    // Create lookup table: alphabets and numbers
    char table[] = new char[62];
    // The loop scans '0' to 'z' and keeps 0-9, A-Z and a-z, in that order, which is exactly 62
    // characters.
    int tableIndex = 0;
    for (char ref = 48; ref <= 122; ref++)
      if (ref >= 48 && ref <= 57 || ref >= 65 && ref <= 90 || ref >= 97 && ref <= 122){
        table[tableIndex] = ref;
        tableIndex++;
      }

    // --Pad the string with 16 alphanumerics on both the left and the
    // right.
    StringBuffer sb;
    sb = new StringBuffer(userName.length() + 32);
    // randomInt(0, 61) is inclusive at both ends, so every table index can be drawn.
    for (int i = 0; i < 16; i++)
      sb.append(table[randomInt(0, 61)]);

    sb.append(userName);
    for (int i = 0; i < 16; i++)
      sb.append(table[randomInt(0, 61)]);

    // scramble is its own inverse. decodeId strips the 16 characters on each side and scrambles
    // again, so decodeId(encodeId(x, n), n) returns x.
    return scramble(sb.toString());
  }

  /**
   * Swaps each character with its partner in the table, in both directions, and leaves every other
   * character unchanged. For example, "A1" becomes "uV" and "uV" becomes "A1".
   */
  private static String scramble(String s){
    // Scramble the string:
    // A lookup table
    char charlookups[][] = {{'1', 'V'}, {'2', 'W'}, {'3', 'X'}, {'4', 'Y'}, {'5', 'Z'}, {'6', 'z'}, {'7', 'y'}, {'8', 'x'}, {'9', 'w'}, {'0', 'v'}, {'A', 'u'}, {'B', 't'},
                {'C', 's'}, {'D', 'r'}, {'E', 'q'}, {'F', 'p'}, {'G', 'o'}, {'H', 'n'}, {'I', 'm'}, {'J', 'l'}, {'K', 'k'}, {'L', 'j'}, {'M', 'i'}, {'N', 'h'}, {'O', 'g'},
                {'P', 'f'}, {'Q', 'e'}, {'R', 'd'}, {'S', 'c'}, {'T', 'b'}, {'U', 'a'}};

    char chars[] = s.toCharArray();
    for (int i = 0; i < s.length(); i++){
      for (int j = 0; j < charlookups.length; j++){
        // Testing both columns makes the swap symmetric. The break ensures a swapped character is
        // never tested against later pairs.
        if (chars[i] == charlookups[j][0]){
          chars[i] = charlookups[j][1];
          break;
        } else if (chars[i] == charlookups[j][1]){
          chars[i] = charlookups[j][0];
          break;
        }
      }
    }
    return String.copyValueOf(chars);
  }

  /**
   * Converts a given number of bytes into a string which is a nicer human form.
   * The passed value should be the length of a file in bytes and the method
   * will format it into a string similar to "3 KB" or "8.03 MB".
   * 
   * @param length
   *          long The length to convert.
   * @return String The human readable form of the passed in length.
   */

  public static String formatSize(long length){
    String buf = "";
    DecimalFormat df = new DecimalFormat("0.##");
    df.setMaximumFractionDigits(2);
    // The thresholds are decimal but the divisors are binary. For example, 1000 gives "0.98 KB",
    // 1536 gives "1.5 KB", and 2048 gives "2 KB" because "0.##" drops trailing zeros.
    if (length < 1000)
      buf = length + " bytes";
    else if (length < 1000000)
      buf = df.format(length / (1024.0)) + " KB";
    else if (length < 1000000000)
      buf = df.format(length / (1048576.0)) + " MB";
    else
      buf = df.format(length / (1073741824.0)) + " GB";
    return buf;
  }

  /**
   * Returns a number formatted to the current locale.
   * 
   * @param value
   *          number The number to format
   * @return string The formatted number
   */

  public static String formatNumber(long value){
    NumberFormat fmt = NumberFormat.getInstance();
    return fmt.format(value);
  }

  /**
   * Formats a duration given in milliseconds as hours, minutes, seconds or
   * milliseconds, whichever is the largest non-zero unit.
   * 
   * <PRE>
   *    String duration = MiscUtils.formatDuration(125000l);
   * </PRE>
   * 
   * @param duration
   *          long The duration in milliseconds
   * @return String The formatted string
   */

  public static String formatDuration(long duration){

    StringBuffer sb = new StringBuffer(32);
    // For example, 125000 ms splits into 0 h, 2 min, 5 s and 0 ms, giving "02:05 min.". Only the
    // two largest units are shown. Anything under a second prints the raw value, such as "450
    // ms.".
    int hrs = (int) (duration / (1000 * 60 * 60));
    // Casting to long before multiplying keeps hrs * 3600000 from overflowing int.
    int min = (int) ((duration - ((long) hrs) * (1000 * 60 * 60)) / (1000 * 60));
    int sec = (int) ((duration - ((long) hrs) * (1000 * 60 * 60) - ((long) min) * (1000 * 60)) / 1000);
    int ms = (int) (duration - ((long) hrs) * (1000 * 60 * 60) - ((long) min) * (1000 * 60) - ((long) sec) * 1000);
    if (hrs > 0){
      sb.append(padNumber(hrs, 2)).append(":").append(padNumber(min, 2)).append(" hrs.");
    } else if (min > 0){
      sb.append(padNumber(min, 2)).append(":").append(padNumber(sec, 2)).append(" min.");
    } else if (sec > 0){
      sb.append(padNumber(sec, 2)).append(".").append(padNumber(ms, 3)).append(" sec.");
    } else{
      sb.append(duration).append(" ms.");
    }
    return sb.toString();
  }

  /**
   * Generate a random number between low and high, inclusive. If high is
   * negative, the range is from high to 0.
   */

  public static int randomInt(int lowVal, int hiVal){
    // A negative hiVal ignores lowVal and draws from hiVal to 0. Because Math.random() is below 1,
    // the result never exceeds max.
    int min, max, n = 0;
    if (hiVal < 0){
      min = hiVal;
      max = 0;
    } else{
      min = lowVal;
      max = hiVal;
    }
    // For example, min 0 and max 61 scale the draw by 62, and truncation gives 0 to 61.
    n = (int) (Math.random() * (max - min + 1));
    return n + min;
  }

  /**
   * <p>
   * Find and returns all files and directories in a given path (recursively).
   * The listing is done using the Depth First method.
   * </p>
   * Important: The method does not check whether the passed path is a real and
   * valid path.
   * 
   * @param path
   *          The path for which the listing is to be created.
   * @param col
   *          The collection to which all the strings will be appended.
   * @return Collection containing the items listed.
   */
  public static Collection listFilesRecursive(File path, Collection col){
    // A null col gets a new list. The same collection is passed down the recursion, and each
    // directory is added before its contents.
    if (col == null)
      col = new ArrayList(1000);

    if (path.isFile() == true)
      col.add(path.getPath());
    else{
      col.add(path.getPath());
      File files[] = path.listFiles();
      // listFiles is null for a non-directory or an unreadable one. Such a path has still been
      // added above.
      if (files == null)
        return col;

      for (int i = 0; i < files.length; i++){
        File f = files[i];
        listFilesRecursive(f, col);
      }
    }
    return col;
  }

  /**
   * Asks user for input and returns the string value the user enters. The input
   * is acquired from a GUI component.
   * 
   * @param parent
   *          Component
   * @param message
   *          String The message that instructs the user to enter the value.
   * @param title
   *          String The title of the dialog.
   * @return String The input as string.
   */

  public static String askInput(java.awt.Component parent, String message, String title){
    // Returns null when the user cancels.
    String s = JOptionPane.showInputDialog(parent, message, title);
    return s;
  }

  /**
   * Sets the mouse cursor to the specified state. E.g. Normal or Wait.
   * 
   * @param comp
   *          java.awt.Component The component for which the cursor is desired
   * @param flag
   *          boolean If TRUE shows the wait cursor. FALSE shows the default
   *          cursor.
   */

  public static void setWaitCursor(java.awt.Component comp, boolean flag){
    if (flag == true)
      comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    else
      comp.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Reads and returns the entire contents of the passed stream as a UTF-8
   * string.
   */
  public static String readString(InputStream in){
    return readAll(in, -1);
  }

  private static String readAll(InputStream is, long byteCount){
    int ch;
    long i = 0;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try{
      // A byteCount of 0 or less reads to the end of the stream, and readString passes -1. An
      // IOException stops reading and keeps the bytes read so far.
      while ((ch = is.read()) != -1 && (byteCount <= 0 || i <= byteCount)){
        i++;
        baos.write(ch);
      }
    } catch (IOException e){}

    try{
      byte b[] = baos.toByteArray();
      return new String(b, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e){
      // UTF-8 is a charset every Java platform must support, so this branch is not expected to
      // run.
      LoggingFW.log(40000, "com.velronia.util.TGlob", e.getMessage(), e);
      return "";
    }
  }

  /**
   * Converts a give number to a string and pads it with 0 (zeros) on the left.
   * If the number e.g. 26 and size is 3, then returns 026.
   * 
   * <PRE>
   *    String duration = padNumber( hrs, 2 );
   * </PRE>
   * 
   * @param n
   *          long The number to be formatted
   * @param size
   *          int The number of characters in the output.
   * @return String The formatted string
   */
  private static String padNumber(long n, int size){
    // The value is cast to int. A number already at least size digits long is returned unchanged.
    // For example, padNumber(26, 3) gives "026" and padNumber(1234, 2) gives "1234".
    int i, ch = 0, num = 0;
    int size1 = size, size2;
    num = (int) n;
    char digit[];
    String numStr = Integer.toString(num);
    if (numStr.length() >= size1)
      return numStr;
    digit = new char[size1];
    size2 = numStr.length();
    for (i = size1 - 1; i >= 0; i--)
      if (size2 > 0){
        size2--;
        ch = numStr.charAt(size2);
        digit[i] = (char) ch;
      } else
        digit[i] = '0';
    return new String(digit);
  }

  /**
   * Parses the string argument as a signed long in the radix 10. The method
   * returns true if the passed string represents a valid integral
   * 
   * @param str
   *          string to be tested for a an integral value
   * @return true if the string represents an integral value, false otherwise
   */

  public static boolean isNumeric(String str){
    if (str == null)
      return false;
    try{
      // Long.MAX_VALUE has 19 digits, so longer strings are rejected without parsing.
      if (str.length() > 19) // detect overflow.
        return false;

      // Check each character (an optional leading minus, then digits)
      // before parsing.
      char[] c = str.toCharArray();
      // Only a leading '-' and digits pass this check. An empty string or a lone "-" still reaches
      // parseLong, which throws, so the result is false.
      for (int i = 0; i < c.length; i++)
        if (i == 0 && c[i] == '-')
          continue;
        else if (Character.isDigit(c[i]) == false)
          return false;

      java.lang.Long.parseLong(str);
      return true;
    } catch (NumberFormatException e){
      return false;
    }
  }

  /**
   * Displays an error message. Method shows the passed string in the form of an
   * error dialog box.
   * 
   * @param parent
   *          Component The parent component with reference to which the message
   *          will show.
   * @param text
   *          String The text to show.
   */

  public static void showError(Component parent, String text){
    String errorMsg = text;
    String title = "Error";
    JOptionPane.showMessageDialog(parent, errorMsg, title, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Displays a message. Method shows the passed string in the form of a message
   * box.
   * 
   * @param parent
   *          Component The parent component with reference to which the message
   *          will show.
   * @param text
   *          String The text to show.
   */

  public static void showMessage(Component parent, String text){
    String msg = text;
    String title = "Message";
    JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Sleeps for the specified number of milliseconds
   * 
   * @param t
   *          number of milliseconds to sleep.
   */
  public static void sleep(int t){
    try{
      // An interrupt ends the sleep early and is not rethrown.
      Thread.sleep(t);
    } catch (InterruptedException e){}
  }

  /**
   * Converts a given String into an InputStream.
   * 
   * @param t
   *          String The string to be converted into a stream.
   * @param charset
   *          String The charset to be used when constructing the stream.
   * @return InputStream, or null if the charset is not supported
   */
  public static InputStream toStream(String t, String charset){
    ByteArrayInputStream bis = null;
    try{
      // Returns null when the charset is not supported.
      bis = new ByteArrayInputStream(t.getBytes(charset));
    } catch (java.io.UnsupportedEncodingException e){}
    return bis;
  }

  /**
   * urlEncode Encodes the string using the passed in charset. The method also
   * takes care of any encoding errors that might occur. All errors are simply
   * logged.
   * 
   * @param str
   *          The string to encode.
   * @param charset
   *          The charset to be used for encoding.
   * @return String The encoded string.
   */
  public static String urlEncode(String str, String charset){
    if (str == null)
      return "";

    // If the charset is rejected, this processed value is returned rather than str.
    String clean = org.apache.commons.lang.StringEscapeUtils.escapeHtml(str);
    try{
      return java.net.URLEncoder.encode(clean, charset);
    } catch (java.io.UnsupportedEncodingException e){
      LoggingFW.log(40000, "com.velronia.util.TGlob", e.getMessage());
      return clean;
    }

  }

  /**
   * Use this to copy chunks from the large files to other streams.
   * 
   * @param source
   *          the file to read from.
   * @param dest
   *          the stream to write to.
   * @param beginningPosn
   *          the position at which copying starts.
   * @param len
   *          the position at which copying ends.
   * @param token
   *          notified of the chunk sizes; may be null.
   * @return the number of bytes copied.
   */
  public static long copyRange(File source, java.io.OutputStream dest, long beginningPosn, long len, CancellationToken token) throws IOException{

    RandomAccessFile file = new RandomAccessFile(source, "r");
    file.seek(beginningPosn);
    long bytes = 0;
    int bufferSize = 4096;
    byte b[] = new byte[bufferSize];
    // len is an end offset, not a count. For example, a start of 100 and a len of 4196 copy 4096
    // bytes.
    int copyLen = (int) (len - beginningPosn);

    for (;;){
      // The last chunk's buffer is shrunk so that no byte past the end offset is read. A remaining
      // count of 0 ends the loop.
      if (copyLen - bytes < bufferSize){
        bufferSize = (int) (copyLen - bytes);
        if (bufferSize == 0)
          break;
        b = new byte[bufferSize];
      }

      int count = file.read(b);
      // Reached the end of the stream
      if (count <= 0){
        bufferSize = 0;
        break;
      }
      bytes += count;
      dest.write(b, 0, count); // Write to the requesting stream
      // A read shorter than the buffer is treated as the end of the range.
      if (count < bufferSize){
        bufferSize = count;
        break;
      }
      if (token != null)
        token.onProgress(bufferSize);
    }

    // After a short read this reports the last partial chunk. After a normal finish bufferSize is
    // 0. For example, 5000 bytes report 4096, then 904, then 0.
    if (token != null)
      token.onProgress(bufferSize);
    file.close();

    return bytes;
  }
}
