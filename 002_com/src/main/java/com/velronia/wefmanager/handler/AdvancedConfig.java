/*
 * Serves the advanced configuration page, with the action chosen by the st request parameter.
 * saveSmtp validates and stores inbound SMTP, smart-host, authentication-delegation and link
 * settings in AppConfig, refreshes AuthDelegateCache, and restarts the embedded SMTP listeners
 * when the port sum changes. saveAD stores Active Directory settings, and fbdn lists LDAP naming
 * contexts. showPlex, addPlex and delPlex list users or toggle their plex flag. Every branch ends
 * by rendering a page, and any other or missing command just shows the configuration page.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.ant.AddressUtils;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.AuthDelegateCache;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.filechange.EmbeddedSmtpServer;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager;

import java.util.ArrayList;
import java.util.List;

public class AdvancedConfig
  extends SynaManHandler
{
  /**
   * Copies current AppConfig values into request attributes for AdvancedConfig.jsp. Boolean
   * settings become the literal text checked="checked" or an empty string, so the page can insert
   * them directly into checkbox tags.
   */
  private void showAdvancedConfig()
  {
    request.setAttribute("selectedTab", "Configuration");
    request.setAttribute("brandingFolder", Brander.getInstance().getBrandingFolder().getAbsolutePath());
    

    request.setAttribute("publicIPForUrl", AppConfig.getInstance().getStringValue("publicIPForUrl", ""));
    request.setAttribute("privateIPForUrl", AppConfig.getInstance().getStringValue("privateIPForUrl", ""));
    request.setAttribute("inboundSmtpBindingIP", AppConfig.getInstance().getStringValue("inboundSmtpBindingIP", ""));
    request.setAttribute("inboundSmtpPort", AppConfig.getInstance().getStringValue("inboundSmtpPort", ""));
    request.setAttribute("inboundSmtpPort2", AppConfig.getInstance().getStringValue("inboundSmtpPort2", ""));
    request.setAttribute("inboundSmtpPortSSL", AppConfig.getInstance().getStringValue("inboundSmtpPortSSL", ""));
    
    request.setAttribute("httpIP", AddressUtils.formatBindingAddress(AppConfig.getInstance().getStringValue("httpIP")));
    // This replaces the raw inboundSmtpBindingIP value set above, so the page receives the
    // formatted binding address.
    request.setAttribute("inboundSmtpBindingIP", AddressUtils.formatBindingAddress(AppConfig.getInstance().getStringValue("inboundSmtpBindingIP")));
    
    request.setAttribute("obSmtpHost", AppConfig.getInstance().getStringValue("smtpServer", ""));
    request.setAttribute("expDate4SmtpLink", AppConfig.getInstance().getStringValue("expDate4SmtpLink", "7"));
    request.setAttribute("minEmailSizeForSmtp", AppConfig.getInstance().getStringValue("minEmailSizeForSmtp", "5mb"));
    // Missing keys default to "true" for this and the next few flags, so their boxes start checked
    // on a fresh configuration.
    request.setAttribute("useSSLForPublicLinks", AppConfig.getInstance().getStringValue("useSSLForPublicLinks", "true").equalsIgnoreCase("true") ? " checked=\"checked\"" : "");
    

    request.setAttribute("enablePublicLinks", AppConfig.getInstance().getStringValue("enablePublicLinks", "true").equalsIgnoreCase("true") ? " checked=\"checked\"" : "");
    

    request.setAttribute("allowBrowserSwitching", AppConfig.getInstance().getStringValue("allowBrowserSwitching", "true").equalsIgnoreCase("true") ? " checked=\"checked\"" : "");
    

    request.setAttribute("enableNotes", AppConfig.getInstance().getStringValue("enableNotes", "true").equalsIgnoreCase("true") ? " checked=\"checked\"" : "");
    

    request.setAttribute("allowSubDirs4PublicFolders", AppConfig.getInstance().getStringValue("allowSubDirs4PublicFolders", "true").equalsIgnoreCase("true") ? " checked=\"checked\"" : "");
    

    request.setAttribute("useSTARTTLS4EmbeddedSmtp", AppConfig.getInstance().getBooleanValue("useSTARTTLS4EmbeddedSmtp") ? " checked=\"checked\"" : "");
    

    request.setAttribute("addHtmlLinkAsMimeAttachment", AppConfig.getInstance().getBooleanValue("addHtmlLinkAsMimeAttachment") ? " checked=\"checked\"" : "");
    
    String mStringState = AppConfig.getInstance().getStringValue("overwriteExistingFileWhenUploading", "false");
    String cbState = mStringState.equalsIgnoreCase("true") ? " checked=\"checked\"" : "";
    request.setAttribute("overwriteExistingFilesWhenUploading", cbState);
    
    mStringState = AppConfig.getInstance().getStringValue("disableDragDropUpload", "false");
    // The stored setting is a disable flag, so the box is checked when disableDragDropUpload is
    // "false" or missing.
    cbState = mStringState.equalsIgnoreCase("false") ? " checked=\"checked\"" : "";
    request.setAttribute("enableDnd4Uploads", cbState);
    
    // Delegation settings are read with numeric defaults of 0 and passed to the page as strings.
    int authenticationType = AppConfig.getInstance().getIntValue("authDelegateEncType", 0);
    String authDelHost = AppConfig.getInstance().getStringValue("authDelegateHost", "");
    int authDelPort = AppConfig.getInstance().getIntValue("authDelegatePort", 0);
    request.setAttribute("authDelegateEncType", authenticationType + "");
    request.setAttribute("authDelegateHost", authDelHost);
    request.setAttribute("authDelegatePort", authDelPort + "");
    
    request.setAttribute("xeamsIP", AppConfig.getInstance().getStringValue("XeamsIP", ""));
    
    request.setAttribute("adBaseDN", AppConfig.getInstance().getStringValue("adBaseDN", ""));
    request.setAttribute("adHost", AppConfig.getInstance().getStringValue("adHost", ""));
    request.setAttribute("adDomain", AppConfig.getInstance().getStringValue("adDomain", ""));
    request.setAttribute("userRoot", AppConfig.getInstance().getStringValue("userHomeRoot", ""));
    
    request.setAttribute("enabledAD", AppConfig.getInstance().getStringValue("adEnabled", "false").equalsIgnoreCase("true") ? " checked=\"checked\"" : "");
    
    if (AppConfig.getInstance().getBooleanValue("autoUpdateTemplate4TB")) {
      request.setAttribute("autoUpdateTemplate", " checked=\"checked\" ");
    } else {
      request.setAttribute("autoUpdateTemplate", " ");
    }
    // The template URL field is editable only when the license status is 3 or higher; otherwise
    // the readonly attribute is emitted.
    if (new LicenseManager().getLicenseStatus() >= 3) {
      request.setAttribute("templateUrlState", "");
    } else {
      request.setAttribute("templateUrlState", "readonly=\"readonly\"");
    }
    
    // An unset or true useSmartHost selects smart host only if smtpServer is non-blank; e.g.
    // useSmartHost unset and smtpServer "  " checks Direct. An explicit false always checks
    // Direct.
    if ((AppConfig.getInstance().getStringValue("useSmartHost", "").equals("")) || (AppConfig.getInstance().getBooleanValue("useSmartHost"))) {
      if (AppConfig.getInstance().getStringValue("smtpServer").trim().length() > 0) {
        request.setAttribute("smartHostCheck", " checked=\"checked\" ");
        request.setAttribute("directCheck", "");
      } else {
        request.setAttribute("directCheck", " checked=\"checked\" ");
        request.setAttribute("smartHostCheck", "");
      }
    } else {
      request.setAttribute("directCheck", " checked=\"checked\" ");
      request.setAttribute("smartHostCheck", "");
    }
    
    if (AppConfig.getInstance().getBooleanValue("inboundSmtpIsOpenRelay")) {
      request.setAttribute("openRelayCheck", " checked=\"checked\" ");
    } else {
      request.setAttribute("openRelayCheck", "");
    }
    request.setAttribute("hideExplorer", "true");
    dispatchToJsp("AdvancedConfig.jsp");
  }
  
  /**
   * Requires adHost to be already saved in AppConfig; the form value is not used. It asks
   * LdapDirectory for the host's naming contexts and renders them as an HTML list on TipPage.jsp.
   * An empty result or a VelroniaException shows a message instead.
   */
  private void showBaseDnLookup() {
    if (AppConfig.getInstance().getStringValue("adHost", "").equals("")) {
      request.setAttribute("pageContents", "<h1>Error</h1>Active directory host and domain must be save before attempting to fetch BaseDN");
      dispatchToJsp("TipPage.jsp");
      return;
    }
    
    String host = AppConfig.getInstance().getStringValue("adHost");
    LdapDirectory ld = new LdapDirectory();
    try {
      List list = ld.getNamingContexts(host);
      if (list.size() == 0) {
        request.setAttribute("pageContents", "<h1>No data found</h1>Server did not return any value for BaseDN.");
        dispatchToJsp("TipPage.jsp");
        return;
      }
      
      StringBuffer sb = new StringBuffer();
      sb.append("<h1>Available names</h1>");
      sb.append("<ul>");
      for (int i = 0; i < list.size(); i++) {
        sb.append("<li>").append((String)list.get(i)).append("</li>");
      }
      sb.append("</ul>");
      request.setAttribute("pageContents", sb.toString());
    }
    catch (VelroniaException ae) {
      LoggingFW.log(40000, this, "Unable to fetch baseDN: " + ae.getMessage());
      request.setAttribute("pageContents", "<h1>Error</h1>Unable to fetch baseDN. Refer to log file for details.");
    }
    
    dispatchToJsp("TipPage.jsp");
  }
  
  @Override
  public boolean handle()
  {
    super.handle();
    // st selects the action; each comparison checks for null, so a missing parameter falls through
    // to the plain configuration page.
    String command = request.getParameter("st");
    if ((command != null) && (command.equals("saveSmtp"))) {
      String inboundSmtpBindingIP = request.getParameter("inboundSmtpBindingIP");
      String inboundSmtpPort = request.getParameter("inboundSmtpPort");
      String portv2 = request.getParameter("inboundSmtpPort2");
      String portSSL = request.getParameter("inboundSmtpPortSSL");
      String smartHost = request.getParameter("useSmartHost");
      String minEmailSize = request.getParameter("minEmailSizeForSmtp");
      // Checkbox parameters are sent only when ticked, so presence alone means true.
      boolean openRelay = request.getParameter("openRelay") != null;
      boolean bStartTLS = request.getParameter("useSTARTTLS4EmbeddedSmtp") != null;
      boolean createHtmlLinkAttachement = request.getParameter("addHtmlLinkAsMimeAttachment") != null;
      String authDelEnc = request.getParameter("authDelegateEncType");
      String authDelHost = request.getParameter("authDelegateHost");
      String authDelPort = request.getParameter("authDelegatePort");
      String xeamsIP = request.getParameter("xeamsIP");
      
      // Falls back to 7 days when expDate4SmtpLink is missing or not an integer, since parseInt
      // throws NumberFormatException for null as well.
      int daysToExpire = 7;
      try {
        daysToExpire = Integer.parseInt(request.getParameter("expDate4SmtpLink"));
      } catch (NumberFormatException nfe) {
        LoggingFW.log(30000, this, "Invalid value specified for Expiration days. Will set to 7 days.");
      }
      
      // The value All Unassigned is stored as an empty string.
      if (inboundSmtpBindingIP.equals("All Unassigned")) inboundSmtpBindingIP = "";
      
      // pPort stays 0 when the port is not an integer; it feeds only the loop check below.
      int pPort = 0;
      try {
        pPort = Integer.parseInt(inboundSmtpPort);
      } catch (NumberFormatException nfe) {
        request.setAttribute("errorMessage", "TCP/IP port number must be a valid integer. It is set to 0, which will disable the server.");
      }
      

      // The loop check runs only when smart host is chosen and the system property
      // dont.check.smtp.looping is not "true". It rejects the save when the outbound server is
      // localhost or a local address and its configured smtpPort equals the new inbound port. For
      // example, smtpServer "localhost", smtpPort 25 and inbound port 25 refuse the save and
      // redisplay the page with nothing stored.
      if (smartHost.equals("true"))
      {
        if (!System.getProperty("dont.check.smtp.looping", "false").equalsIgnoreCase("true"))
        {
          boolean looksOk = true;
          int configuredPort = AppConfig.getInstance().getIntValue("smtpPort", 0);
          String outBoundSmtpServer = AppConfig.getInstance().getStringValue("smtpServer", "");
          if ((outBoundSmtpServer.equalsIgnoreCase("localhost")) || (AddressUtils.isLocalAddress(outBoundSmtpServer))) {
            if (configuredPort == pPort) {
              looksOk = false;
              LoggingFW.log(30000, this, "Out-bound email server is set to " + outBoundSmtpServer + ", which can create an infinite loop.");
            }
          }
          
          if (!looksOk) {
            request.setAttribute("errorMessage", "This email configuration can create an infinite loop. Cannot save.");
            showAdvancedConfig();
            return true;
          }
        }
      }
      // A non-numeric delegation port is replaced by "0" and reported, but the save still proceeds
      // with that value.
      if (!CommonUtils.isNumeric(authDelPort)) {
        authDelPort = "0";
        request.setAttribute("errorMessage", "Authentication delegation port must be a valid numeric value");
      }
      
      // The sum of the three inbound ports is taken before saving, so the comparison after saving
      // can detect a change.
      int cPort = AppConfig.getInstance().getIntValue("inboundSmtpPort", 0) + AppConfig.getInstance().getIntValue("inboundSmtpPort2", 0) + AppConfig.getInstance().getIntValue("inboundSmtpPortSSL", 0);
      try
      {
        // Each key follows the same pattern: when setConfigValue returns false, addConfigValue
        // creates the key with the type code given as the third argument.
        if (!AppConfig.getInstance().setConfigValue("authDelegateEncType", authDelEnc)) {
          AppConfig.getInstance().addConfigValue("authDelegateEncType", authDelEnc, (short)2);
        }
        if (!AppConfig.getInstance().setConfigValue("authDelegateHost", authDelHost)) {
          AppConfig.getInstance().addConfigValue("authDelegateHost", authDelHost, (short)1);
        }
        if (!AppConfig.getInstance().setConfigValue("authDelegatePort", authDelPort)) {
          AppConfig.getInstance().addConfigValue("authDelegatePort", authDelPort, (short)2);
        }
        // The delegation cache is reconfigured with the new host, port and encryption type right
        // after they are stored, before saveConfig is called.
        AuthDelegateCache.getInstance().configure(authDelHost, Integer.parseInt(authDelPort), Integer.parseInt(authDelEnc));
        if (!AppConfig.getInstance().setConfigValue("inboundSmtpBindingIP", inboundSmtpBindingIP)) {
          AppConfig.getInstance().addConfigValue("inboundSmtpBindingIP", inboundSmtpBindingIP, (short)1);
        }
        if (!AppConfig.getInstance().setConfigValue("inboundSmtpPort", inboundSmtpPort)) {
          AppConfig.getInstance().addConfigValue("inboundSmtpPort", inboundSmtpPort, (short)2);
        }
        if (!AppConfig.getInstance().setConfigValue("inboundSmtpPort2", portv2)) {
          AppConfig.getInstance().addConfigValue("inboundSmtpPort2", portv2, (short)2);
        }
        if (!AppConfig.getInstance().setConfigValue("inboundSmtpPortSSL", portSSL)) {
          AppConfig.getInstance().addConfigValue("inboundSmtpPortSSL", portSSL, (short)2);
        }
        if (!AppConfig.getInstance().setConfigValue("useSmartHost", smartHost)) {
          AppConfig.getInstance().addConfigValue("useSmartHost", smartHost, (short)4);
        }
        if (!AppConfig.getInstance().setConfigValue("addHtmlLinkAsMimeAttachment", String.valueOf(createHtmlLinkAttachement))) {
          AppConfig.getInstance().addConfigValue("addHtmlLinkAsMimeAttachment", String.valueOf(createHtmlLinkAttachement), (short)4);
        }
        if (!AppConfig.getInstance().setConfigValue("inboundSmtpIsOpenRelay", String.valueOf(openRelay))) {
          AppConfig.getInstance().addConfigValue("inboundSmtpIsOpenRelay", String.valueOf(openRelay), (short)4);
        }
        
        if (!AppConfig.getInstance().setConfigValue("useSTARTTLS4EmbeddedSmtp", String.valueOf(bStartTLS))) {
          AppConfig.getInstance().addConfigValue("useSTARTTLS4EmbeddedSmtp", String.valueOf(bStartTLS), (short)4);
        }
        
        if (!AppConfig.getInstance().setConfigValue("expDate4SmtpLink", String.valueOf(daysToExpire))) {
          AppConfig.getInstance().addConfigValue("expDate4SmtpLink", String.valueOf(daysToExpire), (short)2);
        }
        if (!AppConfig.getInstance().setConfigValue("minEmailSizeForSmtp", minEmailSize)) {
          AppConfig.getInstance().addConfigValue("minEmailSizeForSmtp", minEmailSize, (short)1);
        }
        if (!AppConfig.getInstance().setConfigValue("XeamsIP", xeamsIP)) {
          AppConfig.getInstance().addConfigValue("XeamsIP", xeamsIP, (short)1);
        }
        // All values are written in one saveConfig call; an InvalidInputException from any earlier
        // step skips the remaining keys, this save and the listener restart.
        AppConfig.getInstance().saveConfig();
        
        // The success text is set only when no earlier warning about the ports is present, so
        // those warnings are kept.
        if (request.getAttribute("errorMessage") == null) {
          request.setAttribute("errorMessage", "Values saved successfully.");
        }
        
        // Restart the listeners only when the configured inbound ports changed
        int npPort = AppConfig.getInstance().getIntValue("inboundSmtpPort", 0) + AppConfig.getInstance().getIntValue("inboundSmtpPort2", 0) + AppConfig.getInstance().getIntValue("inboundSmtpPortSSL", 0);
        // Example: inbound ports 25, 587 and 465 sum to 1077; changing 587 to 2525 gives 3015, so
        // the listeners are stopped and then started again, in that order.
        if (npPort != cPort)
        {
          EmbeddedSmtpServer.getInstance().stopListeners();
          EmbeddedSmtpServer.getInstance().startListeners();
        }
      } catch (InvalidInputException iie) {
        LoggingFW.log(40000, this, "Unable to save. " + iie.getMessage());
        request.setAttribute("errorMessage", "Internal server error. Could not save.");
      }
      showAdvancedConfig();
    }
    else if ((command != null) && (command.equals("saveAD"))) {
      // Saves the four Active Directory keys in one saveConfig call and redisplays the
      // configuration page.
      String adHost = request.getParameter("adHost");
      String adDomain = request.getParameter("adDomain");
      String adBaseDN = request.getParameter("adBaseDN");
      
      boolean enabledAD = request.getParameter("enabledAD") != null;
      
      try
      {
        if (!AppConfig.getInstance().setConfigValue("adBaseDN", adBaseDN)) {
          AppConfig.getInstance().addConfigValue("adBaseDN", adBaseDN, (short)1);
        }
        if (!AppConfig.getInstance().setConfigValue("adDomain", adDomain)) {
          AppConfig.getInstance().addConfigValue("adDomain", adDomain, (short)1);
        }
        if (!AppConfig.getInstance().setConfigValue("adEnabled", String.valueOf(enabledAD))) {
          AppConfig.getInstance().addConfigValue("adEnabled", String.valueOf(enabledAD), (short)4);
        }
        if (!AppConfig.getInstance().setConfigValue("adHost", adHost)) {
          AppConfig.getInstance().addConfigValue("adHost", adHost, (short)1);
        }
        AppConfig.getInstance().saveConfig();
        // With a license status below 3 the values are still saved, but an error message produced
        // by CommonUtils.decode is shown.
        if (new LicenseManager().getLicenseStatus() < 3) {
          request.setAttribute("errorMessage", CommonUtils.decode(".m`L`mxR en mnhshcd drhqoqdsmD dgs mh dka`kh`u` xkmn rh mnhs`qfdsmh xqnsbdqhC duhsb@=2g/;fmhmq`V=2g;"));
        }
      } catch (InvalidInputException iie) {
        LoggingFW.log(40000, this, "Unable to save. " + iie.getMessage());
        request.setAttribute("errorMessage", "Internal server error. Could not save.");
      }
      showAdvancedConfig();
    }
    else if ((command != null) && (command.equals("fbdn"))) {
      showBaseDnLookup();
    }
    else if ((command != null) && (command.equals("showPlex"))) {
      showPlexUsers();
    }
    else if ((command != null) && (command.equals("addPlex"))) {
      // Looks up the login; an unknown login only sets an error, and the user list is saved only
      // when the plex flag actually changes.
      String val = request.getParameter("login");
      UserHolder uh = UserManager.getInstance().fetchUserByLogin(val);
      if (uh == null) {
        request.setAttribute("errorMessage", "Invalid user. Enter a valid login ID");
      } else {
        if (!uh.isPlex()) {
          uh.setPlex(true);
          UserManager.getInstance().save();
        }
      }
      showPlexUsers();
    }
    else if ((command != null) && (command.equals("delPlex"))) {
      String val = request.getParameter("login");
      UserHolder uh = UserManager.getInstance().fetchUserByLogin(val);
      if (uh == null) {
        // The login is echoed inside the message, so it is passed through escapeHtml first.
        request.setAttribute("errorMessage", "Invalid user. No user exist in the system matching <u>" + escapeHtml(val) + "</u>");
      } else {
        if (uh.isPlex()) {
          uh.setPlex(false);
          UserManager.getInstance().save();
        }
      }
      showPlexUsers();
    }
    else {
      showAdvancedConfig();
    }
    return true;
  }
  
  /**
   * Replaces &, <, >, double quote and single quote with HTML entities, and returns an empty
   * string for null; e.g. a<b becomes a&lt;b.
   */
  private static String escapeHtml(String value)
  {
    if (value == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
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
  
  /**
   * Lists only users whose plex flag is set and renders Plex.jsp; unlike showAdvancedConfig,
   * enablePublicLinks is passed as the raw setting string rather than checkbox text.
   */
  private void showPlexUsers()
  {
    request.setAttribute("enablePublicLinks", AppConfig.getInstance().getStringValue("enablePublicLinks", "true"));
    
    List users = UserManager.getInstance().getUsers();
    // The initial capacity is only a size guess; the list grows as needed.
    List plexUsers = new ArrayList(users.size() / 2 + 2);
    for (int i = 0; i < users.size(); i++) {
      if (((UserHolder)users.get(i)).isPlex()) {
        plexUsers.add((UserHolder)users.get(i));
      }
    }
    request.setAttribute("users", plexUsers);
    dispatchToJsp("Plex.jsp");
  }
}
