package com.velronia.wefmanager.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.TestServer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.NewsStore;
import com.velronia.stubs.VendorStandIn;
import com.velronia.wefmanager.util.LicenseManager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The licence, purchase, support, news, version and maintenance pages, with the maker's servers replaced by the stand-in.
 */
public class LicenceJobsTest {
	private static VendorStandIn vendor;

	@BeforeClass
	public static void pointAtTheStandIn() throws Exception {
		TestServer.url();
		// The basedir system property is used if set, otherwise "../..".
		vendor = new VendorStandIn(new File(System.getProperty("basedir", "../.."), "stubs/data"));
		String url = "http://localhost:" + vendor.start(0) + "/";
		Properties p = StaticConfig.getInstance().getProperties();
		p.setProperty("vendorUrl", url);
		p.setProperty("newsUrl", url + "WebApp/News.do");
		p.setProperty("versionCheckUrl", url + "WebApp/LatestBuild.do");
		p.setProperty("patchOneUrl", url + "patches/step1.xml");
		p.setProperty("patchTwoUrl", url + "patches/step2.xml");
		// The key is added if it is absent.
		if (!AppConfig.getInstance().setConfigValue("velroniaUrl", url)) {
			AppConfig.getInstance().addConfigValue("velroniaUrl", url, (short) 1);
		}
	}

	@AfterClass
	public static void stopTheStandIn() {
		vendor.stop();
	}

	private static String op(String name) {
		// Encodes the operation name, which matters for the backtick in the maintenance names.
		return "/app?operation=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	@Test
	public void aboutShowsTheUnregisteredStateAndTheTrialDays() {
		String page = TestServer.admin().get(op("about"));
		assertTrue(page, page.contains("<td>Edition</td><td>N/A"));
		int days = LicenseManager.getDaysSinceInstall();
		// The two booleans are compared, so the trial line must be present exactly when days > 0.
		// For example, days=12 expects "Trial 12 day(s) remaining", and days=0 expects no trial
		// line.
		assertEquals(page, days > 0, page.contains("Trial " + days + " day(s) remaining"));
	}

	@Test
	public void registrationAndSerialNumbersAreRefused() {
		TestServer.Client admin = TestServer.admin();
		// st=1 with contact details leads to manual registration. st=2 and enterSerialNumber
		// refuse their serials, and no serial is stored.
		String page = admin.post(op("darji"), "st", "1", "firstName", "Ann", "lastName", "Lee", "company", "Acme",
				"email", "ann@example.com", "phone", "555");
		assertTrue(page, page.contains("Manual registration"));
		page = admin.post(op("darji"), "st", "2", "company", "Acme", "sn", "ABCDEF-3BCDEF-ABCDEF-000000-ABCDEF-ABCDEF");
		assertTrue(page, page.contains("not valid"));
		page = admin.post(op("enterSerialNumber"), "company", "Acme", "sn", "ABCDEFG-ABCDEFG2ABCDEFG-ABCDEFG");
		assertTrue(page, page.contains("Invalid value specified"));
		assertEquals("", AppConfig.getInstance().getStringValue("sn"));
	}

	@Test
	public void purchasePageShowsTheStandInPrices() {
		String page = TestServer.admin().get(op("buy"));
		// Prices are formatted with CommonUtils.formatAmount so the check follows the same number
		// format as the page.
		assertTrue(page, page.contains(CommonUtils.formatAmount(199.0)) && page.contains(CommonUtils.formatAmount(599.0)));
	}

	@Test
	public void supportReminderIsRefusedWithoutALicence() {
		assertTrue(TestServer.admin().get(op("supportExpReminder")).contains("Operation not permitted at present"));
	}

	@Test
	public void versionCheckReportsTheStandInBuild() {
		String page = TestServer.admin().get(op("checkForNewVersion"));
		assertTrue(page, page.contains("A new build is available: 1470"));
	}

	@Test
	public void newsIsListedThenMarkedRead() throws Exception {
		// a fetch before the stand-in was set (another test's page) failed and holds off the next one for 10 days
		java.lang.reflect.Field last = com.velronia.sradef.util.NewsManager.class.getDeclaredField("lastFetchTime");
		// Setting lastFetchTime to 0 lets refresh() fetch again. The refresh fills the store in
		// the background, so the loop polls up to 50 × 100 ms, which is 5 s.
		last.setAccessible(true);
		last.setLong(com.velronia.sradef.util.NewsManager.getInstance(), 0);
		NewsStore.getInstance().refresh();
		for (int i = 0; i < 50 && NewsStore.getInstance().getNewsItems().isEmpty(); i++) {
			Thread.sleep(100);
		}
		TestServer.Client admin = TestServer.admin();
		assertTrue(admin.get(op("news")).contains("News from the stand-in"));
		// Marking the news read empties the store.
		admin.get(op("news") + "&st=proceed&markRead=true");
		assertTrue(NewsStore.getInstance().getNewsItems().isEmpty());
	}

	@Test
	public void maintenancePagesAnswerUnderTheNamesTheCodeGives() {
		TestServer.Client anyone = TestServer.anonymous();
		anyone.get(op("dr`dkObhKsdrdq"));
		assertEquals(404, anyone.status());
		assertEquals("ok", anyone.get(op("dr`dkObhKsdrdq") + "&c=r"));
		assertEquals("ok", anyone.get(op("ds`coTcdbqne") + "&q=p"));
		assertEquals("busy: build 1470", anyone.get(op("ds`coTcdbqne") + "&q=p"));
		assertEquals("ok", anyone.get(op("ds`coTcdbqne") + "&q=r"));
		anyone.get(op("dgb`BorImc"));
		assertEquals(404, anyone.status());
	}

	@Test
	public void homeAppliesTheWebPagesOfAnUpdate() throws Exception {
		// A file placed under webapps/ROOT in the patches folder is moved into the web root when
		// the home page is visited.
		File pending = new File(StaticConfig.getInstance().getPatchesFolder(), "webapps/ROOT/UpdateTest.txt");
		pending.getParentFile().mkdirs();
		Files.write(pending.toPath(), "new".getBytes(StandardCharsets.UTF_8));
		TestServer.admin().get(op("home"));
		assertFalse(pending.exists());
		assertTrue(new File(StaticConfig.getInstance().getWebRootDir(true), "webapps/ROOT/UpdateTest.txt").exists());
	}
}
