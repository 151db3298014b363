/*
 * Builds and sends the enhanced browser JNLP document, or dispatches to LoadEb.jsp when st is
 * "jsp". The JNLP comes from a template file in the config folder, and that file is downloaded
 * again when it is missing or more than a day old. handle collects replacement values for the code
 * base, the title bar and a per-request connection token, reads the template, and substitutes the
 * values through CommonUtils.replaceTokens with the "##" marker. It then writes the result with
 * JNLP and no-cache headers. downloadTemplate is called only from handle and logs its errors, so
 * an older template is still used when a refresh fails.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.auth.TokenGenerator;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.SessionManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;

/**
 * This class deals with sending the JNLP file to the client for sake of loading
 * the enhanced browser. The template, SynaManEB.tmpl in the config folder, has
 * tokens embedded into it. LoadEb is responsible for replacing the tokens with
 * appropriate values.
 */
public class LoadEb extends SynaManHandler {

  @Override
  public boolean handle() {

    // Show the JSP page when requested
    String st = request.getParameter("st");
    if (st != null && st.equals("jsp")) {
      dispatchToJsp("LoadEb.jsp");

    } else {

      File f = new File(StaticConfig.getInstance().getConfigFolder(), "SynaManEB.tmpl");

      // Download if it does not exist or if it is older than 1d
      if (!f.exists() || f.lastModified() < (System.currentTimeMillis() - 24 * 60 * 60 * 1000)) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. A template last modified 25 hours ago is downloaded
        // again, while one modified 2 hours ago is reused as it is.
        downloadTemplate(f);
      }

      // Checked again after the download attempt because downloadTemplate logs its errors and does
      // not rethrow them. With no local copy at all, the client gets a 404.
      if (!f.exists()) {
        LoggingFW.log(40000, this, "Unable to download/save " + f + ". Sending a 404");
        send404();
        return true;
      }

      String tbar = Brander.getInstance().getExplorerTitle();
      // Without a branded explorer title, both null and empty fall back to the fixed default text.
      if (tbar == null || tbar.isEmpty()) {
        tbar = "SynaMan Enhanced Browser";
      }

      String conp = null;
      Hashtable<String, String> repTable = new Hashtable<String, String>();
      repTable.put("CURRENT_HOST", getCodeBase());
      repTable.put("TBAR", tbar);

      String currLoggedInUser = worker.getLoggedInUser();
      // CONP becomes a generated token only when the logged-in login resolves to a UserHolder, and
      // is "NA" otherwise.
      UserHolder uh = UserManager.getInstance().fetchUserByLogin(currLoggedInUser);

      // Include the connection token only if a user is logged in
      if (uh == null) {
        repTable.put("CONP", "NA");

      } else {
        TokenGenerator tg = new TokenGenerator();

        // addSession runs before the code base is parsed as a URL. Its return value, not the raw
        // login, becomes the token's user name.
        try {
          // Add a user session record
          String userL = SessionManager.getInstance().addSession(worker.getLoggedInUser(), request.getRemoteAddr());

          tg.setServerUrl(new URL(getCodeBase()));
          tg.setUserName(userL);
          // The token's password field is the current time in milliseconds, not a stored
          // credential.
          tg.setPassword("" + System.currentTimeMillis());
          conp = tg.generateToken();
          repTable.put("CONP", conp);

        } catch (MalformedURLException e) {
          LoggingFW.log(40000, this, "Malformed URL: " + getCodeBase() + ", Error: " + e.getMessage());
          // When the code base cannot be parsed as a URL, CONP falls back to the same "NA" used
          // for anonymous requests.
          repTable.put("CONP", "NA");
        }
      }

      String content = null;
      try {
        content = CommonUtils.readFile(f);
      } catch (IOException e) {
        LoggingFW.log(40000, this, "Unable to read " + f + ". Sending a 404. " + e.getMessage());
        send404();
        return true;
      }

      // Every key in repTable must have a value. Hashtable rejects nulls, so getCodeBase and tbar
      // must be non-null before reaching this line.
      String answer = CommonUtils.replaceTokens(content, repTable, "##");

      // Set header and dispatch
      response.setHeader("Content-Disposition", "filename=\"EnhancedBrowser.jnlp\"");
      response.setContentType("application/x-java-jnlp-file");
      response.setHeader("Pragma", "no-cache");
      response.setHeader("Expires", "0");

      try {
        // Send answer to client
        ServletOutputStream out = response.getOutputStream();
        // getBytes without an argument encodes with the platform default charset.
        out.write(answer.getBytes());
        out.flush();

      } catch (IOException ex) {
        LoggingFW.log(40000, this, "Unable to get the output stream for JNLP file. " + ex.getMessage());
      }
    }

    // Every path returns true, including the 404 and write-failure paths.
    return true;
  }

  /******************************************************************************
   * Download the template JNLP content and save it on the local disk. The
   * download uses a timeout of 4 seconds. Errors are logged and not rethrown.
   * 
   * @param targetFile
   *          Destination file to save
   *****************************************************************************/
  private void downloadTemplate(File targetFile) {
    // The template source is fixed, and the text is fetched with a 4000 ms timeout.
    String urlP = "https://downloads.example/files/SynaManEB.txt";

    try {
      String s = CommonUtils.downloadText(urlP, 4000);
      // A null or empty download is ignored so that it never overwrites an existing template with
      // nothing.
      if (s == null || s.isEmpty()) {
        return;
      }
      CommonUtils.writeFile(targetFile, s);
    } catch (VelroniaException e) {
      LoggingFW.log(40000, this, "Unable download JNLP file for Enhanced browser. " + e.getMessage());
    }
  }
}
