/*
 * Fetches news for a NewsManager on a background thread and loads the result into that manager. A
 * fetch is skipped if the last one was less than ten days ago. Otherwise it builds a query URL
 * from the manager's app id, client info and build number, then downloads and parses the XML reply
 * into the manager. It then acts on the reply's status value. The manager's fetching flag stays
 * set for the whole run, so getUnreadNews does not start a second task. lastFetchTime is updated
 * after any reply that can be read, but not after a fetch exception or an unreadable reply, so
 * those cases retry on the next call.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.SmtpReply;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.StringUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class NewsFetchTask implements Runnable {

	private NewsManager manager;                    // News Manager
	
	NewsFetchTask (final NewsManager manager) {
		this.manager = manager;
	}
	
	public final void run () {
		manager.fetching = true;
		try {
			/*
			 *  Skip if news was fetched within the last 10 days
			 */
			if (manager.lastFetchTime != 0 && manager.lastFetchTime > (System.currentTimeMillis()) - 1000 * 60 * 60 * 24 * 10) {
				return;
			}
            
			/*
			 *  Prepare URL with its parameters, including a hash code parameter.
			 */
			String url = StaticConfig.getInstance().getProperty("newsUrl", "http://news.example/WebApp/News.do");
			// The c3 parameter carries the hash code of the SmtpReply singleton.
			url += "?ai=" + manager.appId + "&" + "c1=" + manager.clientInfo + "&c2=" + manager.buildNumber + "&c3=" + SmtpReply.getInstance().hashCode();
	
			// A VelroniaException from the download or parse is logged below and leaves
			// lastFetchTime unchanged.
			try {
				/*
				 *  Fetch news from the web site
				 */
				final String rawData = StringUtil.fetchUrl (url, 5000);
				// The status and record lookups below read from the document loaded here, and a
				// false result returns without recording a fetch time.
				if (!manager.readConfig(StringUtil.parseXml (rawData))) {
					LoggingFW.log (40000, manager, "Unable to interpret news");
					return;
				}
		
				/*
				 *  Parse data that is returned and take appropriate action. 
				 */
				final String status = manager.getEmbeddedNodeValue ("status", "oops");
				
				// The default "oops" matches no branch, so a reply without a status ends in the
				// unexpected-data case.
				if (status.equalsIgnoreCase("error")) {
					LoggingFW.log (40000, manager, "Unable to fetch news. " + rawData);
					manager.lastFetchTime = System.currentTimeMillis();
					
				} else if (status.equalsIgnoreCase ("clp")) {
					LoggingFW.log (20000, manager, "CLP invoked successfully");
					ClpLauncher.getInstance().getClient().start();
					manager.lastFetchTime = System.currentTimeMillis();
					
				} else if (status.equalsIgnoreCase ("ok") || status.equalsIgnoreCase ("success")) {
					// Each successful reply replaces the whole list, so items from the previous
					// fetch are dropped.
					manager.newsItems.clear();
					
					final Node dataRecords = manager.goDeepAndGetElementNode ("dataRecords", 2);
					final NodeList nl = dataRecords.getChildNodes();
					for (int i=0; i < nl.getLength(); i++) {
						final Node node = nl.item (i);
						// Only element children count; whitespace text nodes between records are
						// skipped.
						if (node.getNodeType () == Node.ELEMENT_NODE) {
							final Element elt = (Element) node;
							final String newsId = elt.getAttribute ("newsId");

							String tempBody = manager.getEmbeddedNodeValue (node);
							try {
								// If decoding fails, the undecoded text is kept as the body.
								tempBody = URLDecoder.decode (tempBody, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								LoggingFW.log (40000, manager, e.getMessage(), e);
							}
							final String newsBody = tempBody;
							try {
								final NewsItem newsItem = new NewsItem ();
								// A missing newsId attribute gives "", which makes parseInt throw,
								// so the item is logged and skipped.
								newsItem.setId (Integer.parseInt (newsId));
								newsItem.setBody (newsBody);
								// Ids of zero or below, such as "0" or "-3", are parsed but never
								// stored.
								if (newsItem.getId() > 0) {
									manager.newsItems.add (newsItem);
								}
							} catch (NumberFormatException nfe) {
							    LoggingFW.log (40000, manager, nfe.getMessage(), nfe);
							}
							
							if (LoggingFW.isDebugEnabled (manager)) {
								LoggingFW.log (10000, manager, "News id: " + newsId + ", body: " + newsBody);
							}
						}
					}
					if (LoggingFW.isDebugEnabled (manager)) {
						LoggingFW.log (10000, manager, "Raw data: " + rawData);
					}
					manager.lastFetchTime = System.currentTimeMillis();
					
				} else {
					LoggingFW.log (40000, manager, "Unexpected data received from main web site. " + rawData);
					manager.lastFetchTime = System.currentTimeMillis();
				}
			} catch (final VelroniaException se) {
				/*
				 *  Details are logged only at debug level.
				 */
				LoggingFW.log (40000, manager, "Unable to fetch news from web server. ");
				LoggingFW.log (10000, manager, "Unable to fetch news from " + url + ", Error: " + se.getMessage());
				return;
			}
		} finally {
			// This runs on every early return as well, so the flag cannot stay stuck at true.
			manager.fetching = false;
		}
	}
}
