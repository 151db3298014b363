/*
 * Logs the user out by sending a redirect to /app and then invalidating the current HTTP session.
 * If the redirect fails, the failure is logged and the session is still invalidated.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.base.BaseHandler;

import java.io.IOException;

import javax.servlet.http.HttpSession;

/******************************************************************************
 * Logout handler. There is nothing that this handler depends on. It simply
 * invalidates the session and sends a redirect back to the caller.
 * 
 *****************************************************************************/
public class Logout extends BaseHandler {

  /****************************************************************************
   * Log the user out and invalidate the session
   ***************************************************************************/
  @Override
  public boolean handle() {
    try {
      response.sendRedirect("/app");
    } catch (IOException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }

    // getSession() creates a session when none exists, so invalidate always has a session to act
    // on.
    HttpSession session = request.getSession();
    session.invalidate();

    return true;
  }
}
