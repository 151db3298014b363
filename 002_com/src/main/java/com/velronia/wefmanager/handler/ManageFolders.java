/*
 * Maintains shared folders, with the st parameter selecting the work to do. addFolder checks the
 * shared name and path, creates the directory if it is missing, then adds or updates the folder
 * entry and saves. removeFolder deletes an entry by name and saves, and any other value only lists
 * the folders. Every branch ends in showFolders, which puts the folder list and page flags into
 * request attributes and dispatches to ManageFolders.jsp, so any infoMessage set earlier appears
 * on that page. escapeHtml encodes the submitted path before it is placed into those HTML
 * messages.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager;

import java.io.File;

/******************************************************************************
 * This class deals with maintaining public and shared folders. 
 *****************************************************************************/
public class ManageFolders extends SynaManHandler {

  /**********************************************************************************
   * Encodes text for inclusion in an HTML message
   *********************************************************************************/
  private static String escapeHtml(String s) {
    // Replaces the five HTML-significant characters with entities and leaves all other characters
    // unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. s must not be null.
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**********************************************************************************
   * Displays the list of public and shared folders
   *********************************************************************************/
  private void showFolders() {
    request.setAttribute("folders", UserManager.getInstance().getFolders());
    request.setAttribute("hideExplorer", "true");
    request.setAttribute("showOpenFileDlg", "true");

    LicenseManager lm = new LicenseManager();
    // showGnoti is set only for a license status of 3 or higher; otherwise the attribute stays
    // absent.
    if (lm.getLicenseStatus() >= 3) {
      request.setAttribute("showGnoti", "true");
    }
    dispatchToJsp("ManageFolders.jsp");
  }

  /*****************************************************************************
   * The workflow (st code) is used to determine what the caller is expecting 
   * from this handler.
   *****************************************************************************/  
  @Override
  public boolean handle() {
    super.handle();

    String st = request.getParameter("st");

    // ---------------- Add a new folder
    if (st != null && st.equals("addFolder")) {
      String sharedName = request.getParameter("sharedName");
      String p = request.getParameter("selectedPath");

      // Whitespace-only values count as missing. The name is checked first, so when both values
      // are missing only the name error is shown.
      if (sharedName == null || sharedName.trim().length() == 0) {
        request.setAttribute("infoMessage", "<h3>ERROR</h3>A value for shared name must be provided");

      } else if (p == null || p.trim().length() == 0) {
        request.setAttribute("infoMessage", "<h3>ERROR</h3>No path specified for the shared folder");

      } else {
        sharedName = sharedName.trim();
        p = p.trim();

        // The lookup uses the trimmed name, so " docs " and "docs" refer to the same entry.
        FolderHolder folder = UserManager.getInstance().getFolderByName(sharedName);
        File pathToCreate = new File(p);
        String info_msg = "";

        if (!pathToCreate.exists()) {
          LoggingFW.log(20000, this, "Adding a shared folder (" + sharedName + ") with invalid path. Creating folder: " + p);

          // mkdirs also creates missing parent directories. If it fails, no folder entry is added
          // or changed, and the method lists the folders and returns.
          if (!pathToCreate.mkdirs()) {
            LoggingFW.log(40000, this, "Unable to create folder: " + p);
            request.setAttribute("infoMessage", "<h3>ERROR</h3><u>" + escapeHtml(p)
                + "</u> does not exist on this machine and an attempt to create a folder with this name failed. Ensure the path is correct.");
            showFolders();
            return true;
          }

          info_msg = "Although <u>" + escapeHtml(p) + "</u> refers to a non-existing path, it has been successfully created on the host machine.";
        }

        // publicRead and publicWrite act as checkboxes: the parameter being present means true,
        // whatever its value.
        if (folder == null) {
          // Add a new folder. The name never existed before.
          UserManager.getInstance().addSharedFolder(sharedName, p, request.getParameter("publicRead") != null,
              request.getParameter("publicWrite") != null);

        } else {
          // A folder with the same shared name already exists. Update the existing
          // folder with the new information.
          folder.setPath(p);
          folder.setPublicRead(request.getParameter("publicRead") != null);
          folder.setPublicWrite(request.getParameter("publicWrite") != null);
        }

        // The success message, including any note that the directory was created, is set only when
        // save returns true; otherwise no infoMessage is set.
        if (UserManager.getInstance().save()) {
          request.setAttribute("infoMessage", "Folder has been saved successfully. " + info_msg);
        }
      }

      showFolders();

    }
    // ---------------- Handle the case for removing a shared folder
    else if (st != null && st.equals("removeFolder")) {
      String folderName = request.getParameter("fn");

      // A missing or blank fn stops the removal and shows an error above the list.
      if (folderName == null || folderName.trim().length() == 0) {
        request.setAttribute("infoMessage", "<b>ERROR - </b>Folder name is missing");
        showFolders();
        return true;
      }

      // The name is passed untrimmed here, unlike the shared name in addFolder.
      UserManager.getInstance().removeFolder(folderName);
      UserManager.getInstance().save();
      showFolders();

    }
    // ---------------- Default case
    else {
      showFolders();
    }

    return true;
  }
}
