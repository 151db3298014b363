/*
 * Keeps no state: each method hands straight over to the NewsManager singleton, passing the
 * product id and build number under other names.
 */
package com.velronia.sradef.util;

import java.util.List;

/**
 * The news of the vendor's web site, as the application sees it: NewsManager fetches and keeps it.
 */
public final class NewsStore {

	private static NewsStore instance = null;

	private NewsStore() {}

	public static NewsStore getInstance() {
		if (instance == null) {
			instance = new NewsStore();
		}
		return instance;
	}

	public void setProductId(int productId) {
		NewsManager.getInstance().setAppId(productId);
	}

	public void setBuildNumber(int buildNumber) {
		NewsManager.getInstance().setBuildNumber(buildNumber);
	}

	/**
	 * Client information sent with each fetch
	 */
	public void setFeedUrl(String feedUrl) {
		NewsManager.getInstance().setClientInfo(feedUrl);
	}

	/**
	 * Starts a fetch, unless news was fetched lately
	 */
	public void refresh() {
		// Same call as getNewsItems with the result dropped, so any fetch that getUnreadNews
		// starts is the only effect.
		NewsManager.getInstance().getUnreadNews();
	}

	/**
	 * @return the unread news items (NewsItem)
	 */
	public List getNewsItems() {
		return NewsManager.getInstance().getUnreadNews();
	}

	public void markAllRead() {
		NewsManager.getInstance().markNewsAsRead();
	}
}
