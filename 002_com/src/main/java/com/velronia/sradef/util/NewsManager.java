/*
 * Holds the news items filled in by NewsFetchTask, and the read state kept in the app config under
 * "ReadNewsId" as comma-separated ids. getUnreadNews starts a fetch thread whenever none is
 * running, then returns straight away with the current in-memory items whose ids are not listed.
 * Results of that fetch therefore show up only on a later call. markNewsAsRead appends every
 * current id to the config list and saves it. The three setters feed the fetch URL, and any value
 * not set before a fetch goes out as null or 0.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlReader;
import com.velronia.sradef.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class manages news fetched from the vendor's web site. Data is
 *  periodically fetched and stored in this class. The unread news is handed
 *  out for consumption by the user. This is a singleton class.
 */
public final class NewsManager extends XmlReader {

	private static NewsManager instance = null;	             // singleton instance
	
	/**
	 * Zero means no fetch has been recorded. NewsFetchTask compares this value against the ten-day
	 * window.
	 */
	long lastFetchTime = 0;               // Last fetch attempt time
	/**
	 * Written only by NewsFetchTask, and read here to avoid starting a second task.
	 */
	boolean fetching = false;             // Is currently fetching news?
	
	/**
	 * This raw list holds NewsItem objects and is cleared and refilled by each successful fetch.
	 */
	List newsItems = new ArrayList();       // List of all News Items fetched

	String clientInfo;                    // Client information sent during web fetch
	int appId;                            // Application id sent during web fetch
	int buildNumber;
	
	public static NewsManager getInstance () {
		if (instance == null) {
			instance = new NewsManager ();
		}
		return instance;
	}
	
	private NewsManager () {}
	
	/**
	 *  Triggers news fetching if necessary, and returns unread news
	 */
	public List getUnreadNews () {
		// A thread starts on every call while no fetch is running, but the task returns at once
		// within ten days of the last fetch.
		if (!fetching) {
			final Runnable task = new NewsFetchTask (this);
			new Thread (task).start ();
		}
		
		final String readNewsIds = AppConfig.getInstance().getStringValue ("ReadNewsId", "");
		final List unreadItems = new ArrayList (newsItems.size());
	
		/*
		 *  If there are no readNewsId's in config, return all news items in memory
		 */
		if (readNewsIds == null || readNewsIds.trim().length() == 0) {
			unreadItems.addAll (newsItems);
		
		/*
		 *  Else, subtract readNewsId's from news items in memory and return the rest
		 */
		} else {
			// For example, "3,7,x" gives [3, 7]; tokens that are not numbers are ignored.
			final TokenList tokens = new TokenList (readNewsIds, ",");
			final List readNewsIdsList = new ArrayList (tokens.size());
            for (int i = 0; i < tokens.size(); i++) {
                try {
                    readNewsIdsList.add(new Integer( tokens.getToken(i)));
                } catch (final NumberFormatException nfe) {
                    // ignore
                }
            }
            
			for (int i = 0; i < newsItems.size(); i++) {
				// contains compares Integer values with equals, so an item with id 7 is hidden
				// when 7 is listed.
				if (!readNewsIdsList.contains (new Integer (((NewsItem) newsItems.get(i)).getId()))) {
					unreadItems.add ((NewsItem) newsItems.get(i));
				}
			}
		}
		
		return unreadItems;	}
	
	/**
	 *  Marks news as read by updating the local configuration. 
	 */
	public void markNewsAsRead () {
		final String readNewsIds = AppConfig.getInstance().getStringValue ("ReadNewsId", "");
		final StringBuffer sb = new StringBuffer ();
		// Builds, for example, "3,7" from items with ids 3 and 7.
		for (int i = 0; i < newsItems.size(); i++) {
			if (i > 0) {
				sb.append (",");
			}
			sb.append (((NewsItem) newsItems.get (i)).getId());
		}
		
		final String newReadNewsId;
		if (readNewsIds == null || readNewsIds.trim().length() == 0) {
			newReadNewsId = sb.toString();
		} else {
			// Ids already listed are appended again, so an existing "3" with items 3 and 7 becomes
			// "3,3,7".
			newReadNewsId = readNewsIds + "," + sb.toString();
		}
		
		try {
			// When setting the value fails, the key is added instead and the config is saved
			// either way.
			if (!AppConfig.getInstance().setConfigValue ("ReadNewsId", newReadNewsId)) {
				AppConfig.getInstance().addConfigValue ("ReadNewsId", newReadNewsId, (short) 1);
			}
			AppConfig.getInstance().saveConfig ();
		} catch (final InvalidInputException e) {
			LoggingFW.log (40000, this, e.getMessage(), e);
		}
	}
	
    /**
     * Application id sent during web fetch
     */
    public void setAppId(int appId) {
        this.appId = appId;
    }
    
    /**
     *  Build number
     */
    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }
    
	/**
	 * Client information sent during web fetch
	 */
    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }
}
