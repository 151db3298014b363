/*
 * Shows pending news before the user continues. Unless st is "proceed", the texts of the NewsStore
 * items are passed to NewsViewer.jsp; when there are no items, the request moves straight on.
 * proceed marks all news read when markRead is true, then forwards through worker to a target
 * obtained from CommonUtils.decodeString.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.util.NewsItem;
import com.velronia.sradef.util.NewsStore;

import java.util.ArrayList;
import java.util.List;

/*****************************************************************************
 * Handler that shows the news items, if any, before proceeding
 ****************************************************************************/
public class NewsPaper extends SynaManHandler {

  @Override
  public boolean handle() {
    super.handle();

    String action = request.getParameter("st");

    if (action != null && action.equalsIgnoreCase("proceed")) {
      // Mark the news as read if requested
      proceed();

    } else {

      List newsItems = NewsStore.getInstance().getNewsItems();
      
      // An empty list skips the viewer entirely, so the user goes straight to the next page.
      if (newsItems.size() != 0) {

        List content = new ArrayList(newsItems.size());
        for (int i = 0; i < newsItems.size(); i++) {
          // Only the text of each NewsItem is passed to the JSP, in store order.
          content.add(((NewsItem) newsItems.get(i)).getText());
        }
        this.request.setAttribute("news", content);
        dispatchToJsp("NewsViewer.jsp");
        
      } else {
        // No news is therefore go ahead and show the next page
        proceed();
      }
    }

    return true;
  }

  /************************************************************************************
   * Marks the news as read if requested and forwards the request to the next page
   **********************************************************************************/
  private void  proceed() {
    String markRead = null;
    // The comparison ignores case; any other value or a missing parameter leaves the news unread.
    if ((markRead = request.getParameter("markRead")) != null && markRead.equalsIgnoreCase("true")) {
      NewsStore.getInstance().markAllRead();
    }
    
    worker.forward(CommonUtils.decodeString("fhemnb"), request, response);
  }
}
