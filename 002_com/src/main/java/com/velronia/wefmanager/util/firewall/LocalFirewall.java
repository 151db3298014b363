/*
 * Checks and configures the Windows firewall for the ports in AppConfig by running PowerShell
 * scripts bundled as classpath resources. runScript copies a script to a temporary .ps1 file,
 * fills in variables, runs it and turns its stdout into name-value pairs, and callers act on the
 * result code. configurePorts drives the flow: isFirewallEnabled must report 1, then
 * ensurePortOpen asks checkPort for each port's status and either enables an existing rule or adds
 * a new one. On Windows versions below 6.0 the XP variant of each script is chosen.
 */
package com.velronia.wefmanager.util.firewall;

import com.velronia.commons.util.text.NameValuePairs;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.PowerShell;
import com.velronia.commons.util.CommonUtils;
import com.velronia.commons.util.TempFileManager;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;

public final class LocalFirewall {

    /**
     * 
     * @param portToTest
     * @return the result code of the check script. -1 = Powershell not found.
     */
    public final int checkPort(int portToTest) {
    	
		if (!PowerShell.getInstance().isAvailable()) {
			return -1;
		}
    	Hashtable scriptVariables = new Hashtable();
    	scriptVariables.put("PortNumber", String.valueOf(portToTest));
    	// A version below 6.0, such as 5.1, selects checkPortXP.ps1; 6.0 and above select
    	// checkPort.ps1.
    	ScriptResult sr = runScript(OSInfo.getVersion() < 6.0f ? "sResources/checkPortXP.ps1" : "sResources/checkPort.ps1", scriptVariables);
    	// Besides the script's exit code, runScript can yield -3 when the resource is missing and
    	// -4 when it cannot be read or written.
    	return sr.getResultCode();
    }
    
    private static LocalFirewall instance = null;
    public static LocalFirewall getInstance() {
        if (instance == null) {
        	instance = new LocalFirewall();
        }
        return instance;
    }
    private LocalFirewall() {
        
    }

    /**
     * Null input gives null. Lines starting with # are dropped and the rest rejoined with CRLF
     * before NameValuePairs parses them; an IOException keeps the lines read so far.
     */
    private static NameValuePairs parseOutput(String output) {
    	if (output == null) {
    		return null;
    	}
		LineNumberReader lnr = new LineNumberReader(new StringReader(output));
		
		String line;
		StringBuffer sb = new StringBuffer();
        
		try {
			while(( line = lnr.readLine()) != null) {
				if (line.startsWith("#")) {
					// skip comments
				} else {
					sb.append(line).append("\r\n");
				}
			}
		} catch (IOException e) {
			// stop reading on error
		}
        return  new NameValuePairs(sb.toString());

    }
    
    
    
    /**
     * Runs a bundled Powershell script and parses its output.
     * @param scName Resource path of the script
     * @param variables Variables to replace within the text, may be null
     * @return
     */
	private ScriptResult runScript(String scName, Hashtable variables) {

    	// PowerShell is given a file path, so the resource text is first written to this temp
    	// file.
    	File fPsAdd = TempFileManager.getInstance().createTempFile("psScr", false, ".ps1");

    	URL url;
    	if ((url = this.getClass().getClassLoader().getResource(scName)) == null) {
    		return new ScriptResult(-3);
    	}
    	
		try {
			String s1 = CommonUtils.readStream(url.openStream());
			if (variables != null) {
				// Values in the map replace markers in the script text using the ^^ delimiter; a
				// null map runs the script text unchanged.
				s1 = CommonUtils.replaceVariables(s1, variables, "^^");
			}
			CommonUtils.writeFile(fPsAdd, s1);
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read " + scName + ". Error: " + e);
    		return new ScriptResult(-4);
		}
    	
    	
    	String scPath = fPsAdd.getAbsolutePath();
    	StringBuffer stdout = new StringBuffer();
    	StringBuffer stderr = new StringBuffer();

    	int errorCode = PowerShell.getInstance().execute(scPath, stdout, stderr, true);
    	// Stdout is logged at level 30000 when the exit code is 0 and at 10000 otherwise; stderr
    	// is logged at 10000 in both cases.
    	if (errorCode == 0) {
    		LoggingFW.log(30000, "ps_stdout", stdout.toString());
    	} else {
    		LoggingFW.log(10000, "ps_stdout", stdout.toString());
    	}
		LoggingFW.log(10000, "ps_stderr", stderr.toString());

		NameValuePairs nvp =  parseOutput(stdout.toString());
		
		fPsAdd.delete();

		
		return new ScriptResult(errorCode, nvp);
	}
	

	/**
	 * Returns the firewall status code: 1 if the firewall is enabled, -2 if not running on Windows,
	 * -1 if Powershell is not found.
	 * @return
	 */
	public final int isFirewallEnabled() {
		// The OS is tested before PowerShell, so a non-Windows host gets -2 even when PowerShell
		// is absent.
		if (!OSInfo.isWindows()) {
			return -2;
		}
		
    	if (!PowerShell.getInstance().isAvailable()) {
    		return -1;
    	}
    	
    	ScriptResult sr = runScript("sResources/isFirewallEnabled.ps1", null);
    	return sr.getResultCode();

	}
	
    /**
     * Ensure that the specified port is open. A port with a disabled rule gets enabled,
     * a port without a rule gets a new rule.
     * @param ruleName
     * @param portToOpen
     */
    private void ensurePortOpen(String ruleName, int portToOpen) {

    	// A zero or negative port counts as not configured; configurePorts passes -1 when a key is
    	// missing from AppConfig.
    	if (portToOpen <= 0) {
    		return;
    	}
    	
    	int fwPortStatus = checkPort(portToOpen);
		// Status 4 leads to enablePort, which counts as success only on code 3; status 2 leads to
		// the add-rule script, success only on code 1. Statuses 102, 103 and 104 are only logged,
		// and any other status, including -1 from a missing PowerShell, changes nothing.
		if (fwPortStatus == 4) {
    		LoggingFW.log(20000, this, "Attempting to enable port " + portToOpen + " in local FW");
    		int fwStatus = enablePort(portToOpen);
    		if (fwStatus == 3) {
    			LoggingFW.log(20000, this, "Successfully enabled port " + portToOpen);
    		} else {
    			LoggingFW.log(30000, this, "Unable to configure local FW. Result code: " + fwStatus);
    		}
    	} else if (fwPortStatus == 2) {
    		LoggingFW.log(20000, this, "Attempting to open port " + portToOpen + " in local FW");

    		boolean success = false;
        	// If PowerShell is missing, success stays false and the failure is logged.
        	if (PowerShell.getInstance().isAvailable()) {
            	Hashtable variables = new Hashtable();
            	variables.put("RuleName", ruleName);
            	variables.put("PortNumber", String.valueOf(portToOpen));
            	ScriptResult result = runScript(OSInfo.getVersion() < 6.0f ? "sResources/addFWRuleXP.ps1" : "sResources/addFWRule.ps1", variables);
            	
            	if (result.getResultCode() == 1) {
            		success = true;
            	} else {
            		success = false;
            	}
            	
            }
    		if (success) {
    			LoggingFW.log(20000, this, "Successfully enabled port " + portToOpen);
    		} else {
    			LoggingFW.log(30000, this, "Unable to configure local FW. Result code: " + success);
    		}
    	} else if (fwPortStatus == 103 ||
    			fwPortStatus == 104 ||
    			fwPortStatus == 102) {
    		LoggingFW.log(20000, this, "Local firewall is disable. No change made.");
    	}
    }

    /**
    *  Enable the port for firewall
    * @return
    */
    private int enablePort(int portToOpen) {
		if (!PowerShell.getInstance().isAvailable()) {
	    	return -1;
		}
	    	
    	Hashtable variables = new Hashtable();
    	variables.put("PortNumber", String.valueOf(portToOpen));
    	
    	ScriptResult sr = runScript(OSInfo.getVersion() < 6.0f ? "sResources/enablePortXP.ps1" : "sResources/enablePort.ps1", variables);
    	
    	return sr.getResultCode();
    }

    
	public final void configurePorts() {
		int fwStatus = isFirewallEnabled();
		// Any status other than 1 is logged and stops configuration; for example 100 logs that the
		// firewall is disabled, and 42 logs an unexpected result.
		if (fwStatus != 1) {
			String msg;
			switch (fwStatus) {
				case -2:
					msg = "Not running on Windows OS";
					break;
				case -1:
					msg = "Powershell not found";
					break;
				case 100:
					msg = "Firewall is disabled";
					break;
				case 200:
					msg = "Firewall is enabled but no rules are allowed";
					break;
				case 1:
					msg = "Firewall is enabled";
					break;
				default:
					msg = "Unexpected result: " + fwStatus; 
					break;
			}
			LoggingFW.log(20000, this, msg);
			return;
		}
		
		// The three configured ports are checked in turn, each with its own rule name, which is
		// used only when a new rule has to be added.
		ensurePortOpen("SynaMan", AppConfig.getInstance().getIntValue("httpPort", -1));
		ensurePortOpen("SynaMan2", AppConfig.getInstance().getIntValue("httpPort2", -1));
		ensurePortOpen("SynaManSSL", AppConfig.getInstance().getIntValue("httpPortSSL", -1));
	}
	
}
