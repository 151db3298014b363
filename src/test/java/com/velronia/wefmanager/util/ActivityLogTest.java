/*
 * Checks the shared ActivityLog list. An entry last active eleven minutes ago is dropped when the
 * next activity is recorded. A second record from the same session replaces that session's entry.
 * The list keeps at most eleven entries, newest first. Each request is a pair of dynamic proxies,
 * so each call carries only a session id.
 */
package com.velronia.wefmanager.util;

import static org.junit.Assert.assertEquals;

import com.velronia.wefmanager.bean.ActivityHolder;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class ActivityLogTest {

	/**
	 * The request's getSession returns a session whose getId returns id. Every other call on
	 * either proxy returns null.
	 */
	private static HttpServletRequest requestOfSession(final String id) {
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> m.getName().equals("getId") ? id : null);
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? session : null);
	}

	@Test
	public void keepsNewestEntryPerSessionAndAtMostEleven() throws Exception {
		ActivityLog log = ActivityLog.getInstance();
		List list = log.getActivities();
		// ActivityLog is a singleton shared by all tests, so the list is emptied first. The test
		// relies on getActivities returning the log's live list: it clears that list, ages an
		// entry in it and reads sizes from it.
		list.clear();
		log.recordActivity(requestOfSession("s1"), "10.0.0.1", "bob", "DOWNLOAD", "Downloading a.txt");
		((ActivityHolder) list.get(0)).setLastActivityAt(System.currentTimeMillis() - 11 * 60 * 1000);
		log.recordActivity(requestOfSession("s2"), "10.0.0.2", "amy", "UPLOAD", "Uploaded to /x");
		assertEquals("a stale entry is dropped", 1, list.size());

		log.recordActivity(requestOfSession("s2"), "10.0.0.2", "amy", "DOWNLOAD", "Downloading b.txt");
		assertEquals(1, list.size());
		assertEquals("Downloading b.txt", ((ActivityHolder) list.get(0)).getData());

		for (int i = 0; i < 12; i++) {
			// The pause keeps the record times apart, so the newest-first order checked below does
			// not rest on equal times.
			Thread.sleep(2);
			log.recordActivity(requestOfSession("n" + i), "10.0.1." + i, "u" + i, "FILE_LIST", "Viewing /");
		}
		// Amy's entry plus twelve new sessions make thirteen, and eleven are kept. So n11 is first
		// and n1 is last, and n0 and amy's entry were dropped as the oldest.
		assertEquals(11, list.size());
		assertEquals("newest first", "n11", ((ActivityHolder) list.get(0)).getSessionId());
		assertEquals("n1", ((ActivityHolder) list.get(10)).getSessionId());
	}
}
