/*
 * Runs an HTTP port reachability test through the discovery host. With st=runtest, it builds a
 * comma-separated list of the configured ports, fetches the host's pscan page, reads the returned
 * integers and shows a pass or fail page. Any other request shows TroubleShootHome.jsp. Every path
 * returns false.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.XmlValueReader;

import java.util.List;

/**
 * Provides controlled access to troubleshooting facility. Current features allow admin
 * to run port access test for HTTP port.
 */
public class TroubleShoot extends SynaManHandler {
	
	public boolean handle(){
		super.handle();
		String jp = null;
		if ((jp = request.getParameter("st")) != null && jp.equals("runtest")){
			// Access the port scan URL and analyze the response

			// Determine the port number
			int port1 = AppConfig.getInstance().getLongValue("httpPort", 0); // Primary port
			int port2 = AppConfig.getInstance().getLongValue("httpPort2", 0); // Secondary port

			// Ports of 0 or below are left out. For example, httpPort 80 with httpPort2 8080 gives
			// "80,8080", only httpPort2 443 gives "443", and neither gives an empty list.
			String portsList = "";
			if (port1 > 0){
				portsList = String.valueOf(port1);
			}
			if (port2 > 0){
				if (portsList.length()>0){
					portsList += "," + port2;
				} else{
					portsList = String.valueOf(port2);
				}
			}
			
			String pageURL = Discovery.getDiscoveryHost() + "app?operation=pscan&pr=" + portsList;
			try {
				// A VelroniaException from this fetch leads to PortBlocked.jsp, while an
				// InvalidInputException from reading the response leads to the generic error page.
				String urlData = CommonUtils.fetchUrl(pageURL);
				try {
					// Check if port test was successful
					
					XmlValueReader psResult = new XmlValueReader(urlData);
					List ports = psResult.getValues();
		
					boolean success = true;
					String failedPorts = "", openPorts = "";
					for (int i=0; i<ports.size(); i++){
						// Each list entry must be an Integer. A negative value marks a failed
						// port, and its absolute value is reported; for example, values 80 and
						// -8080 give openPorts "80", failedPorts "8080" and success false.
						if (((Integer)ports.get(i)).intValue() < 0){
							success = false;
							// Entries are joined with " and "; for example, -80 and -443 give "80
							// and 443".
							if (failedPorts.trim().length() == 0){
								failedPorts = ((Integer)ports.get(i)).intValue()*-1 + "";
							} else{
								failedPorts += " and " + ((Integer)ports.get(i)).intValue() * -1;
							}
						} else{
							if (openPorts.trim().length() == 0){
								openPorts = ((Integer)ports.get(i)).intValue() + "";
							} else{
								openPorts += " and " + ((Integer)ports.get(i)).intValue();
							}
						}
					}
		
					// An empty result list leaves success true, so the pass page is shown with an
					// empty openPorts.
					if (success){
						// The test was successful
						request.setAttribute("openPorts", openPorts);
						dispatchToJsp("TroubleShootPass.jsp");
					} else{
						// The test failed
						request.setAttribute("failedPort", failedPorts);
						dispatchToJsp("TroubleShootFail.jsp");
					}					
					return false;
					
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
					displayError("Error", "An error occurred while communicating with the main server. Please " +
					"try submitting the request again.");
					return false;					
				}
				
			} catch (VelroniaException e) {
				// The port scan page could not be fetched, so the ports are probably blocked
				dispatchToJsp("PortBlocked.jsp");
				return false;
			}


		} else{
			dispatchToJsp("TroubleShootHome.jsp");
		}
		return false;
	}
}
