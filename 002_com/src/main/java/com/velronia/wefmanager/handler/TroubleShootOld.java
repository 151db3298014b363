/*
 * Runs a port reachability test. With st=runtest it sends the configured HTTP ports to the
 * discovery host's pscan operation and reads back one integer per port from the XML reply. It then
 * shows a pass page listing the open ports or a fail page listing the blocked ones. A parse error
 * shows an error message, and other VelroniaExceptions show PortBlocked.jsp. Any other st shows
 * TroubleShootHome.jsp. Every path returns false.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.XmlValueReader;

import java.util.List;

public class TroubleShootOld extends SynaManHandler {

	public boolean handle() {

		super.handle();

		String st = null;
		if ((st = request.getParameter("st")) != null && st.equals("runtest")) {

			int port1 = AppConfig.getInstance().getIntValue("httpPort", 0);
			int port2 = AppConfig.getInstance().getIntValue("httpPort2", 0);
			String ports = "";
			// Non-positive ports are skipped; for example, 8080 and 0 give "8080", while 8080 and
			// 8443 give "8080,8443".
			if (port1 > 0) {
				ports = String.valueOf(port1);
			}
			if (port2 > 0) {
				if (ports.length() > 0) {
					ports += ("," + port2);
				} else {
					ports = String.valueOf(port2);
				}
			}
			String xml = null;
			boolean allPortsOpen = true;
			String result = null;
			String url = Discovery.getDiscoveryHost() + "app?operation=pscan&pr=" + ports;
			try {
				// Ask the discovery host to probe each of the ports on this
				// computer
				xml = CommonUtils.readUrl(url);
				try {

					XmlValueReader xml_values = new XmlValueReader(xml);
					List values = xml_values.getValues(); // returns a list of
															// Integers
					String failedPorts = "";
					String openPorts = "";
					for (int k = 0; k < values.size(); k++) {
						// A negative value marks a failed port and is negated for display. For
						// example, [8080, -8443] gives openPorts "8080" and failedPorts "8443",
						// and further entries are joined with " and ".
						if (((Integer) values.get(k)).intValue() < 0) {
							allPortsOpen = false;
							if (failedPorts.trim().length() == 0) {
								failedPorts = "" + -1 * ((Integer) values.get(k)).intValue();
							} else {
								failedPorts += " and " + -1 * ((Integer) values.get(k)).intValue();
							}
						} else {
							if (openPorts.trim().length() == 0) {
								openPorts = "" + ((Integer) values.get(k)).intValue();
							} else {
								openPorts += " and " + ((Integer) values.get(k)).intValue();
							}
						}
					}
					// An empty reply list leaves allPortsOpen true, so the pass page is shown with
					// empty openPorts.
					if (allPortsOpen) {
						request.setAttribute("openPorts", openPorts);
						dispatchToJsp("TroubleShootPass.jsp");
					} else {
						request.setAttribute("failedPort", failedPorts);
						dispatchToJsp("TroubleShootFail.jsp");
					}

				} catch (InvalidInputException ex) {
					LoggingFW.log(40000, this, ex.getMessage(), ex);

					result = "An error occurred while communicating with the main server."
							+ " Please try submitting the request again.";
					this.displayError("Error", result);
				}
			} catch (VelroniaException ex) {
				dispatchToJsp("PortBlocked.jsp");
			}
			return false;

		} else {
			dispatchToJsp("TroubleShootHome.jsp");
		}

		return false;
	}

}
