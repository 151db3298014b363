/*
 * Asks the vendor's ProductCost.do for a price, parses the plain-text reply as a double and turns
 * every failure into -1.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.ResourceDirector;

/**
 * Fetches product prices from the vendor's store.
 * Product codes: 28 Professional, 33 Enterprise, 34 upgrade to Enterprise.
 */
public final class PriceFetcher {

	/**
	 * @return the price of qty units of the product, or -1 when it cannot be fetched
	 */
	public double getCost(int productCode, int qty) {
		// Example: product 33 with quantity 2 asks for ProductCost.do?pid=33&qty=2 under the
		// vendor URL.
		String url = ResourceDirector.getInstance().getVendorUrlAndPath(false) + "ProductCost.do?pid=" + productCode + "&qty=" + qty;
		try {
			// A non-numeric reply fails in parseDouble and is caught as a RuntimeException below,
			// so callers only ever see -1.
			return Double.parseDouble(CommonUtils.fetchUrl(url).trim());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to fetch the price of " + productCode + ". " + e.getMessage());
		} catch (RuntimeException e) {
			LoggingFW.log(40000, this, "Invalid price of " + productCode + ". " + e.getMessage());
		}
		return -1;
	}
}
