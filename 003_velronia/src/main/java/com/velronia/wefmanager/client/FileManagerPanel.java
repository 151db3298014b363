package com.velronia.wefmanager.client;

import com.velronia.http.HttpClient;
import com.velronia.common.http.TransferListener;
import com.velronia.common.progress.ProgressListener;
import com.velronia.common.tree.FileEventListener;
import com.velronia.common.tree.RemoteTree;
import com.velronia.util.TokenList;
import com.velronia.util.Utils;
import com.velronia.common.util.log.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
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

public final class FileManagerPanel extends JPanel implements ProgressListener, FileEventListener, TransferListener, FileOperations,
		UploadService, TreeSelectionListener, TreeWillExpandListener {

	// State variables

	private FlowLayout layout = new FlowLayout(); // Layout for the controls panel
	ServerSettings settings; // This object contains server connection parameters

	Vector folders = new Vector(); // Used to populate the folder combo box
	JComboBox folderCombo = new JComboBox(folders); // Folder combo box
	JTextField pathField = new JTextField(""); // Path of the folder currently selected by user
	JTextField folderField = new JTextField(""); // Search filter for the file list

	DefaultMutableTreeNode rootNode = null;
	DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
	RemoteTree tree = new RemoteTree(treeModel, this); // The tree

	FileTable table = new FileTable(this); // The file list
	WaitDialog waitDialog; // Shown during long background tasks
	CommentDialog commentDialog; // Shows and edits file notes

	Container container; // Parent container

	private boolean cancelled; // Used to cancel long tasks

	ProgressDialog progressDialog; // Shown during file transfer operations
	private TransferProgress progress = new TransferProgress(); // Tracks transfer progress

	// Popup menu for the File Manager Panel
	JPopupMenu popupMenu; // Pop-up menu
	private JMenuItem quickEditItem;
	private JMenuItem noteItem;
	private JMenu publicLinksMenu;

	// Internal
	String sessionToken;
	private File localRoot = null;
	List selectedFiles = new ArrayList();
	List pendingEntries = new ArrayList();
	boolean forceLogin = false;
	long requestSerial;

	public FileManagerPanel(Container container, boolean forceLogin) {
		this.container = container;
		this.forceLogin = forceLogin;
		this.waitDialog = new WaitDialog(SwingUtilities.getWindowAncestor(this));
	}

	@Override
	public final void cancel() {
		// Checked between files and between chunks. startDownload and startListing clear it again.
		cancelled = true;
	}

	/**
	 * Recursively collects the files of a remote folder into pendingEntries.
	 */
	private void collectFiles(String md5, String path, String folder) {
		// Runs on the calling thread and makes one blocking request per folder level. Files found
		// so far stay in pendingEntries. A failing folder, whether from a wrong code or an
		// IOException, only skips that branch.
		HttpClient c = new HttpClient(sessionToken);
		Map fields = buildRequest(4, false);

		if (path.length() > 0 && path.charAt(0) != '/') {
			path = "/" + path;
		}
		String folderPath = joinPath(path, folder);

		fields.put("mp", md5 + "$");
		fields.put("fp", (folderPath == null ? "" : folderPath));
		fields.put("fs", "");

		Logger.log(10000, this, "Path = [" + path + "], folderName = [" + folder + "]");

		try {
			String response = c.postForm(settings.getUrl(true), fields, "UTF-8");
			Logger.log(10000, this, response);
			ServerResponse r = new ServerResponse(response);
			if (r.getCode() != 4) {
				return;
			}

			List files = r.getFiles();
			for (int i = 0; i < files.size(); i++) {
				String pathName = joinPath(((RemoteFile) files.get(i)).getPath(), ((RemoteFile) files.get(i)).getName());
				if (((RemoteFile) files.get(i)).isFolder()) {
					Logger.log(10000, this, "Recursively call: " + pathName);
					// Subfolders recurse with an empty folder name, so joinPath turns "/a/b" into
					// "/a/b/" with a trailing slash in the "fp" field.
					collectFiles(md5, pathName, "");
				} else {
					Logger.log(10000, this, "Adding: " + pathName);
					pendingEntries.add(files.get(i));
				}
			}
		} catch(IOException e) {
			Logger.log(40000, this, "Unable fetch file list: " + e.getMessage());
			return;
		}
	}

	/**
	 * Lets the user edit the note of the selected file.
	 */
	protected final void loadComment() {
		String md5 = getSelectedFolder();
		if (md5 == null || md5.length() == 0) {
			return;
		}

		HttpClient c = new HttpClient(sessionToken);
		Map fields = buildRequest(17, false);
		String name = table.getFileName(table.getSelectedRow());
		String path = pathField.getText() + "/" + name;

		fields.put("mp", md5 + "$");
		fields.put("fp", (path == null ? "" : path));
		fields.put("formatted", "false");

		try {

			String response = c.postForm(settings.getUrl(true), fields, "UTF-8");
			String comment = "";
			ServerResponse r = new ServerResponse(response);
			if (r.getCode() == 17 && r.getStatus().equalsIgnoreCase("OK")) {
				comment = r.getField("comment");
			}

			commentDialog = new CommentDialog(SwingUtilities.getWindowAncestor(this), false);
			String newComment = commentDialog.edit(comment);
			if (newComment == null) {
				return;
			}

			// The search for <body> and </body> ignores case, but the substring is cut from the
			// original text, so its case is kept. 6 is the length of "<body>". Both indexes must
			// be greater than 0 for the cut to happen.
			String lc = newComment.toLowerCase();
			int start = lc.indexOf("<body>");
			int end = lc.indexOf("</body>");
			newComment = (start > 0 && end > 0 ? newComment.substring(start + 6, end) : newComment);
			fields.put("nt", newComment);
			// The same field map is reused, so mp, fp and formatted from the read request are sent
			// with the edit request. Only the command number changes.
			fields.put("s", "18"); // Edit comment

			c.postForm(settings.getUrl(true), fields, "UTF-8");

		} catch(IOException e) {
			showStatus("");
			showMessage("Unable to connect to the server. " + e.getMessage());
		}
	}

	/**
	 * A missing or bad icon is only logged, and the item is left without an icon. The cache is
	 * read with a leading slash added to the icon path.
	 */
	private void loadIcon(JMenuItem item, String icon) {
		try {
			String s = settings.getBaseUrl().toString() + icon;
			URL iconURL = new URL(s);
			IconCache.getInstance().loadIcon(iconURL);
			item.setIcon(IconCache.getInstance().getIcon("/" + icon));
		} catch(Exception e) {
			Logger.log(30000, this, "Error loading " + icon + " file");
			return;
		}
	}

	/**
	 * Starts downloading the selected files in the background.
	 * 
	 * @param df
	 *                destination directory (aka local path)
	 * @param resume
	 *                true to perform resume
	 */
	@Override
	public final void startDownload(String df, boolean resume) {
		// The cancel flag is cleared before the thread starts, so an earlier cancel cannot stop
		// this download.
		DownloadTask task = new DownloadTask(this, df, resume);
		cancelled = false;
		new Thread(task).start();
	}

	/**
	 * Runs a ListingTask in the background.
	 */
	@Override
	public final void startListing(boolean refresh) {
		ListingTask task = new ListingTask(this, refresh);
		Utils.setWaitCursor(container, true);
		cancelled = false;
		new Thread(task).start();
	}

	/**
	 * Lets user select files to upload.
	 */
	protected final void chooseUploadFiles() {

		// localRoot comes from the first chosen file's parent. uploadFiles makes all remote names
		// relative to it. A null result means the user cancelled, and nothing changes.
		File[] files = null;
		files = Utils.chooseFiles(container, null, null, 3);
		if (files == null) {
			return;
		}

		selectedFiles = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			if (i == 0) {
				localRoot = files[i].getParentFile();
			}
			selectedFiles.add(files[i]);
		}

		ChooseUploadTask task = new ChooseUploadTask(this);
		new Thread(task).start();
	}

	/**
	 * Tells whether a local file lies inside the given base folder.
	 */
	private static boolean isWithin(File base, File file) {
		// Canonical paths resolve ".." and links, so a name such as "../x" is judged by the place
		// it really points to. An IOException counts as outside.
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath)) {
				return true;
			}
			// The separator is appended so that a sibling with the same prefix is not accepted.
			// For example, "/data/foo" must not match "/data/foobar/x".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		} catch(IOException e) {
			return false;
		}
	}

	/**
	 * Joins with exactly one slash and always gives a leading slash. For example, ("a", "b") gives
	 * "/a/b", ("/a/", "/b") gives "/a/b", (null, "b") gives "/b", and ("x", "") gives "/x/".
	 */
	private static String joinPath(String path, String name) {

		if (path == null) {
			path = "";
		}

		if (name == null) {
			name = "";
		}

		if (path.length() > 0 && path.charAt(0) != '/') {
			path = "/" + path;
		}

		if (name.startsWith("/")) {
			name = name.substring(1);
		}

		if (path.endsWith("/") || name.startsWith("/")) {
			path = path + name;
		} else {
			path = path + "/" + name;
		}

		return path;

	}

	@Override
	public final boolean updateProgress(long newPosition) {
		progress.setTransferred(newPosition);
		return true;
	}

	/**
	 * Fetches data from the server in the background.
	 */
	public final void fetchData() {
		FetchDataTask task = new FetchDataTask(this);
		showStatus("Fetching data. Please wait...");
		new Thread(task).start();
	}

	/**
	 * Creates list of fields expected in the request. User name and password
	 * are only added when sendAuthInfo is true.
	 * 
	 * @param c
	 *                command number
	 * @param sendAuthInfo
	 * @return the request fields
	 */
	private Map buildRequest(int c, boolean sendAuthInfo) {
		// User name and password are added only when sendAuthInfo is true. The "s" field carries
		// the command number, and callers may overwrite it, as loadComment does.
		Map map = new HashMap();
		if (sendAuthInfo) {
			map.put("u", settings.getUser());
			map.put("p", settings.getPassword());
		}
		map.put("operation", "ws");
		map.put("s", String.valueOf(c));
		return map;
	}

	/**
	 * Displays a dialog box to user. Thread safe.
	 * 
	 * @param message
	 */
	private void showMessage(String message) {
		// Runs at once on the event thread. From any other thread it is queued, so the call
		// returns before the dialog appears.
		Runnable runner = new ShowMessageTask(this, message);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
		} else {
			SwingUtilities.invokeLater(runner);
		}
	}

	/**
	 * Downloads a single file. Errors, if any, are appended to errorSb. Caller
	 * should report errorSb.
	 * 
	 * @param fromPath
	 *                local folder
	 * @param i
	 * @param path
	 * @param name
	 * @param size
	 * @param errorSb
	 *                receives the error text in case an error occurred
	 * @param resume
	 *                true to perform resume
	 * @return true on success and false on failure
	 */
	private boolean downloadFile(String fromPath, int i, String path, String name, long size, StringBuffer errorSb, boolean resume) {

		File f = new File(fromPath, name);
		HttpClient client = new HttpClient(sessionToken);
		try {

			// The name is checked before progress.startFile, so a rejected name never opens a
			// progress entry. The "." child makes fromPath itself the base.
			if (!isWithin(new File(fromPath, "."), f)) {
				Logger.log(40000, this, "Unable to download " + name + " - file name points outside of " + fromPath);
				errorSb.append("Failed to download " + name + " - invalid file name\r\n");
				return false;
			}

			progress.startFile(i + 1, name, size);

			// *************************************************************
			// Build URL to download the file
			// *************************************************************
			boolean goodToResume = FileStateCache.getInstance().isDownloaded(f.getName(), settings.getUrl(false));
			boolean goodToSendSkip = false;

			String url = settings.getFileUrl(getSelectedFolder(), path, name);

			// Resume only when requested, the file is not marked as
			// downloaded and a local part exists
			if (resume && !goodToResume && f.exists()) {
				// A resumed download asks for data from the local length onward and counts the
				// local bytes as already transferred.
				url += "&sfPosition=" + f.length();
				progress.setTransferred(f.length());
				progress.skipBytes(f.length());
				goodToSendSkip = true;
			}

			// *************************************************************
			// Start the download
			// *************************************************************
			Logger.log(10000, this, "Downloading " + f.getAbsolutePath() + ", URL = " + url);
			if (client.downloadFile(f, url, this, goodToSendSkip)) {
				FileStateCache.getInstance().markDownloaded(f.getName());
				return true;
			} else {
				Logger.log(40000, this, "Unable to download " + name + " to " + f.getAbsolutePath());
				return false;
			}
		} catch(Exception e) {
			showStatus("");
			Logger.log(40000, this, "Unable to download " + fromPath + " - " + e.getMessage());
			errorSb.append("Failed to download " + f.getName() + " - " + e.getMessage() + "\r\n");
			return false;
		}
	}

	protected final void loadIcons() {
		try {
			IconCache.getInstance().loadIcon(new URL(settings.getBaseUrl().toString() + "images/linkUp.gif"));
			IconCache.getInstance().loadIcon(new URL(settings.getBaseUrl().toString() + "images/linkDown.gif"));
			IconCache.getInstance().loadIcon(new URL(settings.getBaseUrl().toString() + "images/stop.gif"));
			IconCache.getInstance().loadIcon(new URL(settings.getBaseUrl().toString() + "images/proceed.gif"));
		} catch(MalformedURLException e) {
			Logger.log(40000, this, "Unable to load icons. " + e.getMessage());
		}
	}

	final void analyzeFiles() {
		AnalyzeTask task = new AnalyzeTask(this);
		waitDialog.setMessage("Analyzing files. Please wait...");
		new Thread(task).start();
	}

	/**
	 * Records the transferred position and tells whether the transfer should
	 * go on.
	 * 
	 * @param proceed
	 * @return false once the transfer was cancelled
	 */
	@Override
	public final boolean shouldContinue(int proceed) {
		// Records the position on every callback so a resumed transfer shows the right progress.
		// Returns false once cancel() has run.
		progress.setTransferred((long) proceed); // Used in case of resume
		if (cancelled) {
			return false;
		}
		return true;

	}

	/**
	 * Extracts the selected ZIP file.
	 */
	protected final void extractZip() {
		// Extraction needs exactly one selected row.
		int i = table.getSelectedRowCount();
		if (i != 1) {
			showMessage("You must select only one file to extract.");
			return;
		}
		i = table.getSelectedRow();
		String name = table.getFileName(i);

		String md5 = getSelectedFolder();
		if (md5 == null || md5.length() == 0) {
			return;
		}

		Utils.setWaitCursor(container, true);
		HttpClient c = new HttpClient(sessionToken);
		Map fields = buildRequest(6, false);
		fields.put("mp", md5 + "$");
		fields.put("fp", pathField.getText());
		fields.put("zfn", name);
		try {
			String response = c.postForm(settings.getUrl(true), fields, "UTF-8");
			Logger.log(10000, this, response);
			ServerResponse r = new ServerResponse(response);
			if (r.getCode() == 6) {
				// File has been extracted
				refreshListing();
			} else {
				showStatus("");
				showMessage("Server did not respond expectedly");
			}
		} catch(IOException e) {
			showStatus("");
			showMessage("Unable to connect to the server. " + e.getMessage());
		}
	}

	/**
	 * Called once per file to be uploaded. The upload starts once the last
	 * file has been queued.
	 * 
	 * @param file
	 * @param total
	 * @param index
	 */
	@Override
	public final void queueUpload(File file, int total, int index) {
		// When index is 1, the list is reset and localRoot is taken from this file. The batch task
		// starts only after the call where index equals total.
		if (index == 1) {
			// Starting a new upload cycle..
			selectedFiles = new ArrayList();
			localRoot = file.getParentFile();
			Utils.setWaitCursor(container, true);
		}

		selectedFiles.add(file);

		if (index == total) {
			UploadBatchTask task = new UploadBatchTask(this);
			new Thread(task).start();
		}

	}

	/**
	 * Will show contents of a folder on the specified path.
	 * 
	 * @param md5
	 * @param path
	 * @param search
	 */
	final void listRemoteFolder(String md5, String path, String search) {

		Utils.setWaitCursor(container, true);
		if (md5 == null || md5.length() == 0) {
			return;
		}

		HttpClient c = new HttpClient(sessionToken);
		Map fields = buildRequest(4, false);
		fields.put("mp", md5 + "$");
		fields.put("fp", (path == null ? "" : path));
		fields.put("fs", (search == null ? "" : search));

		try {
			String response = c.postForm(settings.getUrl(true), fields, "UTF-8");
			Logger.log(10000, this, response);
			ServerResponse r = new ServerResponse(response);
			if (r.getCode() == 4) {
				List files = r.getFiles();
				Runnable runner = new FolderListTask(this, files, path, md5);
				if (SwingUtilities.isEventDispatchThread()) {
					runner.run();
				} else {
					SwingUtilities.invokeLater(runner);
				}
			} else {
				showStatus("");
				showMessage("Server did not respond expectedly");
			}
		} catch(IOException e) {
			showStatus("");
			showMessage("Unable to connect to the server. " + e.getMessage());
		}

	}

	/**
	 * Every folder node gets a placeholder child so the tree shows an expand handle. The real
	 * children are loaded when the node is expanded.
	 */
	private static void addFolderNodes(DefaultMutableTreeNode topNode, List list) {

		for (int j = 0; j < list.size(); j++) {
			if (((RemoteFile) list.get(j)).isFolder()) {
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(((RemoteFile) list.get(j)).getName());
				child.add(new DefaultMutableTreeNode("Loading, please wait..."));
				topNode.add(child);
			}
		}
	}

	/**
	 * Returns 0 for any failure, for a code other than 15, for an empty list or for a non-positive
	 * size. Callers treat 0 as "upload from the start".
	 */
	private long fetchRemoteSize(String md5, String path, String fileName) {
		HttpClient c = new HttpClient(sessionToken);
		Map fields = buildRequest(15, false);
		path = joinPath(path, "");
		String fullName = path + fileName;
		fields.put("mp", md5 + "$");
		fields.put("fp", (fullName == null ? "" : fullName));

		try {
			String response = c.postForm(settings.getUrl(true), fields, "UTF-8");
			Logger.log(10000, this, response);
			ServerResponse r = new ServerResponse(response);
			if (r.getCode() == 15) {
				List list = r.getFiles();
				if (list.size() > 0) {
					long size = ((RemoteFile) list.get(0)).getSize();
					if (size > 0) {
						return size;
					}
				}
			}

			return 0;

		} catch(IOException e) {
			return 0;
		}
	}

	/**
	 * @return A String for the selected entry in the folder combo box.
	 */
	final String getSelectedFolder() {

		// Returns an empty string when nothing is selected, and callers treat an empty result as
		// "no folder".
		int i = folderCombo.getSelectedIndex();
		if (i < 0) {
			Logger.log(40000, this, "Selected index for Available folder is < 0");
			return "";
		}

		if (folderCombo.getItemAt(i) instanceof FolderEntry) {
			return ((FolderEntry) folderCombo.getItemAt(i)).getMd5();
		} else {
			return ((FolderEntry) folderCombo.getItemAt(i)).toString();
		}

	}

	/**
	 * Finds a tree node by the path. For example, the requested path might be
	 * /folder1/folder2
	 */
	private DefaultMutableTreeNode findNode(String path) {

		// When no child matches a name at some level, the walk stays at the current node and goes
		// on with the next name. Returns rootNode for an empty path or when nothing matches.
		if (path == null || path.length() == 0) {
			return rootNode;
		}

		TokenList tk = new TokenList(path, "/");
		DefaultMutableTreeNode currentNode = rootNode;

		// Walk through each folder and go to the next level
		for (int i = 0; i < tk.size(); i++) {
			String name = tk.getItem(i);

			if (name.length() == 0) {
				continue;
			}

			// Walk through the children
			final Enumeration children = currentNode.children();
			while (children.hasMoreElements()) {
				final DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
				final String childName = child.toString();
				if (childName.equals(name)) {
					currentNode = child;
					break;
				}
			}

		}

		// Nothing below the root matched the path
		if (currentNode == rootNode) {
			Logger.log(40000, this, "Unable to find tree node with path: " + path);
		}

		return currentNode;
	}

	@Override
	public final void showQuickEditError(File file, int errorCode, String errorText) {
		if (errorCode == 3) {
			showMessage("Unable to open " + file.getName() + " for quick edit. Either no application on your machine is associated with such file type or the application failed to launch.");
		} else {
			showMessage("Unable to open " + file.getName() + " for quick edit. " + errorText);
		}
	}

	private void loadChildren(TreePath treePath) {
		LoadChildrenTask task = new LoadChildrenTask(this, treePath);
		new Thread(task).start();

	}

	public final void updateTreeView() {
		Runnable runner = new UpdateTreeTask(this);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
		} else {
			SwingUtilities.invokeLater(runner);
		}
	}

	/**
	 * Performs actual initialization of the panel.
	 */
	public final void init(ServerSettings settings) {

		this.settings = settings;
		setLayout(new BorderLayout());

		// Initialize the top panel that contains folder combo,
		// path field and search field

		layout.setAlignment(FlowLayout.LEFT);

		folderCombo.addActionListener(new FolderComboListener(this));
		pathField.addKeyListener(new PathKeyListener(this));
		folderField.addKeyListener(new FolderKeyListener(this));

		JPanel topPanel = new JPanel();
		topPanel.add(new JLabel("Available Folders"));
		topPanel.add(folderCombo);
		topPanel.add(pathField);
		topPanel.add(folderField);
		topPanel.setBorder(new EtchedBorder());
		topPanel.setLayout(layout);

		JPanel mainArea = new JPanel();
		mainArea.setBorder(new EtchedBorder());

		JScrollPane sp1 = new JScrollPane(tree);
		JScrollPane sp2 = new JScrollPane(table);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sp1, sp2);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(150);

		mainArea.setLayout(new BorderLayout());
		mainArea.add(splitPane, BorderLayout.CENTER);

		// The table's parent is the scroll pane's viewport only after sp2 is created, so this has
		// to come after that line.
		table.getParent().setBackground(Color.WHITE);
		table.addMouseListener(new TableMouseListener(this));
		sp2.addMouseListener(new ScrollMouseListener(this));

		// Add the two major panels

		folderCombo.setPreferredSize(new Dimension(150, 22));
		pathField.setPreferredSize(new Dimension(200, 22));
		folderField.setPreferredSize(new Dimension(50, 22));

		add(topPanel, BorderLayout.NORTH);
		add(mainArea, BorderLayout.CENTER);

		// Add items to the popup menu

		popupMenu = new JPopupMenu();

		JMenuItem upItem = null;
		JMenuItem downItem = null;
		JMenuItem zipItem = null;
		JMenuItem unzipItem = null;

		JMenuItem pubDownItem = null;
		JMenuItem pubUpItem = null;

		JMenuItem copyItem = null;
		JMenuItem cutItem = null;
		JMenuItem pasteItem = null;
		JMenuItem mkdirItem = null;
		JMenuItem renameItem = null;
		JMenuItem deleteItem = null;
		JMenuItem refreshItem = null;

		noteItem = new JMenuItem("Add/Modify Note...");
		loadIcon(noteItem, "images/menuAddNote.gif");
		noteItem.addActionListener(new NoteAction(this));

		upItem = new JMenuItem("Download...");
		loadIcon(upItem, "images/menuDownload.gif");
		upItem.addActionListener(new DownloadAction(this));

		downItem = new JMenuItem("Upload...");
		loadIcon(downItem, "images/menuUpload.gif");
		downItem.addActionListener(new UploadAction(this));

		// Quick Edit
		quickEditItem = new JMenuItem("Quick edit...");
		loadIcon(quickEditItem, "images/menuModify.gif");
		quickEditItem.addActionListener(new QuickEditAction(this));

		zipItem = new JMenuItem("Create Zip File...");
		loadIcon(zipItem, "images/menuZip.gif");
		zipItem.addActionListener(new ZipAction(this));

		unzipItem = new JMenuItem("Extract Zip File...");
		loadIcon(unzipItem, "images/menuUnzip.gif");
		unzipItem.addActionListener(new ExtractAction(this));

		pubDownItem = new JMenuItem("Download...");
		pubUpItem = new JMenuItem("Upload...");

		publicLinksMenu = new JMenu("Public links");
		publicLinksMenu.add(pubDownItem);
		publicLinksMenu.add(pubUpItem);
		pubDownItem.addActionListener(new PublicDownloadAction(this));
		pubUpItem.addActionListener(new PublicUploadAction(this));

		copyItem = new JMenuItem("Remote Copy");
		loadIcon(copyItem, "images/menuCopy.gif");
		copyItem.addActionListener(new CopyAction(this));

		cutItem = new JMenuItem("Remote Cut");
		loadIcon(cutItem, "images/menuCut.gif");
		cutItem.addActionListener(new CutAction(this));

		pasteItem = new JMenuItem("Remote Paste");
		loadIcon(pasteItem, "images/menuPaste.gif");
		pasteItem.addActionListener(new PasteAction(this));

		mkdirItem = new JMenuItem("New Folder");
		loadIcon(mkdirItem, "images/menuNewFolder.gif");
		mkdirItem.addActionListener(new NewFolderAction(this));

		renameItem = new JMenuItem("Rename");
		loadIcon(renameItem, "images/menuRename.gif");
		renameItem.addActionListener(new RenameAction(this));

		deleteItem = new JMenuItem("Delete");
		loadIcon(deleteItem, "images/menuDelete.gif");
		deleteItem.addActionListener(new DeleteAction(this));

		refreshItem = new JMenuItem("Refresh");
		loadIcon(refreshItem, "images/menuRefresh.gif");
		refreshItem.addActionListener(new RefreshAction(this));

		popupMenu.add(noteItem);
		popupMenu.add(downItem);
		popupMenu.add(upItem);
		popupMenu.add(quickEditItem);
		popupMenu.addSeparator();
		popupMenu.add(zipItem);
		popupMenu.add(unzipItem);
		popupMenu.addSeparator();
		popupMenu.add(publicLinksMenu);
		// The popup is attached here, but items added afterwards still appear because the same
		// menu object is used.
		table.setComponentPopupMenu(popupMenu);

		popupMenu.addSeparator();
		popupMenu.add(copyItem);
		popupMenu.add(cutItem);
		popupMenu.add(pasteItem);
		popupMenu.addSeparator();
		popupMenu.add(mkdirItem);
		popupMenu.add(renameItem);
		popupMenu.add(deleteItem);
		popupMenu.addSeparator();
		popupMenu.add(refreshItem);

		popupMenu.addPopupMenuListener(new PopupStateListener(this));

		// Run the startup task in the background
		StartupTask task = new StartupTask(this, this);
		new Thread(task).start();

		// Set table attributes
		table.setShowVerticalLines(true);
		table.setShowHorizontalLines(false);
		table.setGridColor(new Color(240, 240, 240));
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setShowsRootHandles(true);
		tree.addTreeWillExpandListener(this);
		tree.addTreeSelectionListener(this);
	}

	/**
	 * Returns true if folder node has only one child and that child equals the
	 * string "Loading, please wait...".
	 * 
	 * @param parent
	 * @return
	 */
	private static boolean isPlaceholder(MutableTreeNode parent) {
		// The text compared here must stay identical to the placeholder added in addFolderNodes.
		if (parent.getChildCount() == 1 && parent.getChildAt(0).toString().equals("Loading, please wait...")) {
			return true;
		} else {
			return false;
		}
	}

	protected final void reloadFolders() {
		ReloadFoldersTask task = new ReloadFoldersTask(this);
		new Thread(task).start();
	}

	/**
	 * This is used for creating zip files, deleting files, etc. Anything where
	 * we need to send files separated by a delimiter.
	 * 
	 * @param command
	 * @param target
	 *                extra request fields, may be null
	 * @param refresh
	 *                true to reload the listing on success
	 * @return the server response, or null on failure
	 */
	private ServerResponse sendRequest(int command, Map target, boolean refresh) {

		// File names are joined with '|', for example "a.txt|b.txt". Returns null when no row is
		// selected (except for command 10, a public link, which may carry no files), no folder is
		// chosen or the connection fails. Otherwise the response is
		// returned even when its code does not match, so callers check it.
		int i = table.getSelectedRowCount();
		if (i == 0 && command != 10) {
			showMessage("No files are selected");
			return null;
		}

		// Append all file names in a string. This is used here and
		// in the file list URL param
		int f[] = table.getSelectedRows();
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < f.length; j++) {
			if (j > 0) {
				sb.append('|');
			}
			sb.append(table.getFileName(f[j]));
		}

		String md5 = getSelectedFolder();
		if (md5 == null || md5.length() == 0) {
			return null;
		}

		Utils.setWaitCursor(container, true);
		HttpClient c = new HttpClient(sessionToken);
		Map fields = buildRequest(command, false);
		fields.put("mp", md5 + "$");
		fields.put("fp", pathField.getText());
		fields.put("flist", sb.toString()); // pipe separated file list

		// Entries in target are added last and replace base fields with the same key.
		if (target != null) {
			fields.putAll(target); // For commands like paste, rename
		}

		try {
			String response = c.postForm(settings.getUrl(true), fields, "UTF-8");
			Logger.log(10000, this, response);
			ServerResponse r = new ServerResponse(response);
			if (r.getCode() == command) {
				// With refresh on, the cursor is left to the listing that follows. In every other
				// path the wait cursor is cleared here.
				if (refresh) {
					refreshListing();
				} else {
					Utils.setWaitCursor(container, false);
				}
			} else {
				showStatus("");
				showMessage("Server did not respond expectedly");
				Utils.setWaitCursor(container, false);
			}
			return r;
		} catch(IOException e) {
			showStatus("");
			showMessage("Unable to connect to the server. " + e.getMessage());
			Utils.setWaitCursor(container, false);
			return null;
		}

	}

	/**
	 * Enables/Disables menu items. Quick edit is only enabled when exactly one
	 * file that is not a folder is selected in the file table.
	 */
	protected final void updateMenuState() {
		// With anything but exactly one selected row, quick edit is disabled and the early return
		// leaves the note item unchanged.
		quickEditItem.setEnabled(true);
		publicLinksMenu.setEnabled(settings.getLinkSettings().isPublicLinksEnabled());
		if (table.getSelectedRowCount() != 1) {
			quickEditItem.setEnabled(false);
			return;
		}
		int row = table.getSelectedRow();
		quickEditItem.setEnabled(!table.isFolder(row));

		noteItem.setEnabled(settings.getLinkSettings().isNotesEnabled());

		// Invalidate any pending note request
		this.requestSerial = 0;

	}

	/**
	 * Asks the file table to reload contents of the selected remote folder.
	 */
	final void refreshListing() {
		String path = pathField.getText();
		String md5 = getSelectedFolder();
		listRemoteFolder(md5, path, folderField.getText());
	}

	final void showStatus(final String message) {
		Runnable runner = new ShowStatusTask(this, message);
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
		} else {
			SwingUtilities.invokeLater(runner);
		}
	}

	/**
	 * Downloads the files selected in the FileTable, then the files collected
	 * in the pendingEntries list.
	 */
	protected final void downloadSelected(String df, boolean resume) {

		int f[] = table.getSelectedRows();
		long size = 0l;

		// First estimate amount of data to be transferred
		int rows[] = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			size += table.getFileSize(rows[i]);
		}

		for (int i = 0; i < pendingEntries.size(); i++) {
			size += ((RemoteFile) pendingEntries.get(i)).getSize();
		}

		// A fresh progress object is made for each download. The total includes the sizes of the
		// selected rows and of every pending entry.
		progress = new TransferProgress();
		progress.setTotal(size);
		progress.setFileCount(f.length + pendingEntries.size());
		progressDialog.setProgress(progress);
		boolean hadErrors = false;
		StringBuffer errorSb = new StringBuffer();
		String path = pathField.getText();

		// Let's first download all selected files
		for (int i = 0; i < f.length && (!cancelled); i++) {
			// Folder rows are skipped here. Their contents were already put into pendingEntries by
			// prepareDownload.
			if (table.isFolder(f[i])) {
				continue;
			}

			String name = table.getFileName(f[i]);
			if (!downloadFile(df, i, path, name, table.getFileSize(f[i]), errorSb, resume)) {
				hadErrors = true;
			}
		}

		// Now download pending entries
		for (int i = 0; i < pendingEntries.size() && (!cancelled); i++) {
			// Each pending entry keeps its remote folder layout under df. The folder is created on
			// demand, and a path resolving outside df is reported and skipped.
			File local = new File(df, ((RemoteFile) pendingEntries.get(i)).getPath());
			if (!isWithin(new File(df, "."), local)) {
				Logger.log(40000, this, "Unable to download " + ((RemoteFile) pendingEntries.get(i)).getName() + " - path points outside of " + df);
				errorSb.append("Failed to download " + ((RemoteFile) pendingEntries.get(i)).getName() + " - invalid path\r\n");
				hadErrors = true;
				continue;
			}
			if (!local.exists()) {
				local.mkdirs();
			}
			if (!downloadFile(local.getAbsolutePath(), i, ((RemoteFile) pendingEntries.get(i)).getPath(), ((RemoteFile) pendingEntries.get(i)).getName(), ((RemoteFile) pendingEntries.get(i)).getSize(), errorSb, resume)) {
				hadErrors = true;
			}
		}

		progressDialog.finish();
		if (hadErrors) {
			showMessage(errorSb.toString());
		}

	}

	/**
	 * Uploads the files in selectedFiles into the current remote folder.
	 */
	protected final void uploadFiles(boolean resume) {
		Utils.setWaitCursor(container, true);
		long size = 0;

		// Make a list of files and update progress
		// dialog with it
		for (int i = 0; i < selectedFiles.size(); i++) {
			size += ((File) selectedFiles.get(i)).length();
		}

		// Total bytes are the local lengths of every file in selectedFiles, measured before any of
		// them is sent.
		progress = new TransferProgress();
		progress.setTotal(size);
		progress.setFileCount(selectedFiles.size());

		String path = pathField.getText();
		if (path != null && path.startsWith("/")) {
			path = path.substring(1);
		}

		progressDialog.setProgress(progress);

		StringBuffer errorSb = new StringBuffer();
		// Upload each selected file
		for (int i = 0; i < selectedFiles.size() && (!cancelled); i++) {

			try {
				File f = (File) selectedFiles.get(i);
				int fileCount = i + 1;

				String md5 = getSelectedFolder();
				// The +1 skips the separator after localRoot. With localRoot "C:\temp" and file
				// "C:\temp\dir1\file1.txt", the remote name is "dir1\file1.txt". Every file in
				// selectedFiles has to lie under localRoot.
				int localRootLength = localRoot.getAbsolutePath().length();

				// If I am uploading /temp/dir1/file1.txt, localRoot = c:/temp
				// We must upload file with name is /dir1/file1.txt

				String fileName = f.getAbsolutePath().substring(localRootLength + 1);

				progress.startFile(fileCount, f.getName(), f.length());

				/*
				 * When resuming a file that is not marked as uploaded, ask the
				 * server how much of it it already has.
				 */
				boolean checkRemote = !FileStateCache.getInstance().isUploaded(f.getName(), settings.getUrl(false)) && resume;

				// skipBytes stays 0 unless a resume check runs and the server reports a positive
				// size. In that case the file restarts from byte 0.
				long skipBytes = 0;
				String rp = path;
				if (checkRemote) {
					skipBytes = fetchRemoteSize(md5, rp, fileName);
				}

				if (rp != null && rp.startsWith("/")) {
					rp = rp.substring(1);
				}

				String baseUrl = settings.getFolderUrl(md5);
				String fullName = ServerSettings.encodePath(rp + "/" + fileName);
				// The progress counters are moved forward by the bytes the server already holds,
				// so the bar counts them as done.
				if (skipBytes > 0) {
					baseUrl += "&fsPosition=" + skipBytes;
					progress.setTransferred(skipBytes);
					progress.skipBytes(skipBytes);
				}

				if (uploadChunks(f, baseUrl, fullName, skipBytes, errorSb)) {
					FileStateCache.getInstance().markUploaded(f.getName());
				}

			} catch(Exception e) {
				showStatus("");
				showMessage("Unable to connect to the server. " + e.getMessage());
			}
		}

		progressDialog.finish();
		refreshListing();
		Utils.setWaitCursor(container, false);

		if (errorSb.length() > 0) {
			showMessage("Unable to upload one or more files. \r\n" + errorSb.toString());
		}
	}

	@Override
	public final void treeWillCollapse(TreeExpansionEvent event) {
	}

	@Override
	public final void treeWillExpand(TreeExpansionEvent event) {

		TreePath tp = event.getPath();
		Object o = tp.getLastPathComponent();
		DefaultMutableTreeNode parent = (o instanceof DefaultMutableTreeNode ? (DefaultMutableTreeNode) o : null);
		// Only folders still holding the placeholder are loaded. Folders that were already
		// expanded are not fetched again.
		if (parent != null && isPlaceholder(parent)) {
			loadChildren(tp);
		}

	}

	/**
	 * Uploads one file. This method is blocking.
	 * 
	 * @param f
	 * @param localRoot
	 *                key of the remote folder
	 * @param remoteFolder
	 * @param relativePath
	 */
	@Override
	public final boolean uploadFile(File f, String localRoot, String remoteFolder, String relativePath) {

		// Always uploads from offset 0, and any errors collected in the buffer are dropped. The
		// localRoot argument is used as the remote folder key.
		Logger.log(20000, this, "Uploading: " + localRoot + " - " + remoteFolder + " - " + relativePath);
		if (remoteFolder != null && remoteFolder.startsWith("/")) {
			remoteFolder = remoteFolder.substring(1);
		}

		String baseUrl = settings.getFolderUrl(localRoot);
		String fullName = ServerSettings.encodePath(remoteFolder + "/" + relativePath);
		return uploadChunks(f, baseUrl, fullName, 0, new StringBuffer());

	}

	/**
	 * Uploads a file in chunks of one megabyte.
	 * 
	 * @param f
	 * @param baseUrl
	 * @param path
	 * @param start
	 * @param errorSb
	 * @return true on success or false on failure
	 */
	private boolean uploadChunks(File f, String baseUrl, String path, long start, StringBuffer errorSb) {
		// Now determine how many chunks are needed
		// 1048576 is 1 Mega Byte
		long size = f.length();
		// When resuming, only the bytes after start are split into chunks. A 2,621,440 byte file
		// resumed at 1,048,576 leaves 1,572,864 bytes, which is 2 chunks.
		long localSize = f.length();
		if (start > 0) {
			localSize -= start;
		}

		// Chunk count rounds up: 2,621,440 bytes from offset 0 gives 2 full megabytes plus a
		// 524,288 byte remainder, so 3 chunks. An empty file gives 0 chunks, sends nothing and
		// returns true.
		long length = localSize / 1048576; // Number of chunks
		if (localSize % 1048576 > 0) {
			length++;
		}
		int iterations = 0;

		if (length > Integer.MAX_VALUE) {
			Logger.log(30000, this, "File is too big to handle.");
			iterations = -1; // Prevents loop execution
		} else {
			iterations = (int) length;
		}

		if (start > 0) {
			size -= start;
		}

		if (iterations < 0) {
			Logger.log(40000, this, "Number of chunks is less then 0");
			return false;
		}

		// Now break down the file into chunks and upload them
		for (int j = 0; j < iterations && (!cancelled); j++) {

			// A new connection is opened for every chunk. The cancel flag is only checked between
			// chunks, so a chunk that has started is always sent in full.
			HttpClient c = new HttpClient(sessionToken);
			try {

				int chunkSize = 1048576; // One Mega Byte
				if (j == (iterations - 1)) {
					// Only the last chunk can be shorter. In the 2,621,440 byte example, chunk
					// index 2 carries 2,621,440 - 2 * 1,048,576 = 524,288 bytes. The value never
					// exceeds one megabyte, so the int cast cannot overflow.
					chunkSize = (int) (size - (j * 1048576L));
				}

				HttpURLConnection conn = c.openConnection2(baseUrl, 1);
				OutputStream out = conn.getOutputStream();

				// Write Multipart-chunk required data
				HttpClient.writeInt(out, 1);
				// The header is written as fixed 32-bit fields in this order, before the name and
				// data: the value 1, the 1-based chunk number, the total chunk count, the byte
				// count of this chunk, then the name length and the UTF-8 name bytes.
				HttpClient.writeInt(out, j + 1); // Current chunk number
				HttpClient.writeInt(out, iterations); // Total number of chunks
				HttpClient.writeInt(out, chunkSize); // Size in this chunk

				byte[] fileName = path.getBytes("UTF-8");

				HttpClient.writeInt(out, fileName.length); // Length of file name
				out.write(fileName); // The file name

				// Now copy the file contents into the output stream
				long startPosition = (j * 1048576L) + start;
				// The read offset adds start, so chunk 0 of a resumed upload reads from the first
				// byte the server does not have yet. Example: start 1,048,576 and j = 1 reads from
				// 2,097,152.
				long l = Utils.copyRange(f, out, startPosition, startPosition + chunkSize, this);

				Logger.log(10000, this, "Sent " + l + " bytes");

				// Read Server's Response
				InputStream is = conn.getInputStream();
				// The response is read once per chunk, after all of that chunk's bytes are
				// written. Any code other than -4 moves on to the next chunk.
				String response = Utils.readAll(is);

				ServerResponse r = new ServerResponse(response);

				if (r.getCode() != -4) {
					continue;
				}

				String s = r.getStatus();
				Logger.log(40000, this, "Unable to upload " + f.getAbsolutePath() + ", " + s);
				// On a -4 code, a status starting with "300-" is logged and the text after the
				// 4-character prefix is added to errorSb, but the file still counts as uploaded.
				// Any other status counts as a failure.
				if (!s.startsWith("300-")) {
					return false;
				}
				errorSb.append(f.getAbsolutePath()).append(". ").append(s.substring(4)).append("\r\n");
				return true;

			} catch(IOException e) {
				Logger.log(40000, this, e.getMessage());
				errorSb.append(f.getAbsolutePath()).append(". ").append(e.getMessage()).append("\r\n");
				return false;
			}
		}

		return true;
	}

	@Override
	public final void valueChanged(TreeSelectionEvent e) {
		loadChildren(e.getNewLeadSelectionPath());
	}

	static void installTreeRenderer(FileManagerPanel panel) {
		// settings must already be set by init, because the icon URL is built from its base URL.
		panel.tree.setCellRenderer(new FolderCellRenderer(panel.settings.getBaseUrl().toString() + "images/folder.gif"));
	}

	/**
	 * Fetches the available folders into the folder combo box.
	 */
	static void loadFolders(FileManagerPanel panel) {
		// folders is the combo box's backing vector, so clearing and refilling it changes the
		// combo's items. Code 3 is success and code 2 is an authentication failure.
		panel.folders.clear();
		HttpClient c = new HttpClient(panel.sessionToken);
		Map fields = panel.buildRequest(3, panel.forceLogin);
		try {
			String response = c.postForm(panel.settings.getUrl(true), fields, "UTF-8");
			// When a login is forced, the credentials go out with this request and the session
			// token is taken from the client afterwards.
			if (panel.forceLogin) {
				panel.sessionToken = c.getSessionToken();
			}
			Logger.log(10000, panel, response);
			ServerResponse r = new ServerResponse(response);
			if (r.getCode() == 3) {
				panel.folders.addAll(r.getFolders());
				return;
			}
			if (r.getCode() == 2) {
				panel.showMessage("Authentication failed");
				panel.showStatus("");
				return;
			}
			panel.showMessage("Server did not respond expectedly");
			panel.showStatus("");
		} catch(IOException e) {
			panel.showStatus("");
			panel.showMessage("Unable to connect to the server. " + e.getMessage());
		}
	}

	/**
	 * Fetches public link and note settings from the server.
	 */
	static void loadLinkSettings(FileManagerPanel panel) {
		HttpClient c = new HttpClient(panel.sessionToken);
		Map fields = panel.buildRequest(16, false);
		try {
			String response = c.postForm(panel.settings.getUrl(true), fields, "UTF-8");
			Logger.log(10000, panel, response);
			ServerResponse r = new ServerResponse(response);
			// Any code other than 16 keeps the earlier link settings. The flags are on only for
			// the exact text "true".
			if (r.getCode() != 16) {
				return;
			}
			panel.settings.getLinkSettings().setDownloadSubject(r.getField("pbDownloadSubject"));
			panel.settings.getLinkSettings().setPublicLinkSubject(r.getField("publicLinkDownloadSubject"));
			panel.settings.getLinkSettings().setPublicLinksEnabled(r.getField("pblEnabled").equals("true"));
			panel.settings.getLinkSettings().setNotesEnabled(r.getField("enableNotes").equals("true"));
		} catch(IOException e) {
			return;
		}
	}

	/**
	 * Selects the tree node of a folder row, otherwise analyzes the selected
	 * files.
	 */
	static void openSelectedRow(FileManagerPanel panel, int row, int column) {
		// Only a single selected folder row moves the tree selection. Any other selection is
		// analyzed instead.
		if (panel.table.isFolder(row) && panel.table.getSelectedRowCount() == 1) {
			String name = panel.table.getFileName(row);
			DefaultMutableTreeNode node = panel.findNode(panel.pathField.getText() + "/" + name);
			if (node != null) {
				panel.tree.setSelectionPath(new TreePath(node.getPath()));
			}
		} else {
			panel.analyzeFiles();
		}
	}

	static void fetchNoteForRow(FileManagerPanel panel, int row, int column) {
		if (panel.table.getSelectedRowCount() == 1) {
			String name = panel.table.getFileName(row);
			String path = panel.pathField.getText() + "/" + name;
			if (panel.settings.getLinkSettings().isNotesEnabled()) {
				// The current requestSerial is captured here and compared again in fetchNote
				// before the note is shown.
				long serial = panel.requestSerial;
				FetchNoteTask task = new FetchNoteTask(panel, path, true, serial);
				new Thread(task).start();
			}
		}
	}

	static void createZip(FileManagerPanel panel) {
		String name = panel.table.getFileName(panel.table.getSelectedRow());
		String zipName = Utils.promptInput(panel.container, "Zipped file name", name + ".zip");
		if (zipName != null) {
			HashMap map = new HashMap();
			map.put("zfn", zipName);
			panel.sendRequest(5, map, true);
		}
	}

	/**
	 * Asks for the public link details and creates the link on the server.
	 */
	static void createPublicLink(FileManagerPanel panel, boolean upload) {
		if (panel.table.getSelectedRowCount() == 0 && !upload) {
			panel.showMessage("You must select at least one file to download.");
			return;
		}

		PublicLinkDialog dialog = new PublicLinkDialog(SwingUtilities.getWindowAncestor(panel), panel.container, upload);
		if (upload) {
			dialog.setSubject(panel.settings.getLinkSettings().getPublicLinkSubject());
		} else {
			dialog.setSubject(panel.settings.getLinkSettings().getDownloadSubject());
		}

		PublicLinkRequest request = dialog.showDialog();
		if (request == null) {
			return;
		}

		String md5 = panel.getSelectedFolder();
		if (md5 == null || md5.length() == 0) {
			return;
		}

		Utils.setWaitCursor(panel.container, true);
		Map fields = panel.buildRequest(10, false);
		fields.put("mp", md5 + "$");
		fields.put("fp", panel.pathField.getText());
		fields.put("ccEmail", request.getCcEmail());
		fields.put("comments", request.getComments());
		fields.put("endUserEmail", request.getEndUserEmail());
		fields.put("endUserName", request.getEndUserName());
		fields.put("subject", request.getSubject());
		fields.put("expiration", "" + request.getExpiration());
		fields.put("isinternet", String.valueOf(request.isInternet()));
		fields.put("isupload", String.valueOf(upload));
		fields.put("notify", "" + request.getNotify());

		// The fields built above are passed as the target map, so they are added to sendRequest's
		// own mp, fp and flist fields.
		ServerResponse r = panel.sendRequest(10, fields, false);
		if (r == null) {
			return;
		}
		if (r.getCode() == 10) {
			String status = r.getStatus();
			// Takes the first http or https URL in the status, up to a double quote, as the link
			// to copy.
			String link = HttpClient.findMatch(status, "http(s)?://[^\\\"]*");
			if (link != null && link.length() > 0) {
				Logger.log(20000, panel, link);
				String[] options = {"Copy", "Close"};
				if (Utils.showOptions(panel, "Success", "<html>" + status + "</html>", options)) {
					Utils.copyToClipboard(link);
				}
			} else {
				String message = "<html>" + status + "</html>";
				Runnable runner = new ShowLinkTask(panel, message);
				if (SwingUtilities.isEventDispatchThread()) {
					runner.run();
				} else {
					SwingUtilities.invokeLater(runner);
				}
			}
		} else {
			panel.showStatus("");
			panel.showMessage("Server did not respond expectedly");
		}
	}

	static void remoteCopy(FileManagerPanel panel) {
		ServerResponse r = panel.sendRequest(7, null, false);
		if (r == null) {
			return;
		}
		if (r.getStatus().equalsIgnoreCase("ok")) {
			panel.showMessage("File(s) copied to remote clipboard");
			return;
		}
		if (r.getStatus().equalsIgnoreCase("error")) {
			panel.showMessage(r.getMessage());
		}
	}

	static void remoteCut(FileManagerPanel panel) {
		ServerResponse r = panel.sendRequest(8, null, false);
		if (r == null) {
			return;
		}
		if (r.getStatus().equalsIgnoreCase("ok")) {
			panel.showMessage("File(s) copied to remote clipboard");
			return;
		}
		if (r.getStatus().equalsIgnoreCase("error")) {
			panel.showMessage(r.getMessage());
		}
	}

	static void remotePaste(FileManagerPanel panel) {
		ServerResponse r = panel.sendRequest(9, null, false);
		if (r == null) {
			return;
		}
		if (r.getStatus().equalsIgnoreCase("ok")) {
			panel.refreshListing();
			return;
		}
		if (r.getStatus().equalsIgnoreCase("error")) {
			panel.showMessage(r.getMessage());
			panel.refreshListing();
			return;
		}
		// On "ask", the paste is sent again with override=true, but only if the user agrees to
		// overwrite. The listing is refreshed afterwards.
		if (r.getStatus().equalsIgnoreCase("ask")
				&& Utils.confirm(panel.container, "One or more files exist in target folder. Do you wish to overwrite?")) {
			HashMap map = new HashMap();
			map.put("override", "true");
			panel.sendRequest(9, map, true);
		}
	}

	static void createFolder(FileManagerPanel panel) {
		String name = Utils.promptInput(panel.container, "New folder name", "");
		HashMap map = new HashMap();
		map.put("foldername", name);
		panel.sendRequest(12, map, true);
	}

	static void renameFile(FileManagerPanel panel) {
		if (panel.table.getSelectedRowCount() == 0) {
			panel.showMessage("You must select a file to rename");
			return;
		}
		if (panel.table.getSelectedRowCount() > 1) {
			panel.showMessage("You must select only one file to rename");
			return;
		}
		int row = panel.table.getSelectedRow();
		String oldName = panel.table.getFileName(row);
		String newName = Utils.promptInput(panel.container, "New file name", oldName);
		Map map = new HashMap();
		map.put("oldn", oldName);
		map.put("newn", newName);
		panel.sendRequest(13, map, true);
	}

	static void deleteFiles(FileManagerPanel panel) {
		if (Utils.confirm(panel.container, "This will permanantly delete file from the remote machine. Are you sure?")) {
			panel.sendRequest(14, null, true);
		}
	}

	/**
	 * Collects the contents of selected folders and shows the download dialog.
	 */
	static void prepareDownload(FileManagerPanel panel) {
		if (panel.progressDialog != null) {
			panel.progressDialog.dispose();
		}
		panel.progressDialog = new ProgressDialog(SwingUtilities.getWindowAncestor(panel), panel.container, panel, true);
		boolean partial = false;
		panel.pendingEntries.clear();
		int count = panel.table.getSelectedRowCount();
		int[] rows = panel.table.getSelectedRows();
		// Blocks until every selected folder has been walked by collectFiles, so the download
		// prompt only appears once pendingEntries is complete. It is cleared first so entries from
		// an earlier download are not repeated.
		for (int i = 0; i < rows.length; i++) {
			if (FileStateCache.getInstance().hasPartialTransfer(panel.table.getFileName(rows[i]), panel.settings.getUrl(false), false)) {
				partial = true;
			}
			if (panel.table.isFolder(rows[i])) {
				panel.collectFiles(panel.getSelectedFolder(), panel.pathField.getText(), panel.table.getFileName(rows[i]));
			}
		}
		Runnable runner = new DownloadPromptTask(panel, count, partial);
		panel.waitDialog.setMessage("");
		if (SwingUtilities.isEventDispatchThread()) {
			runner.run();
		} else {
			SwingUtilities.invokeLater(runner);
		}
	}

	/**
	 * Fetches the note of a file and shows it, unless another request
	 * replaced this one meanwhile.
	 */
	static void fetchNote(FileManagerPanel panel, String path, boolean formatted, long serial) {
		String md5 = panel.getSelectedFolder();
		if (md5 == null || md5.length() == 0) {
			return;
		}

		HttpClient c = new HttpClient(panel.sessionToken);
		Map fields = panel.buildRequest(17, false);
		fields.put("mp", md5 + "$");
		fields.put("fp", (path == null ? "" : path));
		fields.put("formatted", String.valueOf(formatted));
		try {
			String response = c.postForm(panel.settings.getUrl(true), fields, "UTF-8");
			Logger.log(10000, panel, response);
			ServerResponse r = new ServerResponse(response);
			if (r.getCode() == 17) {
				if (r.getStatus().equalsIgnoreCase("OK")) {
					// After the one-second wait, the note is shown only if requestSerial still
					// equals the value captured when the request started. Otherwise a newer
					// selection has replaced this request and the result is dropped.
					Utils.sleep(1000);
					if (serial != panel.requestSerial) {
						return;
					}
					panel.commentDialog = new CommentDialog(SwingUtilities.getWindowAncestor(panel), true);
					panel.commentDialog.display(r.getField("comment"));
					return;
				}
				if (panel.commentDialog != null) {
					panel.commentDialog.display("");
				}
				return;
			}
			panel.showStatus("");
			panel.showMessage("Server did not respond expectedly");
		} catch(IOException e) {
			panel.showStatus("");
			panel.showMessage("Unable to connect to the server. " + e.getMessage());
		}
	}

	/**
	 * Fills the file table with the given remote files.
	 */
	static void populateTable(FileManagerPanel panel, List list) {
		panel.table.clearRows();
		if (list != null) {
			// Pad the table to at least 30 rows
			int emptyRows = 30;
			// Rows are cleared first, so row i matches list entry i. The columns are 0 name, 1
			// size, 2 modified and 3 type.
			for (int i = 0; i < list.size(); i++) {
				RemoteFile file = (RemoteFile) list.get(i);
				String size = file.isFolder() ? "N/A" : Utils.formatSize(file.getSize());
				panel.table.addRow();
				panel.table.setValueAt(new FileNameCell(file.getIconPath(), file.getName()), i, 0);
				panel.table.setValueAt(file.getModified(), i, 2);
				panel.table.setValueAt(size, i, 1);
				panel.table.setValueAt(file.getType(), i, 3);
				try {
					URL url = new URL(panel.settings.getBaseUrl().toString() + file.getIconPath());
					IconCache.getInstance().loadIcon(url);
				} catch(MalformedURLException e) {
					Logger.log(40000, panel, e.getMessage(), e);
				}
				emptyRows--;
			}
			// Pads the table to 30 rows. For example, 12 files add 18 blank rows. With 30 or more
			// files, emptyRows is zero or negative and nothing is added.
			for (int i = 0; i < emptyRows; i++) {
				panel.table.addRow();
			}
		}
	}

	/**
	 * Creates the root node on the first listing, otherwise replaces the
	 * placeholder child of the node at the given path.
	 */
	static void updateTree(FileManagerPanel panel, String md5, List list, String path) {
		// The root is built only for the top-level listing, and only when there is no root or it
		// has no children. Later listings fill in one node below it.
		if (path.length() == 0 && (panel.rootNode == null || panel.rootNode.getChildCount() == 0)) {
			panel.rootNode = new DefaultMutableTreeNode(FolderEntry.getDisplayName(md5));
			panel.treeModel.setRoot(panel.rootNode);
			addFolderNodes(panel.rootNode, list);
			panel.treeModel.reload();
			return;
		}

		DefaultMutableTreeNode node = panel.findNode(path);
		// Children are replaced only while the node still holds the placeholder. A folder that is
		// already loaded keeps its nodes, so listing it again does not duplicate them.
		if (isPlaceholder(node)) {
			node.removeAllChildren();
			addFolderNodes(node, list);
			panel.tree.updateUI();
		}
	}

	/**
	 * Lists the remote folder of the given tree path unless it is already
	 * shown.
	 */
	static void openTreePath(FileManagerPanel panel, TreePath treePath) {
		if (panel.tree.getSelectionPath() != null || treePath != null) {
			String path;
			if (treePath == null) {
				path = "";
			} else {
				// Component 0 is the root, whose label is the folder's display name, so it is left
				// out. For example, root, docs, reports gives "/docs/reports".
				Object[] components = treePath.getPath();
				if (components.length != 0) {
					StringBuffer sb = new StringBuffer();
					for (int i = 1; i < components.length; i++) {
						sb.append("/").append(components[i].toString());
					}
					path = sb.toString();
				} else {
					path = "";
				}
			}

			// The listing is skipped when the path is already the one shown.
			if (!path.equals(panel.pathField.getText())) {
				panel.listRemoteFolder(panel.getSelectedFolder(), path, panel.folderField.getText());
			}
		}
	}

	/**
	 * Replaces selected folders in selectedFiles by the files they contain.
	 */
	static void expandSelectedFiles(FileManagerPanel panel) {
		// Folders are replaced by the files found under them. Entries that are neither a file nor
		// a directory are dropped.
		List list = new ArrayList();
		for (int i = 0; i < panel.selectedFiles.size(); i++) {
			if (((File) panel.selectedFiles.get(i)).isFile()) {
				list.add((File) panel.selectedFiles.get(i));
			} else if (((File) panel.selectedFiles.get(i)).isDirectory()) {
				Iterator iterator = Utils.listFiles((File) panel.selectedFiles.get(i), null).iterator();
				while (iterator.hasNext()) {
					File file = new File((String) iterator.next());
					if (file.isFile()) {
						list.add(file);
					}
				}
			}
		}
		panel.selectedFiles = list;
	}

	static void showUploadDialog(FileManagerPanel panel) {
		// Stops at the first file with a partial transfer. One partial file is enough to offer a
		// resume.
		boolean partial = false;
		for (int i = 0; i < panel.selectedFiles.size(); i++) {
			if (FileStateCache.getInstance().hasPartialTransfer(((File) panel.selectedFiles.get(i)).getName(), panel.settings.getUrl(false), true)) {
				partial = true;
				break;
			}
		}
		panel.progressDialog = new ProgressDialog(SwingUtilities.getWindowAncestor(panel), panel.container, panel, false);
		panel.progressDialog.setRemotePath(panel.pathField.getText());
		panel.progressDialog.open(panel.selectedFiles.size(), partial);
	}

	/**
	 * Downloads the selected file to a local work folder and opens it for
	 * editing.
	 */
	static void quickEdit(FileManagerPanel panel) {
		String md5 = panel.getSelectedFolder();
		String path = panel.pathField.getText();
		String name = panel.table.getFileName(panel.table.getSelectedRow());
		QuickEditor.getInstance(panel);
		File dir = QuickEditor.getWorkDir();
		File file = new File(dir, name);
		// The file name from the server has to stay inside the work folder before anything is
		// written.
		if (!isWithin(new File(dir, "."), file)) {
			Logger.log(40000, panel, "Unable to download " + name + " - file name points outside of the work folder");
			panel.showMessage("Unable to download file from the server");
			return;
		}
		HttpClient c = new HttpClient(panel.sessionToken);
		String url = panel.settings.getFileUrl(md5, path, name);
		try {
			panel.waitDialog.setMessage("Preparing. Please wait...");
			// A failed download is only logged. The editor is still opened on whatever file exists
			// at that place.
			if (!c.downloadFile(file, url, panel)) {
				Logger.log(40000, panel, "Unable to download " + name + " to " + file.getAbsolutePath());
			}
			QuickEditor.getInstance(panel).open(file, md5, path, name);
			panel.waitDialog.setMessage("");
		} catch(IOException e) {
			Logger.log(40000, panel, e.getMessage());
			panel.showMessage("Unable to download file from the server");
		}
	}

}
