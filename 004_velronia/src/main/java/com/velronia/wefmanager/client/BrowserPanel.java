/*
 * A Swing panel for browsing folders on a remote server: a folder tree on the left, a file table
 * on the right, and a popup menu for uploads, downloads, notes, zip files, public links and remote
 * clipboard actions. Most server calls follow the same path: buildRequest starts a parameter map,
 * the caller adds the selected available folder as "mp" and a remote path as "fp", posts it to the
 * connection's base URL, and then checks that the reply code equals the command number it sent.
 * Slow work runs on new threads through small task objects, while setStatus, refreshUi and the
 * one-argument showMessage route UI changes to the event dispatch thread. The cancelled flag,
 * transferProgress, selectedFiles and pendingDownloads are shared by the transfer loops and the
 * callbacks that the transfers invoke (onProgress, shouldContinue). initialize must run before any
 * server call, because it sets connection and builds the menu items that updateMenuState changes.
 */
package com.velronia.wefmanager.client;

import com.velronia.dnd.FileDropListener;
import com.velronia.dnd.FileDropTree;
import com.velronia.http.HttpClient;
import com.velronia.http.ReadListener;
import com.velronia.common.task.CancellationToken;
import com.velronia.utils.TokenList;
import com.velronia.utils.MiscUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.upload.ChunkedUploader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * General class to provide browsing features.
 */
public final class BrowserPanel extends JPanel implements ViewCallback, CancellationToken, FileDropListener, ReadListener, UploadCallback, TreeSelectionListener, TreeWillExpandListener {
    /**
     * Set to left alignment in initialize and applied to the top panel that holds the folder combo
     * and both text fields.
     */
    private FlowLayout flowLayout = new FlowLayout();

    /**
     * Set only by initialize, and read by every request, URL and icon path. Server methods called
     * before initialize find it null.
     */
    ConnectionSettings2 connection;

    /**
     * Backing store of folderCombo. loadAvailableFolders clears it and refills it from the server
     * reply, so the combo always reflects the last listing.
     */
    Vector folders = new Vector();
    /**
     * The selected entry is the available folder sent as "mp" in requests. selectedFolder reads
     * it.
     */
    JComboBox folderCombo = new JComboBox(folders);
    /**
     * Read as the remote path of the folder being shown, for example "/docs/a". It is sent as "fp"
     * and is the base path for uploads, downloads, notes and tree lookups.
     */
    JTextField pathField = new JTextField("");
    /**
     * Its text goes out as the "fs" parameter when refreshFolder and loadFolder list a folder.
     */
    JTextField folderNameField = new JTextField("");

    /**
     * Stays null until showFolderNodes builds it from the first top-level listing. findNode and
     * showFolderNodes start from it.
     */
    DefaultMutableTreeNode rootNode = null;
    DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    /**
     * The tree is given this panel, which implements FileDropListener, along with the shared tree
     * model.
     */
    FileDropTree folderTree = new FileDropTree(treeModel, this);

    /**
     * The table also receives this panel, which implements FileDropListener.
     */
    FileDropTable fileTable = new FileDropTable(this);

    /**
     * Created in the constructor. It shows short status text during file analysis, quick edit and
     * download preparation.
     */
    StatusDialog statusDialog;
    /**
     * Replaced by each call to editNote or viewNote. viewNote clears its text when the server has
     * no note.
     */
    HtmlDialog noteDialog;

    /**
     * Used as the target for wait-cursor changes and as the parent of file choosers, prompts and
     * confirmations.
     */
    Container parentContainer;
    /**
     * Written on the event thread by clear and starter methods, and read by transfer loops on
     * worker threads between files and on every shouldContinue callback.
     */
    private boolean cancelled = false;

    /**
     * Created by prepareDownload or openUploadDialog. downloadSelected and uploadFiles poll
     * progress through it, so one of those methods must run first.
     */
    TransferDialog transferDialog;

    ViewCallback viewCallback;

    /**
     * A new instance is created at the start of each download or upload batch. onProgress and
     * shouldContinue add bytes to whichever instance is current.
     */
    private TransferStats transferProgress = new TransferStats();
    /**
     * Built in initialize and attached to the file table.
     */
    JPopupMenu popupMenu;

    /** quickEditItem is enabled only when a single file is selected */
    private JMenuItem quickEditItem, addNoteItem;

    /**
     * updateMenuState enables or disables it from the tracker's selected flag, which loadSettings
     * sets from the "pblEnabled" value.
     */
    private JMenu publicLinksMenu;

    // user is the logged user
    String userName;

    // Local parent folder of the selected files; remote paths are built relative to it.
    private File localRootDir = null;

    // Files selected for upload.
    List selectedFiles = new ArrayList();

    // Files found inside selected folders; they are downloaded after the selected files.
    List pendingDownloads = new ArrayList();

	/**
	 * When true, buildRequest adds credentials to the folder-list and transfer-log requests, and
	 * loadAvailableFolders adopts the session cookie as userName.
	 */
	boolean publicMode = false; // The browser runs in public mode

    /**
     * updateMenuState sets it to 0. showNoteForRow copies it into each note task, and viewNote
     * drops any reply whose copied token no longer matches.
     */
    long requestToken; // Last requested token.

    /**
     * Only stores the container and mode and creates the status dialog. The layout, listeners and
     * menus are assembled later in initialize.
     */
    public BrowserPanel(Container parentContainer, boolean publicMode) {
        this.parentContainer = parentContainer;
        this.publicMode = publicMode;
        statusDialog = new StatusDialog(SwingUtilities.getWindowAncestor(this));
    }

    @Override
    public final void clear() {
        // Sets the flag that shouldContinue and the download and upload loops read.
        // showMessage(String, boolean), setBusy, quickEdit and uploadFile clear it before they start a new task.
        this.cancelled = true;
    }

    /**
     * Collects the files of a remote folder and its sub folders into pendingDownloads.
     *@param path can be a path under this remote folder.
     */
    private void queueFolder(String remoteFolder, String path, String folderName) {
        // Uses the same command number as loadFileList, so the reply lists the entries of one
        // remote folder.
        HttpClient client = new HttpClient(userName);
        Map table = buildRequest(4, false);

        // Adds a leading slash, so "docs" becomes "/docs". An empty path stays empty.
        if (path.length() > 0 && path.charAt(0) != '/') path = "/" + path;
        // joinPath("/docs", "sub") gives "/docs/sub". In recursive calls folderName is "", so the
        // same join gives "/docs/sub/".
        String filePath = joinPath(path, folderName);
        table.put ("mp", remoteFolder + "$");
        table.put ("fp", filePath == null ? "" : filePath);
        table.put ("fs", "");
        LoggingFW.log(10000, this,
        		"Path = [" + path + "], folderName = [" + folderName + "]");
		String response;
		try {
		    response = client.post(connection.getBaseUrl(true), table,"UTF-8");
		    LoggingFW.log(10000, this, response);

		    // Only a reply whose code matches is parsed. Any other reply adds nothing and shows no
		    // message.
		    ServerResponse mh = new ServerResponse(response);
		    if(mh.getResponseCode() == 4) {
				List t = mh.listEntries();
				for (int i=0; i<t.size(); i++) {
				    String path2 = null;
					// The entry's own path and name are joined, so a recursive call asks for
					// exactly that subfolder.
					path2 = joinPath(((RemoteFileEntry) t.get(i)).getPath(), ((RemoteFileEntry)t.get(i)).getName());
					if (((RemoteFileEntry)t.get(i)).isFolder()) {
						LoggingFW.log(10000, this, "Recursively call: " + path2);
						// One request is posted per folder level. Files are appended depth first,
						// in the order the server lists them.
						queueFolder(remoteFolder, path2, ""); // Recursive call as the path name is not set yet...
				    } else {
						LoggingFW.log(10000, this, "Adding: " + path2);
				    	// The whole RemoteFileEntry is kept, because downloadSelected later needs
				    	// its path, name and size.
				    	pendingDownloads.add(t.get(i));
				    }
				}
	    	}

		} catch (IOException e1) {
			// A failure at any level is only logged. Files already queued stay, so the download
			// can go ahead with a partial list.
			LoggingFW.log(40000, this, "Unable fetch file list: " + e1.getMessage());
		}
    }

    /** Editing Notes for a file */
    protected final void editNote() {
        // Returns without any message when no available folder is selected.
        String localFolder = selectedFolder();
        if (localFolder == null || localFolder.length() == 0) return;

        HttpClient client = new HttpClient(userName);

        // Before adding note, let's get a list of existing notes...
        Map table = buildRequest(17, false);

        String fileName = fileTable.getFileName(fileTable.getSelectedRow());
        // For example, "/docs" with file "a.txt" gives "/docs/a.txt".
        String filePath = pathField.getText() + "/"  + fileName;

        table.put ("mp", localFolder + "$");
        table.put ("fp", filePath == null ? "" : filePath);
        table.put ("formatted", "false");

		String noteBodyContent = "";
		String response;
		try {
		    response = client.post(connection.getBaseUrl(true), table,"UTF-8");
		    ServerResponse mh = new ServerResponse(response);
		    // If the reply code differs or the message is not OK, the editor opens with empty
		    // text.
		    if(mh.getResponseCode() == 17) {

				if (mh.getResponseMessage().equalsIgnoreCase("OK")) {
					String val = mh.getPayloadValue("comment");
					noteBodyContent = val;
				} else {
					noteBodyContent = "";
				}
			}

			// A new dialog is created for each edit and kept in noteDialog, which viewNote also
			// uses.
			noteDialog = new HtmlDialog(SwingUtilities.getWindowAncestor(this), false, 0);

			String note;
			// promptFor returns null when the user cancels, and nothing is sent.
			if ((note = noteDialog.promptFor(noteBodyContent)) == null) {
				return; // nothing to do i.e. cancelled.
			} else {
				String noteBody = note;
			    String noteBodyLower = note.toLowerCase();
			    // The search is case-insensitive because it runs on the lowercased copy. Its
			    // positions are then applied to the original text.
			    int startPos = noteBodyLower.indexOf("<body>");
			    int endPos = noteBodyLower.indexOf("</body>");
			    if (startPos > 0 && endPos > 0) {
			    	// Only the text between the body tags is kept: "<html><body>Hi</body></html>"
			    	// yields "Hi".
			    	noteBody = noteBody.substring(startPos + 6, endPos);
			    }

				// Send note
				table.put ("nt", noteBody);
		        // The same map is reused and only "s" is overwritten, so "mp", "fp" and
		        // "formatted" from the fetch are sent again along with "nt".
		        table.put ("s", "18");
				// The reply to the save is not examined.
				response = client.post(connection.getBaseUrl(true), table,"UTF-8");
			}
		} catch (IOException e1) {
			// An I/O failure in either post clears the status and reports the error.
			setStatus("");
		    showMessage("Unable to connect to the server. " + e1.getMessage());
		    return;
		}
    }

	/**
	 * Caches an image from the server. When a menu item is given, it then sets the item's icon
	 * from the cache under the key "/" plus the icon name.
	 */
	private void loadIcon(JMenuItem menuItem, String iconName) {
    	try {
			// The icon name is appended to the server URL with no separator added in between.
			String fullPath = connection.getServerUrl().toString() + iconName;
			URL url = new URL(fullPath);
			ImageCache.getInstance().cacheImage(url);

			// A null menu item only pre-caches the image. initialize does this for three icons.
			if (menuItem == null) return; // no caller
			menuItem.setIcon(ImageCache.getInstance().getImage(
					"/" + iconName));

        } catch (Exception e) {
        	// Every failure, including a malformed URL, is only logged, so the item just shows no
        	// icon.
        	LoggingFW.log(30000, this, "Error loading " + iconName + " file");
        }
    }

    @Override
    public final void showMessage(String msg, boolean reload) {
        // Runs PanelUpdateTask on a new thread. Resetting cancelled here means an earlier cancel
        // cannot stop the next transfer.
        PanelUpdateTask panelTask = new PanelUpdateTask(this, msg, reload);
        this.cancelled = false;
        new Thread(panelTask).start();
    }

    @Override
    public final void setBusy(boolean busy) {
    	ViewUpdateTask viewTask = new ViewUpdateTask(this, busy);
        // The wait cursor is set here. The busy argument is passed only to ViewUpdateTask.
        MiscUtils.setWaitCursor(parentContainer, true); // true = busy
        this.cancelled = false;
        new Thread(viewTask).start();
    }

    protected final void chooseUploadFiles() {
        File[] files;

        // A null result means the chooser was dismissed, and the previous selection stays
        // unchanged.
        files = MiscUtils.chooseFiles(parentContainer, null, null, 3);
        if (files == null) return;

        // Replaces the old selection. localRootDir comes from the first file's parent, and
        // uploadSelectedFile uses it to build the remote relative paths.
        this.selectedFiles = new ArrayList();
        for(int i=0; i< files.length; i++) {
	        if (i == 0) this.localRootDir = files[i].getParentFile();
	        selectedFiles.add(files[i]);
        }

        // Start the transfer in a thread...
        FinishLoadTask refreshTask = new FinishLoadTask(this);
        // FinishLoadTask continues the work off the event thread.
        new Thread(refreshTask).start();
    }

	/**
	 * Examples: joinPath("docs", "/a.txt") gives "/docs/a.txt", joinPath(null, "a") gives "/a",
	 * and joinPath("/docs/", "a") gives "/docs/a".
	 */
	private static String joinPath (String path, String file) {
		if (path == null) path = "";
		if (file == null) file = "";

		if (path.length() > 0 && path.charAt(0) != '/') path = "/" + path;
		// Only one leading slash is removed, so "//a" becomes "/a".
		if (file.startsWith("/")) file = file.substring(1); // Remove leading slash

		String st;
		if (path.endsWith("/") || file.startsWith("/")) {
			st = path + file;
		}
		else st = path + "/" + file;
		return st;
	}

    /**
     * A file transfer is in progress. Always returns true.
     */
    @Override
    public final boolean onProgress(long bytes) {
       	// Bytes go to the current batch's TransferStats. Cancellation is checked in shouldContinue
       	// instead.
       	transferProgress.addTransferred(bytes);
        return true;
    }

	public final void refreshListing() {
    	ReloadTask reloadTask = new ReloadTask(this);

		// The status text is set before ReloadTask starts on its own thread.
		setStatus("Fetching data. Please wait...");
		new Thread(reloadTask).start();
	}

	/**
	 * Loads icons, folders and settings, then selects the first folder, which lists it.
	 */
	final void reload() {
		// Runs ReloadTreeTask directly when already on the event thread, and otherwise queues it
		// there.
		Runnable reloadTreeTask = new ReloadTreeTask(this);
		if (SwingUtilities.isEventDispatchThread()) {
			reloadTreeTask.run();
		} else {
			SwingUtilities.invokeLater(reloadTreeTask);
		}
	}

	/**
	 * @param includeToken is to include the user name and password or not.
	 */
	private Map buildRequest(int command, boolean includeToken) {
	    ChunkedUploader uploader = new ChunkedUploader();

		Map hMap = new HashMap();
		// Credentials are added only on request. Callers pass publicMode for the folder list and
		// the transfer log, and false everywhere else.
		if (includeToken) {
			hMap.put("u", connection.getUserId());
			hMap.put("p", connection.getPassword());
		}

		hMap.put("operation", "ws");
		// The command number is sent as decimal text, for example 4 as "4". Callers compare the
		// reply code against the same number.
		hMap.put("s", String.valueOf(command));

	    return hMap;
	}

   	/**
   	 * Shows a message dialog.
   	 * <p>
   	 * Post request into the event thread.
   	 */
	private void showMessage(String msg) {
		// Worker threads can call this. The dialog is queued to the event thread, or shown at once
		// when the caller is already on it.
		Runnable showDialog = new ShowMessageTask(this, msg);
		if (SwingUtilities.isEventDispatchThread()) {
		    showDialog.run();
		} else {
	    	SwingUtilities.invokeLater(showDialog);
		}
	}

    /**
     * Downloads a file from the remote server and saves it in parent.
     * @param parent
     * @param fileIndex
     * @param fileName
     * @param inputSize - file size on the server.
     * @return true if successful; false otherwise
     */
    private boolean downloadFile (String parent, int fileIndex, String path, String fileName, long inputSize, StringBuffer errorOutput, boolean allowResume) {
        // The local target is fileName resolved under parent.
        File file = new File(parent, fileName);
        boolean resume = false;
		HttpClient client = new HttpClient(userName);
		try {
			// Rejects a name whose canonical path leaves parent, such as "../x". The error line is
			// appended and no request is made.
			if (!isInside(new File(parent), file)) {
				LoggingFW.log(40000, this, "Unable to download " + fileName + " to " + file.getAbsolutePath());
				errorOutput.append("Failed to download " + fileName + "\r\n");
				return false;
			}
			// fileIndex plus one is shown, so display numbering starts at 1.
			transferProgress.start(fileIndex+1, fileName, inputSize);

			boolean sameSize = TransferMetaStore.getInstance().recordDownload(file.getName(), connection.getBaseUrl(false));
			// A record is written before each download and cleared when it succeeds. Resume needs
			// three things: resume allowed, a record left by an unfinished download of this name
			// from this server (recordDownload then returns false), and a local file already present.
			if (allowResume && !sameSize && file.exists()) {
		        resume = true;
			}
			// The download URL is built from the available folder, the remote path and the file
			// name.
			String localFolder = selectedFolder();
		    String u = connection.buildWsdnUrl(localFolder, path, fileName);
		    if (resume && !sameSize && file.exists()) {
		    	// Resuming sends the local length as "sfPosition". For a 4096-byte partial file,
		    	// progress then starts at 4096 bytes transferred with a baseline of 4096.
		    	u = u + "&sfPosition=" + file.length();
				transferProgress.addTransferred(file.length());// Number of bytes transferred on the server
				transferProgress.setBaseline(file.length()); // Number of bytes that have been read locally
		    }

			LoggingFW.log(10000, this, "Downloading " + file.getAbsolutePath() + ", URL = " + u);

		    // On failure the transfer record is kept, so a later download with resume allowed can
		    // continue this file.
		    if (!client.download(file, u, this, resume)) {
		    	LoggingFW.log(40000, this, "Unable to download " + fileName + " to " + file.getAbsolutePath());
				return false;
		    }
			// Downloaded: the record goes, so the next download of this name starts from the beginning.
		    TransferMetaStore.getInstance().clearDownloadMeta(file.getName());
			return true;
		} catch (Exception ex) {
			setStatus("");
			LoggingFW.log(40000, this, "Unable to download " + parent + " - " + ex.getMessage());
			errorOutput.append("Failed to download " + file.getName() + " - " + ex.getMessage() + "\r\n");
		    return false;
		}
    }

    /**
     * Returns true if target is base itself or lies below base.
     */
    private static boolean isInside(File base, File target) throws IOException {
        // Canonical paths resolve "." and ".." segments, so a relative escape is caught by the
        // prefix test below.
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) return true;
        // The trailing separator stops a sibling from matching: base "/tmp/dl" must not accept
        // "/tmp/dl2/x".
        if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
        return targetPath.startsWith(basePath);
    }

    /**
     * Pre-caches four images. Only a malformed URL is caught and logged.
     */
    protected final void loadIcons() {
        try {
   		    ImageCache.getInstance().cacheImage(new URL(connection.getServerUrl().toString() + "images/linkUp.gif"));
   		    ImageCache.getInstance().cacheImage(new URL(connection.getServerUrl().toString() + "images/linkDown.gif"));
		    ImageCache.getInstance().cacheImage(new URL(connection.getServerUrl().toString() + "images/stop.gif"));
		    ImageCache.getInstance().cacheImage(new URL(connection.getServerUrl().toString() + "images/proceed.gif"));
        } catch (MalformedURLException e) {
        	LoggingFW.log(40000, this, "Unable to load icons. " + e.getMessage());
        }
    }

    /**
     * The status message is shown before AnalyzeTask starts on its own thread.
     */
    final void analyzeFiles() {
        AnalyzeTask analyzeTask = new AnalyzeTask(this);
        statusDialog.showMessage("Analyzing files. Please wait...");
        new Thread(analyzeTask).start();
    }

	/**
	 * Called when a file is being transferred. Returns false once the transfer is cancelled.
	 */
	@Override
	public final boolean shouldContinue(int bytesWritten) {
		// Bytes are counted even on the call that reports cancellation. A false return tells the
		// transfer to stop.
		transferProgress.addTransferred((long) bytesWritten);

		if (this.cancelled) return false;
		return true;
	}

    /**
     * Extract  Zip file on the server to some location .
     */
    protected final void extractZip() {
        // First step is to retrieve the selected file
        int selList[];

        selList = new int[1];
        // Extraction works on exactly one selected row. With zero or several rows, the message is
        // shown and nothing is sent.
        if (fileTable.getSelectedRowCount () != 1) {
			showMessage("You must select only one file to extract.");
			return;
        }

        selList[0] = fileTable.getSelectedRow();
		String fileName = fileTable.getFileName(selList[0]);

        String localFolder = selectedFolder();
        if (localFolder == null || localFolder.length() == 0) return;

        MiscUtils.setWaitCursor(parentContainer, true);
        HttpClient client = new HttpClient(userName);
	   	Map table = buildRequest(6, false);
		String response;
		ServerResponse mh;

        // call servlet!
        table.put ("mp", localFolder + "$");
        // The current remote path and the zip's name tell the server which file to extract.
        table.put ("fp", pathField.getText());
        table.put ("zfn", fileName);

		try {
		    response = client.post(connection.getBaseUrl(true), table,"UTF-8");
		    LoggingFW.log(10000, this, response);
		    mh = new ServerResponse(response);
		    // A matching reply reloads the listing through refreshFolder. Any other reply clears
		    // the status and reports it.
		    if(mh.getResponseCode() == 6) {
				refreshFolder();
		    } else {
				setStatus("");
			    showMessage("Server did not respond expectedly");
		    }
		} catch (IOException e1) {
			setStatus("");
		    showMessage("Unable to connect to the server. " + e1.getMessage());
		}
    }

	@Override
	public final void onFileDropped(File file, int total, int index) {
	   	// index counts from 1. With three files the calls come with index 1, 2 and 3, and the
	   	// first call resets the selection and localRootDir.
	   	if (index == 1) {
	   		// First file: start a new selection.
	   		this.selectedFiles = new ArrayList();
	        this.localRootDir =  file.getParentFile();
	        MiscUtils.setWaitCursor(parentContainer, true);
	   	}
   		// No duplicate check is made, so a file dropped twice is added twice.
   		this.selectedFiles.add(file);

	   	// The upload starts only on the call where index equals total, after every
	   	// dropped file has been added.
	   	if (index == total) {
	   		// Last call. Let's go ahead and upload them.
            FinishLoadTask uploader = new FinishLoadTask(this);
            new Thread(uploader).start();
	   	}
	}

	/**
	 * Lists one remote folder and hands the entries to the table and tree. With changeCursor true,
	 * it also adds the listed subfolders under the selected tree node.
	 */
	private void loadFileList (String localFolder, String remoteFolder, String priorFolder, boolean changeCursor) {
	    MiscUtils.setWaitCursor(parentContainer, true);

		String response;
		ServerResponse mh;

        // Returns when no available folder is selected, after the wait cursor has already been
        // set.
        if (localFolder == null || localFolder.length() == 0) return;

        HttpClient client = new HttpClient(userName);
	   	Map table = buildRequest(4, false);

        // call servlet!
        table.put ("mp", localFolder + "$");
        table.put ("fp", remoteFolder == null ? "" : remoteFolder);
        table.put ("fs", priorFolder == null ? "" : priorFolder);

		try {
		    response = client.post(connection.getBaseUrl(true), table,"UTF-8");

		    LoggingFW.log(10000, this, response);
		    mh = new ServerResponse(response);
		    // Only a reply with the matching code is parsed. Any other reply clears the status and
		    // shows a message.
		    if(mh.getResponseCode() == 4) {
				List t = mh.listEntries();
	            // send to the display thread
	            Runnable showDialog = new PopulateTableTask(this, t, remoteFolder, localFolder);
		   		if (SwingUtilities.isEventDispatchThread()) {
					showDialog.run();
		    	} else {
		    		SwingUtilities.invokeLater(showDialog);
		    	}

			    // refreshFolder passes true here. Each listed folder is then offered to
			    // addFolderItem, which skips names that the selected node already has.
			    if (changeCursor) {
					for (int i=0; i<t.size(); i++) {
						if (((RemoteFileEntry)t.get(i)).isFolder()) {
						    addFolderItem(((RemoteFileEntry)t.get(i)).getName());
						}
					}
			    }
		    } else {
				setStatus("");
			    showMessage("Server did not respond expectedly");
		    }
		} catch (IOException e1) {
			setStatus("");
		    showMessage("Unable to connect to the server. " + e1.getMessage());
		}
	}

    /**
     * Adds a tree node for each folder entry and skips files. Each new node gets one child with
     * the placeholder text, so the tree draws an expand handle before anything has been loaded.
     */
    private static void addFolderNodes(DefaultMutableTreeNode parentNode, List fileListing) {
    	for (int i=0; i<fileListing.size(); i++) {
	    	if (((RemoteFileEntry)fileListing.get(i)).isFolder()) {
	    		DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(((RemoteFileEntry)fileListing.get(i)).getName());
				// isPlaceholder looks for exactly this text, so the two must be kept identical.
				DefaultMutableTreeNode temp = new DefaultMutableTreeNode("Loading, please wait...");
				childNode.add(temp);
				parentNode.add(childNode);
	    	}
		}
    }

    /**
     * Returns size of the file on the server. If any error occurs, then it returns 0;
     */
    private long fetchFileSize (String localFolder, String remoteFolder, String fileName) {
        long returnValue = 0;

        HttpClient client = new HttpClient(userName);
        // The reply to this command carries the remote file's entry, and its size is used as the
        // resume point.
        Map table = buildRequest(15, false);

        String filePath = joinPath(remoteFolder, fileName);
        table.put ("mp", localFolder + "$");
        table.put ("fp", filePath == null ? "" : filePath);

		String response;
		try {
		    response = client.post(connection.getBaseUrl(true), table,"UTF-8");
		    LoggingFW.log(10000, this, response);

		    ServerResponse mh = new ServerResponse(response);
		    // Only the first entry's size is used. A size of zero or less, a different reply code,
		    // an empty list or an I/O error all return 0, which makes the upload start from the
		    // beginning.
		    if(mh.getResponseCode() == 15) {
		    	List rfl = mh.listEntries();
		    	if (rfl.size() > 0) {
					long size = ((RemoteFileEntry) rfl.get(0)).getSize();
					if (size > 0) returnValue = size;
		    	}
			}
		} catch (IOException e1) {
		    // size unknown; 0 is returned
		}

        return returnValue;
    }

    /**
     * Return null if node is null or can not cast to Default mutable node.
     */
    private static DefaultMutableTreeNode nodeOf(TreePath treePath) {
    	// A null path, a null last component, or a node of another type all give null.
    	if (treePath == null) return null;
	    Object object = treePath.getLastPathComponent();
	    if (object == null) return null;
    	if (object instanceof DefaultMutableTreeNode) {
            return (DefaultMutableTreeNode) object;
    	} else {
    		return null;
    	}
	}

	/**
	 * @return Item selected in the available folder. It returns empty string if there is no entry.
	 * If Items are objects of type 'FolderName' then it returns their name. Otherwise it returns just the
	 * string...
	 */
	final String selectedFolder() {
    	int selIdx = folderCombo.getSelectedIndex();
    	// Returns an empty string when nothing is selected. Callers test for length 0 and then
    	// skip their request.
    	if (selIdx < 0) {
    		LoggingFW.log(40000, this, "Selected index for Available folder is < 0");
    		return "";
    	} else if (folderCombo.getItemAt(selIdx) instanceof FolderName) {
			return ((FolderName) folderCombo.getItemAt(selIdx)).getName();
		} else {
			return folderCombo.getItemAt(selIdx).toString();
		}
	}

    /**
     * Return folder node corresponding to the local path.
     * @param localPath
     * @return Returns 'root node' if localPath is empty or no matching node is found.
     */
    private DefaultMutableTreeNode findNode(String localPath) {
        // Walks the tokens of the path from rootNode. For "/docs/a" it descends to the child
        // "docs" and then to that node's child "a".
        if (localPath == null || localPath.length() == 0) return rootNode;
        TokenList tl = new TokenList(localPath,"/");
        DefaultMutableTreeNode startNode = rootNode;
        Enumeration tn;
        for(int i=0; i< tl.size();i++) {
            String token = tl.get(i);
            // Empty tokens are skipped, so leading or doubled slashes do not matter.
            if (token.length() == 0) continue;
            tn = startNode.children();
            boolean found = false;
            // The first child whose text equals the token is taken. A token with no match is
            // skipped, and the next token is searched among the same node's children.
            while ((!found) && tn.hasMoreElements()) {
                DefaultMutableTreeNode m = (DefaultMutableTreeNode) tn.nextElement();
                if (m.toString().equals(token)) {
                    found = true;
                    startNode = m;
                }
            }
        }
        // Only the case where nothing matched at all is logged. A partial match returns the
        // deepest node it reached.
        if (startNode == rootNode) LoggingFW.log(40000, this, "Unable to find tree node with path: " + localPath);
        return startNode;
    }

	@Override
	public final void reportError(File file, int errorType, String message) {
		// Error type 3 gets a fixed explanation. Any other type has the given message appended.
		if (errorType == 3) {
			showMessage("Unable to open " + file.getName() + " for quick edit. Either no application on your machine is associated with such file type or the application failed to launch.");
		} else {
	   		showMessage("Unable to open " + file.getName() + " for quick edit. " + message) ;
		}
	}

    private void loadChildren(TreePath treePath) {
    	// Each expand or selection starts a new ExpandPathTask thread.
    	ExpandPathTask expandTask = new ExpandPathTask(this, treePath);
    	new Thread(expandTask).start();
    }

    public final void refreshUi() {
    	// Runs UpdateUiTask directly when already on the event thread, and otherwise queues it
    	// there.
    	UpdateUiTask updateTask = new UpdateUiTask(this);
	   	if (SwingUtilities.isEventDispatchThread()) {
			updateTask.run();
    	} else {
    		SwingUtilities.invokeLater(updateTask);
    	}
    }

    /**
     * Initializes browser.
     * @param con connection to the server
     * @param useUserName if this is true, then userName is extracted from the connection.
     */
    public final void initialize(ConnectionSettings2 con, boolean useUserName) {
		// Must come first, since every later request reads connection.
		this.connection = con;
		// When useUserName is false, userName stays as it was. In public mode,
		// loadAvailableFolders later sets it from the session cookie, and each HttpClient is
		// created with it.
		if (useUserName) this.userName = con.getUserId();

		// Let's assemble GUI
		setLayout(new BorderLayout());

		// Combo at the top
        flowLayout.setAlignment(FlowLayout.LEFT);
        folderCombo.addActionListener(new TreeResetListener(this));
        pathField.addKeyListener(new EnterConfirmKeyListener (this));
        folderNameField.addKeyListener(new EnterSubmitKeyListener(this));
    	JPanel panel1 = new JPanel();
    	panel1.add(new JLabel("Available Folders"));
        panel1.add(folderCombo);

        panel1.add(pathField);
        panel1.add(folderNameField);

        panel1.setBorder(new EtchedBorder());
        panel1.setLayout(flowLayout);

		JPanel panel2 = new JPanel();
		panel2.setBorder(new EtchedBorder());

		// Create split pane
        JScrollPane treePanel = new JScrollPane(this.folderTree);
        JScrollPane filePanel = new JScrollPane(this.fileTable);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, filePanel);
        splitPane.setOneTouchExpandable(true);
        // The tree column starts 150 pixels wide.
        splitPane.setDividerLocation(150);
		panel2.setLayout(new BorderLayout());
		panel2.add(splitPane, BorderLayout.CENTER);

    	// The JScrollPane built above has made the viewport the table's parent, so this call must
    	// come after that scroll pane is created.
    	fileTable.getParent().setBackground(Color.WHITE); // Table Background to white...
		fileTable.addMouseListener(new TableClickListener(this));
		filePanel.addMouseListener(new PopupTriggerListener(this));

        folderCombo.setPreferredSize(new Dimension(150,22));
        pathField.setPreferredSize(new Dimension(200,22));
        folderNameField.setPreferredSize(new Dimension(50,22));

		add(panel1,BorderLayout.NORTH);
		add(panel2,BorderLayout.CENTER);

	    // Create popup menu
	    popupMenu = new JPopupMenu();

	    // These three icons have no menu item yet and are only placed in the cache.
	    loadIcon(null, "images/browse.gif");
	    loadIcon(null, "images/download.gif");
	    loadIcon(null, "images/close.gif");

	    // Kept in a field because updateMenuState enables and disables it.
	    addNoteItem = new JMenuItem("Add/Modify Note...");
	    loadIcon(addNoteItem, "images/menuAddNote.gif");
	    addNoteItem.addActionListener(new RunCommandListener(this));

	    JMenuItem downloadItem = new JMenuItem("Download...");
	    loadIcon(downloadItem, "images/menuDownload.gif");
	    downloadItem.addActionListener(new SubmitAction(this));

	    JMenuItem uploadItem = new JMenuItem("Upload...");
	    loadIcon(uploadItem, "images/menuUpload.gif");
	    uploadItem.addActionListener(new RefreshAction(this));

	    quickEditItem = new JMenuItem("Quick edit...");
	    loadIcon(quickEditItem, "images/menuModify.gif");
	    quickEditItem.addActionListener(new ClearStateAction(this));

	    JMenuItem zipItem = new JMenuItem("Create Zip File...");
	    loadIcon(zipItem, "images/menuZip.gif");
	    zipItem.addActionListener(new DownloadAction(this));

	    JMenuItem unzipItem = new JMenuItem("Extract Zip File...");
	    loadIcon(unzipItem, "images/menuUnzip.gif");
	    unzipItem.addActionListener(new ReloadAction(this));

	    // The two public-link items get no icons. They share the publicLinksMenu submenu, which
	    // updateMenuState enables or disables as a whole.
	    JMenuItem publicLinkDownloadItem = new JMenuItem("Download...");

	    JMenuItem publicLinkUploadItem = new JMenuItem("Upload...");

		publicLinksMenu = new JMenu("Public links");
		publicLinksMenu.add(publicLinkDownloadItem);
		publicLinksMenu.add(publicLinkUploadItem);

	    publicLinkDownloadItem.addActionListener(new ViewModeOffAction(this));
	    publicLinkUploadItem.addActionListener(new ViewModeOnAction(this));

	    // ----------------------------------------------

	    JMenuItem copyItem = new JMenuItem("Remote Copy");
	    loadIcon(copyItem, "images/menuCopy.gif");
	    copyItem.addActionListener(new ExportActionListener(this));

	    JMenuItem cutItem = new JMenuItem("Remote Cut");
	    loadIcon(cutItem, "images/menuCut.gif");
	    cutItem.addActionListener(new MoveAction(this));

	    JMenuItem pasteItem = new JMenuItem("Remote Paste");
	    loadIcon(pasteItem, "images/menuPaste.gif");
	    pasteItem.addActionListener(new HideAction(this));

	    JMenuItem newFolderItem = new JMenuItem("New Folder");
	    loadIcon(newFolderItem, "images/menuNewFolder.gif");
	    newFolderItem.addActionListener(new RefreshActionListener(this));

	    JMenuItem renameItem = new JMenuItem("Rename");
	    loadIcon(renameItem, "images/menuRename.gif");
	    renameItem.addActionListener(new RenameAction(this));

	    JMenuItem deleteItem = new JMenuItem("Delete");
	    loadIcon(deleteItem, "images/menuDelete.gif");
	    deleteItem.addActionListener(new DeleteAction(this));

	    JMenuItem refreshItem = new JMenuItem("Refresh");
	    loadIcon(refreshItem, "images/menuRefresh.gif");
	    refreshItem.addActionListener(new SubmitActionListener(this));

		popupMenu.add(addNoteItem);
		popupMenu.add(uploadItem);
		popupMenu.add(downloadItem);
		popupMenu.add(quickEditItem);
		popupMenu.addSeparator();
		popupMenu.add(zipItem);
		popupMenu.add(unzipItem);
		popupMenu.addSeparator();
		popupMenu.add(publicLinksMenu);
	    // The menu is attached before the remaining items are added. Since the same menu object is
	    // attached, those later items still appear.
	    fileTable.setComponentPopupMenu(popupMenu);

		popupMenu.addSeparator();
		popupMenu.add(copyItem);
		popupMenu.add(cutItem);
		popupMenu.add(pasteItem);

		popupMenu.addSeparator();
		popupMenu.add(newFolderItem);
		popupMenu.add(renameItem);
		popupMenu.add(deleteItem);
		popupMenu.addSeparator();
		popupMenu.add(refreshItem);

		popupMenu.addPopupMenuListener(new PopupVisibleListener(this));

	    CloseDialogTask loadTask = new CloseDialogTask(this, this);
		new Thread(loadTask).start();

		// Setup table
	    this.fileTable.setShowVerticalLines(true);
	    this.fileTable.setShowHorizontalLines(false);
	    this.fileTable.setGridColor(new Color(0xf0,0xf0,0xf0));

	    // Setup tree
	    this.folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	    this.folderTree.setShowsRootHandles(true);
	    // Expansion and selection both end in loadChildren: expansion for placeholder nodes only,
	    // selection for any path.
	    this.folderTree.addTreeWillExpandListener(this);
	    this.folderTree.addTreeSelectionListener(this);
    }

    /**
     * True only for a node with exactly one child whose text matches the placeholder that
     * addFolderNodes creates. This is how a node whose children were never fetched is recognized.
     */
    private static boolean isPlaceholder (MutableTreeNode node) {
    	if (node.getChildCount() == 1) // Check if the node has already been marked 'loading'
    		if (node.getChildAt(0).toString().equals("Loading, please wait...")) {
    			return true; // It has... so no need to go down this route the second time.
    		}
    	return false;
	}

    @Override
    public final boolean isCancelled() {return cancelled;}

    private ServerResponse sendRequest(int command, Map extraPairs, boolean reloadAtTheEnd) {
        ServerResponse mh = null;
        int[] selList = fileTable.getSelectedRows();
        // Returns null without a request when no row is selected (a public link, command 10, may
        // carry none) or no available folder is selected, and also when the request fails. A reply
        // carrying a different command is still returned.
        if ((selList == null || selList.length == 0) && command != 10) {
			showMessage("No files are selected");
			return null;
        }
        StringBuffer buffer = new StringBuffer();
        // Selected names are joined with '|', so rows "a.txt" and "b" give "a.txt|b". A public
        // link with no rows selected sends an empty list.
        for(int i=0;i< selList.length;i++) {
            if (i > 0) buffer.append('|');
            buffer.append(fileTable.getFileName(selList[i]));
        }

        String localFolder = selectedFolder();
        if (localFolder == null || localFolder.length() == 0) return null;

        MiscUtils.setWaitCursor(parentContainer, true);
        HttpClient client = new HttpClient(userName);
	   	Map table = buildRequest(command, false);

        table.put ("mp", localFolder + "$");
        table.put ("fp", pathField.getText());
        table.put ("flist", buffer.toString());
        // Extra pairs are added last and replace any keys already set. createPublicLink passes a
        // complete map this way.
        if (extraPairs != null) table.putAll(extraPairs);

		String response;
		try {
		    response = client.post(connection.getBaseUrl(true), table,"UTF-8");
		    LoggingFW.log(10000, this, response);
		    mh = new ServerResponse(response);
		    // A matching reply either reloads the folder or just clears the wait cursor. A
		    // mismatched reply is still returned to the caller after the message is shown.
		    if(mh.getResponseCode() == command) {
				if (reloadAtTheEnd) {
					refreshFolder();
				} else {
				    MiscUtils.setWaitCursor(parentContainer, false); // done
				}
		    } else {
				setStatus("");
			    showMessage("Server did not respond expectedly");
				MiscUtils.setWaitCursor(parentContainer, false); // done
		    }
		} catch (IOException e1) {
			setStatus("");
		    showMessage("Unable to connect to the server. " + e1.getMessage());
		    MiscUtils.setWaitCursor(parentContainer, false); // done
		    return null;
		}
		return mh;
    }

	/**
	 * Add a new item. This method checks if localFolder already exist then it ignores request.
	 * This means duplicates will not appear.
	 */
	private void addFolderItem (String localFolder) {
        // Wraps the name in a folder entry so that addFolderNodes can add it with a placeholder
        // child.
        List fileDetails = new ArrayList();
        RemoteFileEntry fd = new RemoteFileEntry();
        fd.setFolder(true);
        fd.setName(localFolder);
        fileDetails.add(fd);
        DefaultMutableTreeNode currentNode;
        currentNode = nodeOf(folderTree.getSelectionPath());

        // Nothing is added when the tree has no selection, or when a child with that name already
        // exists, so the same folder never appears twice under one node.
        if (currentNode == null) {
        	return;
        } else {
			Enumeration enumeration = currentNode.children();
			while (enumeration.hasMoreElements()) {
			    DefaultMutableTreeNode tn = (DefaultMutableTreeNode) enumeration.nextElement();
			    if (tn.toString().equals(localFolder)) return;
			}
			// If we get here, then the item does not already exist in the tree node list. So add it!
        }
		addFolderNodes(currentNode, fileDetails);
	}

	/**
	 * Called before the popup shows, it enables quick edit for a single file only and enables the
	 * public-link menu from the tracker's selected flag.
	 */
	protected final void updateMenuState() {
        this.quickEditItem.setEnabled(true);
        this.publicLinksMenu.setEnabled(this.connection.getTracker().isSelected());

        // With anything other than one selected row, the method returns early. addNoteItem then
        // keeps its previous state and requestToken is not reset.
        if (fileTable.getSelectedRowCount () != 1) {
            this.quickEditItem.setEnabled(false);
            return;
        }
   	   	int selIdx = fileTable.getSelectedRow();
  	 	boolean isFolder = fileTable.isFolder(selIdx);
       	this.quickEditItem.setEnabled(isFolder ? false : true);
       	// Notes are enabled from the tracker's hidden flag, which loadSettings sets from
       	// "enableNotes".
       	this.addNoteItem .setEnabled(this.connection.getTracker().isHidden() ? true : false);
       	// Reset so that a note request started before this point no longer matches in viewNote.
       	this.requestToken = 0;
    }

	final void refreshFolder() {
        // Relists the shown path with changeCursor true, so subfolders created since the last
        // listing are added to the tree.
        String remoteFolder = this.pathField.getText();
        loadFileList(selectedFolder(), remoteFolder, folderNameField.getText(), true);
	}

	final void setStatus(String msg) {
		// Runs SelectItemTask directly when already on the event thread, and otherwise queues it
		// there.
		Runnable mr = new SelectItemTask(this, msg);
		if (SwingUtilities.isEventDispatchThread()) {
		    mr.run();
		} else {
	    	SwingUtilities.invokeLater(mr);
		}
	}

	/**
	 * Sends a start or end record for a batch: "dir" is "d" for a download and "u" for an upload,
	 * "start" and "eo" are "y" or "n", and "time" is in milliseconds.
	 */
	private void logTransfer (boolean start, boolean isCopying, boolean errorOccured,
			String localFolder, String remotePath,
			String listOfFiles, long totalTransferTime) {
		ServerResponse mh = null;

        HttpClient client;
	   	Map table = buildRequest(19, publicMode);

        table.put ("mp", localFolder + "$");
        table.put ("fp", remotePath == null ? "" : remotePath);
        table.put ("fl", listOfFiles == null ? "" : listOfFiles);
        table.put ("dir", isCopying ? "d" : "u");
        table.put ("start", start ? "y" : "n");
        table.put ("eo", errorOccured ? "y" : "n");
        table.put ("time", String.valueOf(totalTransferTime));

		String response;
		try {
			client = new HttpClient(userName);
		    response = client.post(connection.getBaseUrl(true), table,"UTF-8");
		    LoggingFW.log(10000, this, response);
		    mh = new ServerResponse(response);
		    // A matching reply is silent. A reply code of 2 is reported as an authentication
		    // failure, and any other code is reported as unexpected.
		    if(mh.getResponseCode() == 19) {
		    	// logged
		    } else if (mh.getResponseCode() == 2) {
		    	showMessage("Authentication failed");
				setStatus("");
		    } else {
			    showMessage("Server did not respond expectedly");
				setStatus("");
		    }
		} catch (IOException e1) {
			setStatus("");
		    showMessage("Unable to connect to the server. " + e1.getMessage());
		}
	}

	/**
	 * Selected files are downloaded first, then the files found inside selected folders.
	 */
    protected final void downloadSelected(String downloadLocation, boolean allowResume) {
        int[] selList = fileTable.getSelectedRows();
        // Nothing happens without a selection. In particular, pendingDownloads is not read in that
        // case.
        if (selList == null) return;
        if (selList.length == 0) return;

        BrowserPanel thisObj = this;
        long totalBytes = 0;

        int[] picks = fileTable.getSelectedRows();
        for (int i=0;i< picks.length;i++)
        	totalBytes += fileTable.getFileSize(picks[i]);

        // Queued folder contents must already be in pendingDownloads, which prepareDownload fills
        // through queueFolder.
        for(int i=0; i< thisObj.pendingDownloads.size();i++)
        	totalBytes += ((RemoteFileEntry) pendingDownloads.get(i)).getSize();

        transferProgress = new TransferStats();
        transferProgress.setTotal(totalBytes);
        // The count covers selected rows and queued files. Two files and one folder holding five
        // files give 2 + 1 + 5 = 8.
        transferProgress.setThreads(selList.length + pendingDownloads.size());// total number of files including folders.
        transferDialog.startPolling(transferProgress);

        boolean errorOccured = false;
        StringBuffer errorOutputBuffer = new StringBuffer();
        String remotePath = this.pathField.getText();

        // Handle logging
        StringBuffer listOfFilesBuffer = new StringBuffer();
        long startTime = System.currentTimeMillis();

        // Start and end records are sent only for several rows or for a single folder. A
        // single-file download is not recorded.
        if (selList.length > 1 || fileTable.isFolder(selList[0])){
	        for (int i=0;i< selList.length;i++) {
	        	if (i == 0)
	        		listOfFilesBuffer.append(fileTable.getFileName(selList[i]));
	        	else
	        		listOfFilesBuffer.append(", " + fileTable.getFileName(selList[i]));
	        }
	        logTransfer(true, true, false, selectedFolder(), remotePath, listOfFilesBuffer.toString(), 0);
        }

        // Cancellation is checked before each file. A file already in progress stops through
        // shouldContinue.
        for (int i=0;i< selList.length && !cancelled;i++) {
            if (!fileTable.isFolder(selList[i])) {
            	boolean success = false;

		        success = downloadFile(
		            downloadLocation,
		            i,
		            remotePath,
		            fileTable.getFileName(selList[i]),
		            fileTable.getFileSize(selList[i]),
		            errorOutputBuffer, allowResume);
		        // One failure does not stop the batch. It only marks the summary as failed.
		        if (!success) errorOccured = true;
            }
        }

        // Files inside the selected folders are downloaded into matching local sub folders.
        for (int i=0; i< pendingDownloads.size() && !cancelled; i++) {
	    	File pendingDownloadFolder = new File(downloadLocation, ((RemoteFileEntry) pendingDownloads.get(i)).stripPrefix(remotePath));
	    	boolean inside;
	    	try {
	    		// A queued entry that resolves outside downloadLocation is reported and skipped,
	    		// and no folder is created for it.
	    		inside = isInside(new File(downloadLocation), pendingDownloadFolder);
	    	} catch (IOException e) {
	    		inside = false;
	    	}
	    	if (!inside) {
	    		errorOutputBuffer.append("Failed to download " + ((RemoteFileEntry) pendingDownloads.get(i)).getName() + "\r\n");
	    		errorOccured = true;
	    		continue;
	    	}
	    	if (!pendingDownloadFolder.exists()) pendingDownloadFolder.mkdirs();
	    	boolean success = false;

	        // The entry's own remote path is sent, not pathField, because queued files sit in
	        // subfolders.
	        success = downloadFile (
	        	pendingDownloadFolder.getAbsolutePath(), i,
	        	((RemoteFileEntry) pendingDownloads.get(i)).getPath(),
	        	((RemoteFileEntry) pendingDownloads.get(i)).getName(),
	        	((RemoteFileEntry) pendingDownloads.get(i)).getSize(), errorOutputBuffer, allowResume);
	        if (!success) errorOccured = true;

        }
        // Polling stops before any error summary is shown.
        transferDialog.stopPolling();

        if (errorOccured)
	        showMessage(errorOutputBuffer.toString());
        // The end record is sent only when a start record was sent. For example, a batch that took
        // 2500 ms sends "time" as "2500".
        if (listOfFilesBuffer.length() > 1) logTransfer(false, true, errorOccured, selectedFolder(), remotePath, listOfFilesBuffer.toString(), System.currentTimeMillis() - startTime);
    }

    protected final void uploadFiles(boolean allowResume) {
	   	MiscUtils.setWaitCursor(parentContainer, true);

	   	long totalBytes = 0;

	    StringBuffer tempBuffer = new StringBuffer();
        long startTime = System.currentTimeMillis();

	    // Total bytes come from the local file lengths. The log list reads like "a.txt, b.txt".
	    for (int i=0; i<selectedFiles.size(); i++) {
			totalBytes += ((File) selectedFiles.get(i)).length();

	        if (i == 0)
	        	tempBuffer.append(((File) selectedFiles.get(i)).getName());
	        else
	        	tempBuffer.append(", " + ((File) selectedFiles.get(i)).getName());
	    }

	    transferProgress = new TransferStats();
		transferProgress.setTotal(totalBytes);
		transferProgress.setThreads(selectedFiles.size());

		String remotePath = this.pathField.getText();
		// Removes one leading slash, so "/docs" becomes "docs".
		if (remotePath != null)
			if (remotePath.startsWith("/")) remotePath = remotePath.substring(1); // remove leading slashes

		// Logging upload...
		if (tempBuffer.length() > 0) logTransfer(true, false, false, selectedFolder(), remotePath, tempBuffer.toString(), 0);

	    this.transferDialog.startPolling(this.transferProgress);
	    StringBuffer out = new StringBuffer();

	    // An exception from one file shows a message, and the loop continues with the next file
	    // unless the batch is cancelled.
	    for (int i=0; i<this.selectedFiles.size() && !this.cancelled; i++) {
	    	try {
	        	// The length of the root path lets uploadSelectedFile cut each file's path down to
	        	// a relative path.
	        	uploadSelectedFile((File) this.selectedFiles.get(i),
	           			i+1, localRootDir.getAbsolutePath().length(),
	        			remotePath,
						out,
						allowResume);
	        } catch (Exception error) {
				setStatus("");
			    showMessage("Unable to connect to the server. " + error.getMessage());
		    }
	    }

	    this.transferDialog.stopPolling();

	    // The folder is relisted before any error summary appears, so uploaded files already show
	    // in the table.
	    refreshFolder();
	    MiscUtils.setWaitCursor(parentContainer, false);
	    if (out.length() > 0) showMessage("Unable to upload one or more files. \r\n" + out.toString());

	    // Logging upload...
	    if (tempBuffer.length() > 0) logTransfer(false, // end
	    		false, // upload
	    		out.length() > 0, // Oops. Errors.
	    		selectedFolder(),
	    		remotePath, tempBuffer.toString(), System.currentTimeMillis() - startTime);
    }

    /**
     * Uploads one of the selected files, resuming a partial upload when allowed.
     * @param fileNumber is the file number, starting from 1, for display purposes.
     * @param rootLength is the length of the local root folder path.
     */
    private void uploadSelectedFile(File file, int fileNumber, int rootLength, String remotePath, StringBuffer errorOutput, boolean allowResume) {
        String localFolder = selectedFolder();
        // With root "/data/pics", which is 10 characters long, the file "/data/pics/2/a.jpg" gives
        // "2/a.jpg". The extra 1 skips the separator.
        String relativePath = file.getAbsolutePath().substring(rootLength + 1);
        transferProgress.start(fileNumber, file.getName(), file.length());
        // A record is written before each upload and cleared when it succeeds. Only a file with a
        // record left by an unfinished upload to this server (recordUpload then returns false) is
        // resumed; any other file is sent from the start.
        boolean notUploaded = !TransferMetaStore.getInstance().recordUpload(file.getName(), connection.getBaseUrl(false));
        long fsPosition = 0;
        // The remote size of the earlier partial file becomes the resume point. A result of 0
        // starts the upload over.
        if (notUploaded && allowResume) fsPosition = fetchFileSize(localFolder, remotePath, relativePath);
        if (remotePath != null && remotePath.startsWith("/")) remotePath = remotePath.substring(1); // remove leading slashes
        String ux = connection.buildWsUrl(localFolder);
        // For example, "docs" plus "2/a.jpg" becomes "docs/2/a.jpg".
        String ut = ConnectionSettings2.toForwardSlashes(remotePath + "/" + relativePath);
        // A positive resume point is sent as "fsPosition" and counted as already transferred, so
        // progress starts there.
        if (fsPosition > 0) {
            ux = ux + "&fsPosition=" + fsPosition;
            transferProgress.addTransferred(fsPosition);
            transferProgress.setBaseline(fsPosition);
        }
        if (uploadOne(file, ux, ut, fsPosition, errorOutput)) {
            // The record is cleared only on success, so a failed file is offered for resume the
            // next time.
            TransferMetaStore.getInstance().clearUploadMeta(file.getName());
        }
    }

    void installTreeRenderer() {
        // The folder icon comes from the server's images path.
        folderTree.setCellRenderer(new FolderTreeCellRenderer(connection.getServerUrl().toString() + "images/folder.gif"));
    }

    void loadAvailableFolders() {
        // The combo is emptied before the request, so a failed request leaves no folders to choose
        // from.
        folders.clear();
        HttpClient client = new HttpClient(userName);
        Map table = buildRequest(3, publicMode);
        try {
            String response = client.post(connection.getBaseUrl(true), table, "UTF-8");
            if (publicMode) {
                // In public mode the session cookie from this reply becomes userName, and every
                // later HttpClient uses it. This call therefore has to come before the others.
                userName = client.getSessionCookie();
            }
            LoggingFW.log(10000, this, response);
            ServerResponse mh = new ServerResponse(response);
            if (mh.getResponseCode() == 3) {
                folders.addAll(mh.listPermissions());
            } else if (mh.getResponseCode() == 2) {
                showMessage("Authentication failed");
                setStatus("");
            } else {
                showMessage("Server did not respond expectedly");
                setStatus("");
            }
        } catch (IOException e1) {
            setStatus("");
            showMessage("Unable to connect to the server. " + e1.getMessage());
        }
    }

    void loadSettings() {
        HttpClient client = new HttpClient(userName);
        Map table = buildRequest(16, false);
        try {
            String response = client.post(connection.getBaseUrl(true), table, "UTF-8");
            LoggingFW.log(10000, this, response);
            ServerResponse mh = new ServerResponse(response);
            // A reply with a different code leaves the tracker unchanged.
            if (mh.getResponseCode() != 16) return;
            // These values set the subjects offered by createPublicLink, the public-link and notes
            // flags, and the tips that showUsageTips displays.
            connection.getTracker().setTitle(mh.getPayloadValue("pbDownloadSubject"));
            connection.getTracker().setLocation(mh.getPayloadValue("pbUploadSubject"));
            connection.getTracker().setSelected(mh.getPayloadValue("pblEnabled").equals("true"));
            connection.getTracker().setHidden(mh.getPayloadValue("enableNotes").equals("true"));
            connection.getTracker().setComment(mh.getPayloadValue("usageTips"));
        } catch (IOException e1) {
            // settings stay unchanged
        }
    }

    void showUsageTips() {
        // Tips are shown on their own thread, and only when they contain text other than
        // whitespace.
        String tips = connection.getTracker().getComment();
        if (tips != null && tips.trim().length() != 0) {
            ShowNoticeTask tipsTask = new ShowNoticeTask(this, this, tips);
            new Thread(tipsTask).start();
        }
    }

    void openRow(int row, int column) {
        // With one folder row selected, the matching tree node is selected, which fires
        // valueChanged and loads that folder. Any other case starts file analysis.
        if (fileTable.isFolder(row) && fileTable.getSelectedRowCount() == 1) {
            String folderName = fileTable.getFileName(row);
            DefaultMutableTreeNode node = findNode(pathField.getText() + "/" + folderName);
            if (node != null) {
                folderTree.setSelectionPath(new TreePath(node.getPath()));
            }
        } else {
            analyzeFiles();
        }
    }

    void showNoteForRow(int row, int column) {
        // A note is fetched only for a single selected row and only while notes are enabled. The
        // current token is captured so that a stale reply can be dropped.
        if (fileTable.getSelectedRowCount() == 1) {
            String fileName = fileTable.getFileName(row);
            String filePath = pathField.getText() + "/" + fileName;
            if (connection.getTracker().isHidden()) {
                long token = requestToken;
                LoadFolderTask noteTask = new LoadFolderTask(this, filePath, true, token);
                new Thread(noteTask).start();
            }
        }
    }

    void createZip() {
        String fileName = fileTable.getFileName(fileTable.getSelectedRow());
        // The suggested name is the file name plus ".zip". A cancelled prompt sends nothing.
        String zipName = MiscUtils.askInput(parentContainer, "Zipped file name", fileName + ".zip");
        if (zipName != null) {
            HashMap extraPairs = new HashMap();
            extraPairs.put("zfn", zipName);
            sendRequest(5, extraPairs, true);
        }
    }

    void createPublicLink(boolean upload) {
        // A download link needs a selection. An upload link can be made without one.
        if (fileTable.getSelectedRowCount() == 0 && !upload) {
            showMessage("You must select at least one file to download.");
            return;
        }
        ShareLinkDialog dialog = new ShareLinkDialog(SwingUtilities.getWindowAncestor(this), parentContainer, upload);
        if (upload) {
            dialog.setSubject(connection.getTracker().getLocation());
        } else {
            dialog.setSubject(connection.getTracker().getTitle());
        }
        // A null result means the dialog was cancelled.
        ConnectionSettings request = dialog.showDialog();
        if (request == null) return;

        String localFolder = selectedFolder();
        if (localFolder == null || localFolder.length() == 0) return;

        MiscUtils.setWaitCursor(parentContainer, true);
        // The map already carries "s" and "operation". sendRequest merges it over its own map,
        // which also sets "flist" from the selected rows.
        Map table = buildRequest(10, false);
        table.put("mp", localFolder + "$");
        table.put("fp", pathField.getText());
        table.put("ccEmail", request.getServerUrl());
        table.put("comments", request.getUserId());
        table.put("endUserEmail", request.getPassword());
        table.put("endUserName", request.getDomain());
        table.put("subject", request.getHomePath());
        table.put("expiration", String.valueOf(request.getPort()));
        table.put("isinternet", String.valueOf(request.isAutoLogin()));
        table.put("isupload", String.valueOf(upload));
        table.put("notify", String.valueOf(request.isRememberPassword()));
        table.put("password", request.getTitle());

        ServerResponse mh = sendRequest(10, table, false);
        if (mh == null) return;
        if (mh.getResponseCode() == 10) {
            String message = mh.getResponseMessage();
            // Takes the first http or https link in the message, ending before any double quote.
            // When one is found, the user can copy it to the clipboard; otherwise the message is
            // shown as a warning.
            String link = HttpClient.extractMatchLogged(message, "http(s)?://[^\\\"]*");
            if (link != null && link.length() > 0) {
                LoggingFW.log(20000, this, link);
                String[] options = {"Copy", "Close"};
                if (MiscUtils.confirmWithOptions(this, "Success", "<html>" + message + "</html>", options)) {
                    MiscUtils.copyToClipboard(link);
                }
            } else {
                Runnable showDialog = new ShowWarningTask(this, "<html>" + message + "</html>");
                if (SwingUtilities.isEventDispatchThread()) {
                    showDialog.run();
                } else {
                    SwingUtilities.invokeLater(showDialog);
                }
            }
        } else {
            setStatus("");
            showMessage("Server did not respond expectedly");
        }
    }

    void remoteCopy() {
        ServerResponse mh = sendRequest(7, null, false);
        if (mh == null) return;
        // An "ok" reply confirms, an "error" reply shows the server's error text, and any other
        // message is ignored.
        if (mh.getResponseMessage().equalsIgnoreCase("ok")) {
            showMessage("File(s) copied to remote clipboard");
        } else if (mh.getResponseMessage().equalsIgnoreCase("error")) {
            showMessage(mh.getErrorMessage());
        }
    }

    void remoteCut() {
        ServerResponse mh = sendRequest(8, null, false);
        if (mh == null) return;
        // Handled the same way as remoteCopy, including the same confirmation text, but with its
        // own command number.
        if (mh.getResponseMessage().equalsIgnoreCase("ok")) {
            showMessage("File(s) copied to remote clipboard");
        } else if (mh.getResponseMessage().equalsIgnoreCase("error")) {
            showMessage(mh.getErrorMessage());
        }
    }

    void remotePaste() {
        ServerResponse mh = sendRequest(9, null, false);
        if (mh == null) return;
        if (mh.getResponseMessage().equalsIgnoreCase("ok")) {
            refreshFolder();
        } else if (mh.getResponseMessage().equalsIgnoreCase("error")) {
            showMessage(mh.getErrorMessage());
            refreshFolder();
        } else if (mh.getResponseMessage().equalsIgnoreCase("ask")
                && MiscUtils.confirm(parentContainer, "One or more files exist in target folder. Do you wish to overwrite?")) {
            HashMap extraPairs = new HashMap();
            extraPairs.put("override", "true");
            sendRequest(9, extraPairs, true);
        }
    }

    void newFolder() {
        String folderName = MiscUtils.askInput(parentContainer, "New folder name", "");
        // A cancelled prompt sends nothing, but an empty name is sent. sendRequest requires some
        // selected row before it posts.
        if (folderName == null) return;
        HashMap extraPairs = new HashMap();
        extraPairs.put("foldername", folderName);
        sendRequest(12, extraPairs, true);
    }

    void rename() {
        // Renaming works on exactly one row. The new name defaults to the old one.
        if (fileTable.getSelectedRowCount() == 0) {
            showMessage("You must select a file to rename");
            return;
        }
        if (fileTable.getSelectedRowCount() > 1) {
            showMessage("You must select only one file to rename");
            return;
        }
        int selIdx = fileTable.getSelectedRow();
        String oldName = fileTable.getFileName(selIdx);
        String newName = MiscUtils.askInput(parentContainer, "New file name", oldName);
        if (newName == null) return;
        Map extraPairs = new HashMap();
        extraPairs.put("oldn", oldName);
        extraPairs.put("newn", newName);
        sendRequest(13, extraPairs, true);
    }

    void delete() {
        // Nothing is sent unless the user confirms. After the request, the folder is reloaded.
        if (MiscUtils.confirm(parentContainer, "This will permanantly delete file from the remote machine. Are you sure?")) {
            sendRequest(14, null, true);
        }
    }

    void reloadFileList(String localFolder, String remoteFolder, String priorFolder, boolean changeCursor) {
        // Lists the folder with changeCursor fixed at false, so the tree is not extended.
        loadFileList(localFolder, remoteFolder, priorFolder, false);
    }

    void prepareDownload() {
        // Any earlier transfer dialog is disposed before a download dialog replaces it.
        if (transferDialog != null) {
            transferDialog.dispose();
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        Container container = parentContainer;
        if (connection != null) {
            connection.getBaseUrl(false);
        }
        transferDialog = new TransferDialog(owner, container, this, true);
        boolean partialFound = false;
        // Cleared before queueing, so folders from an earlier download are not fetched again.
        pendingDownloads.clear();
        int selectedCount = fileTable.getSelectedRowCount();
        int[] selList = fileTable.getSelectedRows();
        for (int i = 0; i < selList.length; i++) {
            // partialFound becomes true if the transfer store reports any selected name for this
            // server.
            if (TransferMetaStore.getInstance().isUpToDate(fileTable.getFileName(selList[i]), connection.getBaseUrl(false), false)) {
                partialFound = true;
            }
            if (fileTable.isFolder(selList[i])) {
                // Each selected folder's files are queued here on the calling thread, one request
                // per folder level.
                queueFolder(selectedFolder(), pathField.getText(), fileTable.getFileName(selList[i]));
            }
        }
        // SelectRowTask gets the row count and the partial flag, and runs on the event thread.
        Runnable promptTask = new SelectRowTask(this, selectedCount, partialFound);
        statusDialog.showMessage("");
        if (SwingUtilities.isEventDispatchThread()) {
            promptTask.run();
        } else {
            SwingUtilities.invokeLater(promptTask);
        }
    }

    void viewNote(String filePath, boolean formatted, long token) {
        String localFolder = selectedFolder();
        if (localFolder == null || localFolder.length() == 0) return;

        HttpClient client = new HttpClient(userName);
        Map table = buildRequest(17, false);
        table.put("mp", localFolder + "$");
        table.put("fp", filePath == null ? "" : filePath);
        table.put("formatted", String.valueOf(formatted));
        try {
            String response = client.post(connection.getBaseUrl(true), table, "UTF-8");
            LoggingFW.log(10000, this, response);
            ServerResponse mh = new ServerResponse(response);
            if (mh.getResponseCode() == 17) {
                if (mh.getResponseMessage().equalsIgnoreCase("OK")) {
                    // Waits one second before checking the token. A selection made during that
                    // second changes which request survives.
                    MiscUtils.sleep(1000);
                    if (token != requestToken) return; // stale request
                    noteDialog = new HtmlDialog(SwingUtilities.getWindowAncestor(this), true, 0);
                    noteDialog.updateText(mh.getPayloadValue("comment"));
                } else if (noteDialog != null) {
                    // A reply that is not OK clears the text of an existing dialog instead of
                    // opening a new one.
                    noteDialog.updateText("");
                }
            } else {
                setStatus("");
                showMessage("Server did not respond expectedly");
            }
        } catch (IOException e1) {
            setStatus("");
            showMessage("Unable to connect to the server. " + e1.getMessage());
        }
    }

    void showFileListing(List fileListing) {
        // The table is cleared first. A null listing leaves it empty with no padding rows.
        fileTable.clearRows();
        if (fileListing != null) {
            int emptyRows = 30;
            for (int i = 0; i < fileListing.size(); i++) {
                String size = ((RemoteFileEntry) fileListing.get(i)).isFolder() ? "N/A"
                        : MiscUtils.formatSize(((RemoteFileEntry) fileListing.get(i)).getSize());
                fileTable.addEmptyRow();
                // The columns are: 0 for icon and name, 1 for size ("N/A" for folders), 2 for last
                // modified, and 3 for type.
                fileTable.setValueAt(new ImageLabel(((RemoteFileEntry) fileListing.get(i)).getIp(), ((RemoteFileEntry) fileListing.get(i)).getName()), i, 0);
                fileTable.setValueAt(((RemoteFileEntry) fileListing.get(i)).getLastModified(), i, 2);
                fileTable.setValueAt(size, i, 1);
                fileTable.setValueAt(((RemoteFileEntry) fileListing.get(i)).getTypeDescription(), i, 3);
                try {
                    // Each entry's icon is cached from the server. A malformed URL is only logged.
                    URL url = new URL(connection.getServerUrl().toString() + ((RemoteFileEntry) fileListing.get(i)).getIp());
                    ImageCache.getInstance().cacheImage(url);
                } catch (MalformedURLException e1) {
                    LoggingFW.log(40000, this, e1.getMessage(), e1);
                }
                emptyRows--;
            }
            // pad the table with empty rows
            for (int i = 0; i < emptyRows; i++) {
                fileTable.addEmptyRow();
            }
        }
    }

    void showFolderNodes(String localFolder, List fileListing, String remoteFolder) {
        // A top-level listing with no tree yet builds a new root named after the available folder,
        // and then reloads the model.
        if (remoteFolder.length() == 0 && (rootNode == null || rootNode.getChildCount() == 0)) {
            rootNode = new DefaultMutableTreeNode(FolderName.toDisplayName(localFolder));
            treeModel.setRoot(rootNode);
            addFolderNodes(rootNode, fileListing);
            treeModel.reload();
            return;
        }
        DefaultMutableTreeNode node = findNode(remoteFolder);
        // Only a node still holding the placeholder is filled in, so a node that is already loaded
        // keeps its children.
        if (isPlaceholder(node)) {
            node.removeAllChildren();
            addFolderNodes(node, fileListing);
            folderTree.updateUI();
        }
    }

    void loadFolder(TreePath treePath) {
        if (folderTree.getSelectionPath() != null || treePath != null) {
            String remotePath;
            if (treePath == null) {
                remotePath = "";
            } else {
                Object[] nodes = treePath.getPath();
                if (nodes.length != 0) {
                    StringBuffer buffer = new StringBuffer();
                    // Skips the root node. A path of root, "docs", "a" becomes "/docs/a".
                    for (int i = 1; i < nodes.length; i++) {
                        buffer.append("/").append(nodes[i].toString());
                    }
                    remotePath = buffer.toString();
                } else {
                    remotePath = "";
                }
            }
            // Lists the folder only when it differs from pathField, so selecting the folder
            // already shown sends no request.
            if (!remotePath.equals(pathField.getText())) {
                loadFileList(selectedFolder(), remotePath, folderNameField.getText(), false);
            }
        }
    }

    void expandSelectedFiles() {
        List files = new ArrayList();
        for (int i = 0; i < selectedFiles.size(); i++) {
            if (((File) selectedFiles.get(i)).isFile()) {
                files.add((File) selectedFiles.get(i));
            } else if (((File) selectedFiles.get(i)).isDirectory()) {
                Iterator iterator = MiscUtils.listFilesRecursive((File) selectedFiles.get(i), null).iterator();
                while (iterator.hasNext()) {
                    // MiscUtils.listFilesRecursive yields path strings. Only regular files are kept, so each
                    // folder is replaced by all the files below it.
                    File file = new File((String) iterator.next());
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
        }
        selectedFiles = files;
    }

    void openUploadDialog() {
        boolean partialFound = false;
        for (int i = 0; i < selectedFiles.size(); i++) {
            // partialFound becomes true as soon as the store reports any selected file for this
            // server in upload mode.
            if (TransferMetaStore.getInstance().isUpToDate(((File) selectedFiles.get(i)).getName(), connection.getBaseUrl(false), true)) {
                partialFound = true;
                break;
            }
        }
        Window owner = SwingUtilities.getWindowAncestor(this);
        Container container = parentContainer;
        if (connection != null) {
            connection.getBaseUrl(false);
        }
        // Replaces transferDialog with an upload-mode dialog. uploadFiles then polls progress
        // through it.
        transferDialog = new TransferDialog(owner, container, this, false);
        transferDialog.setPath(pathField.getText());
        transferDialog.show(selectedFiles.size(), partialFound);
    }

    void quickEdit() {
        String localFolder = selectedFolder();
        String remotePath = pathField.getText();
        String fileName = fileTable.getFileName(fileTable.getSelectedRow());
        FileMonitor.getInstance(this);
        File tempDir = FileMonitor.getTempDir();
        // The file is downloaded into FileMonitor's temp folder. isInside rejects names that would
        // leave that folder.
        File file = new File(tempDir, fileName);
        HttpClient client = new HttpClient(userName);
        String url = connection.buildWsdnUrl(localFolder, remotePath, fileName);
        try {
            if (!isInside(tempDir, file)) {
                LoggingFW.log(40000, this, "Unable to download " + fileName + " to " + file.getAbsolutePath());
                showMessage("Unable to download file from the server");
                return;
            }
            statusDialog.showMessage("Preparing. Please wait...");
            // Reset so that an earlier cancel does not stop this download.
            this.cancelled = false;
            if (!client.download(file, url, this, false)) {
                LoggingFW.log(40000, this, "Unable to download " + fileName + " to " + file.getAbsolutePath());
            }
            // Registers the file with FileMonitor along with its remote location.
            FileMonitor.getInstance(this).track(file, localFolder, remotePath, fileName);
            statusDialog.showMessage("");
        } catch (IOException e1) {
            LoggingFW.log(40000, this, e1.getMessage());
            showMessage("Unable to download file from the server");
        }
    }

    /*******************************************************************************************************************
    *
    *                        C A L L B A C K    H A N D L E R S
    *
    *******************************************************************************************************************/

	@Override
	public final void treeWillCollapse(TreeExpansionEvent event) {
	}

	@Override
	public final void treeWillExpand(TreeExpansionEvent event) {
		TreePath treePath = event.getPath();
		DefaultMutableTreeNode currentNode = nodeOf(treePath);
		if (currentNode == null) return;
		// Only nodes still holding the placeholder are loaded, so a folder is fetched from the
		// server once, when it is first expanded.
		if (isPlaceholder(currentNode)) {
			loadChildren(treePath);
		}
	}

	/**
	 * Uploads a file into a remote folder.
	 * @param file - the actual file to upload
	 * @param localFolder
	 * @param directory - the name of the remote directory in which the file shall be uploaded.
	 * @param remoteFileName - the name of the remote file.
	 */
    @Override
    public final boolean uploadFile (File file, String localFolder, String directory, String remoteFileName) {
    	LoggingFW.log(20000, this, "Uploading: " + localFolder + " - " + directory + " - " + remoteFileName);
		// Removes one leading slash. "/docs" with "notes.txt" gives the remote target
		// "docs/notes.txt".
		if (directory != null)
			if (directory.startsWith("/")) directory = directory.substring(1); // remove leading slashes
	    String ux = connection.buildWsUrl(localFolder);
	    String ut = ConnectionSettings2.toForwardSlashes(directory + "/" + remoteFileName);
		// The upload starts at position 0, and its error text goes into a buffer that is then
		// discarded.
		this.cancelled = false;
		return uploadOne(file, ux, ut, 0, new StringBuffer());
	}

	/**
	 * Call this method to upload a file to the server.
	 */
    private boolean uploadOne(File file, String u, String t, long fsPosition, StringBuffer errorFile) {
    	ChunkedUploader uploader;
	    uploader = new ChunkedUploader();
	    // A new uploader is created for each file. It receives this panel, so it reports bytes
	    // through onProgress and shouldContinue and stops when cancelled is set.
	    return uploader.upload(this, file, u, t, fsPosition, errorFile, userName);
    }

	@Override
	public final void valueChanged(TreeSelectionEvent event) {
		// The new lead path can be null when the selection is cleared. It is passed on to
		// ExpandPathTask unchanged.
		loadChildren(event.getNewLeadSelectionPath());
	}

}
