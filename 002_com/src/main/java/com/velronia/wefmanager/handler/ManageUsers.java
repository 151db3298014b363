/*
 * Maintains users and their folder mappings, with the st request parameter selecting the workflow.
 * The workflows show the new-user form, save a new or edited user, associate a folder with a user,
 * remove users or mappings, toggle mapping flags, assign home directories to all users, or build
 * login URLs that carry expiring codes. A filter string is first taken from the request or from
 * the session, so the user list keeps its filter across requests. User data is held by the
 * UserManager singleton, and most changes are followed by UserManager.save(); new logins are also
 * registered with the SecurityManager. Most branches end by dispatching to a JSP through showUsers
 * or showAssociateFolderPage.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.SimpleLoginHandler;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserFolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.PublicLinkManager;

import java.util.List;

/******************************************************************************
 * This class handles the job of maintaining the list of folders associated
 * with each user and the list of users in the system.
 *****************************************************************************/
public class ManageUsers extends SynaManHandler {

  /**
   * Used as the log source when the computed home path is logged in saveUser.
   */
  public static final String LOG_STR = "ManageUsers";
  
  /***************************************************************************
   * Forwards to the page where a user can associate a a shared folder to a
   * particular user.
   **************************************************************************/
  private void showAssociateFolderPage() {
    List folders = UserManager.getInstance().getFolders();
    StringBuffer sb = new StringBuffer();
    
    // Build the combo box items. Only folders that are neither public read nor
    // public write are listed.
    for (int i = 0; i < folders.size(); i++) {
      // Only folders that are neither public read nor public write are listed. Each option value
      // is getPkNameNeverNull with double quotes escaped through escapeChars, and the visible text
      // is the shared name. That value comes back as folderName in associateFolderToUser, which
      // resolves it with fetchFolderByPk.
      if (!((FolderHolder)folders.get(i)).isPublicRead() && !((FolderHolder)folders.get(i)).isPublicWrite()) {
        sb.append("<option value=\"").append(CommonUtils.escapeChars(((FolderHolder)folders.get(i)).getPkNameNeverNull(), '\"', '\"')).append("\">").
            append(((FolderHolder)folders.get(i)).getSharedName()).append("</option>");
      }
    }

    // The options are passed to the JSP as one HTML string, which is empty when no folder
    // qualifies.
    request.setAttribute("existingFolders", sb.toString());
    dispatchToJsp("AssociateFolderToUser.jsp");
  }

  /***************************************************************************
   * Displays the list of users in the system
   ***************************************************************************/
  private void showUsers() {
    request.setAttribute("users", UserManager.getInstance().getUsers());
    dispatchToJsp("ManageUsers.jsp");
  }

  /****************************************************************************
   * The workflow (st code) is used to determine what the caller is expecting 
   * from this handler.
   ***************************************************************************/
  @Override
  public boolean handle() {
    super.handle();

    String st = request.getParameter("st");
    String filter = null;
    
    
    // A filter parameter, even an empty one, replaces the value stored in the session. Without the
    // parameter, the stored value is copied into the request so the JSP sees the last filter used.
    if ((filter = request.getParameter("filter")) != null) {
      // Filter has been explicitly asked for
      request.setAttribute("filter", filter);
      request.getSession().setAttribute("UserFilterString", filter);
      
    } else if (request.getSession().getAttribute("UserFilterString") != null) {
      // Filter is not passed as a parameter but it is already in the system. Use
      // it going further
      request.setAttribute("filter", request.getSession().getAttribute("UserFilterString"));
    }

    // --------- Add a new user ------------------------------------------------
    if (st != null && st.equals("addUser")) {
      int licStatus = (new LicenseManager()).getLicenseStatus();

      request.setAttribute("modifyUser", "false");
      // showEB is "true" only for a license status of 3 or higher.
      request.setAttribute("showEB", licStatus >= 3 ? "true" : "false");
      dispatchToJsp("NewUser.jsp");
      return true;
    }

    // --------- Save user info. This is used both for adding and modifying existing user info.
    else if (st != null && st.equals("saveUser")) {
      String fullName = request.getParameter("fullName");
      String login = request.getParameter("login");
      String oldLogin = request.getParameter("oldLogin");
      String password = request.getParameter("password");
      String homePath = request.getParameter("homePath");
      // The form reports whether this save edits an existing user ("true") or adds a new one.
      boolean modifyUser = request.getParameter("modifyUser").equals("true");
      String sbt = request.getParameter("bt");

      // -- Sanity check ------------------------------------------------
      StringBuffer sb = new StringBuffer();
      // Validation messages accumulate as <li> items in sb. An empty sb after all checks is the
      // condition for writing anything.
      if (fullName == null) {
        sb.append("<li>Full name cannot be null</li>");
      }
      if (login == null || login.trim().length() == 0) {
        sb.append("<li>Login email cannot be null</li>");
      }
      if (password == null) {
        sb.append("<li>Password cannot be null</li>");
      }
      // When no oldLogin is posted, it falls back to the new login. As a result,
      // removeUser(oldLogin) below targets that same login for a new user.
      if (oldLogin == null) {
        oldLogin = login;
      }
      // A missing bt means browser type 0. Only the exact value "1" selects type 1.
      if (sbt == null) {
        sbt = "0";
      }

      login = login.trim();

      // A new user is being added with a login name that already exists
      if (!modifyUser && UserManager.getInstance().fetchUserByLogin(login) != null) {
        // The duplicate-login check runs only when adding; an edit may keep its existing login.
        sb.append("<li>A user already exists with the new email address you provide</li>");
      }

      // Use a default home directory if the main home directory root is configured.
      if (!modifyUser && AppConfig.getInstance().getStringValue("userHomeRoot").trim().length() > 0) {
        // When userHomeRoot is non-blank, a new user's home path is computed from the login and
        // replaces the submitted homePath. Edits keep the submitted value.
        homePath = UserManager.getInstance().calculateHomeDirectoryPath(login, true);
        LoggingFW.log(10000, LOG_STR, "Home path: " + homePath);
      }

      // The security record is written only for a new user with no validation errors. Any entry
      // for oldLogin is removed first, then the login is added and the configuration is saved.
      if (sb.length() == 0) {
        // Let's add the user to the Security Manager
        if (!modifyUser) {
          // If a user is being created with the account template's username then
          // generate a strong password and use that
          if (login.equalsIgnoreCase(UserManager.templateUserName)) {
            // For the template account's login, compared case-insensitively, the submitted
            // password is replaced by a random 12-character string. Both the SecurityManager and
            // UserManager then receive that random password.
            password = CommonUtils.randomString(12);
          }
          com.velronia.sradef.config.SecurityManager sm_inst = com.velronia.sradef.config.SecurityManager.getInstance();

          sm_inst.removeUser(oldLogin);
          sm_inst.addUser(login, password, "", 1);
          sm_inst.saveConfig();
        }
      }

      int btIndex = 0;
      if (sbt.equals("1")) {
        btIndex = 1;
      }

      // Validation errors are shown above the user list; the user is not returned to the form.
      if (sb.length() > 0) {
        this.request.setAttribute("errorMessage", "<b>ERROR</b><ul>" + sb.toString() + "</ul>");
      } else {
        String email;
        // A non-empty email parameter selects the addOrModifyUser overload that takes an email.
        // Otherwise the overload without one is used.
        if ((email = request.getParameter("email")) != null && email.length() > 0) {
          UserManager.getInstance().addOrModifyUser(fullName, oldLogin, login, password, "", email, btIndex, homePath);
        } else {
          UserManager.getInstance().addOrModifyUser(fullName, oldLogin, login, password, "", btIndex, homePath);
        }
      }

      showUsers();
      return true;
    }

    // --------- Forward to the where a user can be associated with an existing folder
    else if (st != null && st.equals("addFolderToUser")) {
      showAssociateFolderPage();
      return true;
    }

    // --------- Associate a folder to user
    else if (st != null && st.equals("associateFolderToUser")) {
      String ul = request.getParameter("ul");
      String folderName = request.getParameter("folderName");

      // Both ul and folderName must be present; a missing value shows an error on the user list.
      if (ul == null || folderName == null) {
        request.setAttribute("errorMessage", "Invalid input. Cannot add a new folder");
        showUsers();

      } else {
        // folderName is the option value built in showAssociateFolderPage. The null is cast to
        // UserHolder to select that fetchFolderByPk overload.
        FolderHolder folderHolder = UserManager.getInstance().fetchFolderByPk(folderName, (UserHolder)null);
        UserHolder user = UserManager.getInstance().fetchUserByLogin(ul);

        if (folderHolder == null || user == null) {
          if (folderHolder == null) LoggingFW.log(20000, this, "Folder holder is null. Requested folder name: " + folderName);
          if (user == null) LoggingFW.log(20000, this, "User holder is null. Requested folder name: " + ul);
          request.setAttribute("errorMessage", "Invalid input. Unable to find requested user or folder in the system. Cannot add a new folder");
          showUsers();

        } else {
          // read, write and includeFolders are checkbox flags: the parameter being present means
          // true.
          user.addFolder(folderHolder, request.getParameter("read") != null, request.getParameter("write") != null,
              request.getParameter("includeFolders") != null);

          UserManager.getInstance().save();
          showUsers();
        }
      }

      return true;
    }

    // --------- Removing a user
    else if (st != null && st.equals("removeUser")) {
      String ul = request.getParameter("ul");

      UserManager.getInstance().removeUser(ul, true);
      showUsers();
      return true;
    }

    // --------- Modifying user information
    else if (st != null && st.equals("modifyUser")) {
      String ul = request.getParameter("ul");

      UserHolder user;
      // An unknown login gets a plain-text reply instead of the form.
      if ((user = UserManager.getInstance().fetchUserByLogin(ul)) == null) {
        displayText("User not found");
        return true;
      }

      request.setAttribute("fullName", user.getFullName());
      request.setAttribute("login", user.getLogin());
      request.setAttribute("oldLogin", user.getLogin());

      int licStatus = (new LicenseManager()).getLicenseStatus();
      request.setAttribute("showEB", licStatus >= 3 ? "true" : "false");
      // bt holds the checkbox marker " checked " only for browser type 1, which matches the rule
      // in saveUser that only "1" means type 1.
      request.setAttribute("bt", user.getBrowserType() == 1 ? " checked " : "");
      request.setAttribute("modifyUser", "true");
      request.setAttribute("homePath", user.getHomePath());
      request.setAttribute("email", user.getEmail());
      request.setAttribute("emailAndLoginAreSame", "" + user.isEmailSameAsLogin());

      dispatchToJsp("NewUser.jsp");
      return true;
    }

    // --------- Removing a folder mapping of a user
    else if (st != null && st.equals("removeFMapping")) {
      String ul = request.getParameter("ul");
      String ix = request.getParameter("ix");

      try {
        // ix is an index into the user's mapping list. An unknown login, a non-numeric ix or an
        // index out of range all throw and end in the internal server error page, with nothing
        // saved.
        UserHolder user = UserManager.getInstance().fetchUserByLogin(ul);
        user.getFolderMappings().remove(Integer.parseInt(ix));
        UserManager.getInstance().save();
        showUsers();

      } catch (Exception ex) {
        displayInternalServerError();
      }

      return true;
    }

    // -------------------------- Assign a home directory to every existing user in the system.
    else if (st != null && st.equals("assignHomeDir")) {
      int usersModified;

      // The data is saved only when at least one user changed; for example, 3 updated users yields
      // "3 user(s)" in the message. Both outcomes are reported through the errorMessage attribute.
      if ((usersModified = UserManager.getInstance().assignHomeDirectoryToEveryUser()) > 0) {
        UserManager.getInstance().save();
        request.setAttribute("errorMessage", "<b>Success: </b> " + usersModified + " user(s) where assigned a home directory.");
      } else {
        request.setAttribute("errorMessage",
            "<b>Error: </b> None of the users were assigned a home directory. This happens when no users exist or every user already has a home folder.");
      }

      showUsers();

    }

    // -------------------------- Toggle status indicator for folder mapping
    else if (st != null && st.equals("toggle")) {
      String ul = request.getParameter("ul");
      String ix = request.getParameter("ix");
      String ft = request.getParameter("ft");

      try {
        UserHolder user = UserManager.getInstance().fetchUserByLogin(ul);
        // The user and index are resolved the same way as in removeFMapping, and the same failures
        // lead to the error page.
        UserFolder uf = (UserFolder) user.getFolderMappings().get(Integer.parseInt(ix));

        // ft picks which flag is inverted: r for read, w for write, f for includeFolders. Any
        // other value changes nothing but still saves and lists the users, and a missing ft
        // throws.
        if (ft.equals("r")) {
          uf.setAllowRead(!uf.isAllowRead());
        } else if (ft.equals("w")) {
          uf.setAllowWrite(!uf.isAllowWrite());
        } else if (ft.equals("f")) {
          uf.setIncludeFolders(!uf.isIncludeFolders());
        }

        UserManager.getInstance().save();
        showUsers();

      } catch (Exception ex) {
        displayInternalServerError();
      }
      return true;
    }

    // -------------------------- View login URL with code
    else if (st != null && st.equals("loginUrl")) {
      String ul = request.getParameter("ul");
      UserHolder user;

      if ((user = UserManager.getInstance().fetchUserByLogin(ul)) == null) {
        displayText("User not found");
        return true;
      }
      
      request.setAttribute("userFullName", user.getFullNameNeverBlank());

      // The SecurityManager's stored password for ul is passed to every createCode call together
      // with the user's login.
      String hashPassword = com.velronia.sradef.config.SecurityManager.getInstance().getPassword(ul);

      try {
        // -1 is the expiry passed for the link stored as neverExpires. The other links pass an
        // absolute time in ms, computed as now plus whole days of 86,400,000 ms; for example, one
        // week adds 604,800,000.
        String neverExpires = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, -1L);

        String expiresIn1Day = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, (System.currentTimeMillis() + 86400000L));
        String expiresIn2Days = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, (System.currentTimeMillis() + 86400000L * 2L));
        String expiresIn3Days = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, (System.currentTimeMillis() + 86400000L * 3L));

        String expiresIn1Week = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, (System.currentTimeMillis() + 86400000L * 7L));
        String expiresIn2Weeks = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, (System.currentTimeMillis() + 86400000L * 14L));
        String expiresIn3Weeks = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, (System.currentTimeMillis() + 86400000L * 21L));

        // A month counts as 30 days, and 3 and 6 months as 90 and 180 days.
        String expiresIn1Month = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, (System.currentTimeMillis() + 86400000L * 30L));
        String expiresIn3Months = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, (System.currentTimeMillis() + 86400000L * 90L));
        String expiresIn6Months = SimpleLoginHandler.createCode(user.getLogin(), hashPassword, (System.currentTimeMillis() + 86400000L * 180L));

        // Each attribute holds this base URL, then login&ucode=, then its code.
        String loginUrl = PublicLinkManager.buildBaseUrl(true) + "login&ucode=";

        request.setAttribute("neverExpires", loginUrl + neverExpires);

        request.setAttribute("expiresIn1Day", loginUrl + expiresIn1Day);
        request.setAttribute("expiresIn2Days", loginUrl + expiresIn2Days);
        request.setAttribute("expiresIn3Days", loginUrl + expiresIn3Days);

        request.setAttribute("expiresIn1Week", loginUrl + expiresIn1Week);
        request.setAttribute("expiresIn2Weeks", loginUrl + expiresIn2Weeks);
        request.setAttribute("expiresIn3Weeks", loginUrl + expiresIn3Weeks);

        request.setAttribute("expiresIn1Month", loginUrl + expiresIn1Month);
        request.setAttribute("expiresIn3Months", loginUrl + expiresIn3Months);
        request.setAttribute("expiresIn6Months", loginUrl + expiresIn6Months);

        dispatchToJsp("LoginUrl.jsp");

      } catch (VelroniaException e) {
        // A failure in any createCode call drops all of the links and shows a plain error text
        // instead.
        LoggingFW.log(40000, this, e.getMessage());
        displayText("Internal server error occurred. Please check the logs for further details.");
      }

      return true;
    }
    
    // -------------------------- Default case - show the list of users ------------------------------
    else {
      // An absent or unrecognised st lists the users, with the filter resolved above.
      showUsers();
    }

    return true;
  }
}
