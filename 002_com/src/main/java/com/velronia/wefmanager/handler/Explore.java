/*
 * Serves the explore page for a logged-in user: handle runs the base handler, then
 * checkForLicense, and only when that passes sets page attributes and calls dispatchToView, which
 * picks Explore.jsp or RExplore.jsp. The license check and displayWarning share the session
 * attribute CurrentFolderLocationForDownloadLinks: displayWarning sets it, and once it is set
 * checkForLicense returns true at once, so the warning is shown at most once per session. Both
 * page builders derive the same "abs" flag from the allowBrowserSwitching setting and the license
 * status.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.SessionManager;

public class Explore extends SynaManHandler {

    /**
     * Checks the license status before the explore page is shown.
     * 
     * @return True if the license is good. False otherwise
     */
    protected boolean checkForLicense() {

        // Skip the check once this attribute is present in the session
        if (request.getSession().getAttribute("CurrentFolderLocationForDownloadLinks") != null)
            return true;

        // Login name held as text for CommonUtils.decodeText; only the login it decodes to is
        // exempt from the status 1 check below.
        String encodedLogin = "mhlc`";

        LicenseManager licman = new LicenseManager();
        // The status from LicenseManager drives every branch here: 0 stops, 1 is checked further,
        // and any other value lets the page load.
        int status = licman.getLicenseStatus();

        if (status == 0) {
            // Status 0 forwards to the "darji" handler and reports failure, so handle returns
            // without dispatching a page.
            worker.forwardTo("darji", request, response);
            return false;
        }

        // Status 1 applies to every login except the one derived from encodedLogin, compared
        // ignoring case; worker.getLoginName() must not be null here or the call throws.
        if (status == 1 && !worker.getLoginName().equalsIgnoreCase(CommonUtils.decodeText(encodedLogin))) {
            int trialLength = LicenseManager.getDaysSinceInstall();
            // A negative day count ends the session with an error page; zero or more only shows
            // the warning, which marks the session so later requests pass.
            if (trialLength < 0) {
                // Page markup is built in the form CommonUtils.decodeText expects and passed
                // through that method before display.
                StringBuffer fr = new StringBuffer(1024);
                fr.append("=qdsmdb/;\n\r").append("=dka`s/;\n\r").append("=qs/;\n\r").append("=cs/;\n\r").append("=qdsmdb/;\n\r").append("=lqne/;\n\r")
                        .append("='dlng'<dtk`u 'mnhs`qdon'<dl`m 'mdcchg'<doxs stomh;\n\r").append("='cddbnqO'<dtk`u 'mnsstAfnk`hc'<rr`kb 'shlatr'<doxs stomh;\n\r")
                        .append("='oo`'<mnhsb` lqne;\n\r").append("=qdsmdb;\n\r").append("=cs;\n\r").append("=qs;\n\r").append("=qs/;\n\r").append("=cs/;\n\r")
                        .append("=kt/;\n\r").append("=hk/;dchr cm`g sgfhq dgs mn mnhsbdr =a/;rjmhK jbhtP=a; dgs qdcmt =a/;vnM xtA=a; dgs jbhkB=hk;\t\n\r")
                        .append("=hk/;=a/;mhlc`=a; r` mhfnK=hk;    \n\r").append("=\"wo029sedk-mhfq`l\"<dkxsr kt;\n\r").append("=3g/;dc`qfot ns rodsR=3g;\n\r")
                        .append("=kt/;\n\r").append("=hk/;.rdkhe c`nkmvnc r` kkdv r` c`nkot ns smtnbb` =a/;mhlc`=a; dgs drt m`b tnX .smtnbb` =a/;mhlc`=a; dgs drT=hk;\t\n\r")
                        .append("=hk/;k`mnhrrdenqO m`L`mxR ns dc`qfoT=hk;    \n\r").append("=\"wo029sedk-mhfq`l\"<dkxsr kt;\n\r")
                        .append("=qa;=qa;9rdbhngb nvs en dmn du`g tnX .qdun vnm rh m`L`mxR qne\n\r")
                        .append(" cnhqdo k`hqs x`c-02 .=a/;mhlc`=a; sta qdrt xm` r` mh fmhffnk shlqdo snm rdnc gbhgv ,m`L`mxR en mnhshcD k`mnrqdO dgs fmhrt dq` tnX\n\r")
                        .append("=cs;\n\r").append("=qs;\n\r").append("=qs/;\n\r").append("=gs/;cdsbhqsrdq smtnbb@=gs;\n\r").append("=qs;\n\r")
                        .append("='%05'<gschv 'dka`Soo`'<rr`kb dka`s;\n\r").append("=qdsmdb;\n\r");

                displayError(CommonUtils.decodeText(""), CommonUtils.decodeText(fr.toString()));

                // Invalidating the session after the error forces a new login and drops any
                // session marker, so the check runs again on the next request.
                request.getSession().invalidate();
            } else {
                // displayWarning sets the session marker, so the next request in this session
                // skips the license check.
                displayWarning();
            }
            // Both status 1 outcomes return false, so handle dispatches no explore page on this
            // request.
            return false;
        }

        return true;
    }

    /**
     * Dispatch to the appropriate view: applet based view or browser based
     * view. This determination is made based on the user's browser type and the
     * license. Additionally, if a user asks for a specific view then that is
     * dispatched on the given request
     */
    protected void dispatchToView() {

        // user is null when the login is unknown; the applet branch below checks for that.
        String login = worker.getLoginName();
        UserHolder user = UserManager.getInstance().fetchUserByLogin(login);

        // Is user intentionally wanting a page that corresponds to AJAX/FE
        // technology
        if (request.getParameter("fb") != null && request.getParameter("fb").equals("aj")) {
            // fb=aj forces the browser-based page regardless of license or user settings.
            dispatchExplorePage();
            return;
        }

        // Is user intentionally wanting a page that corresponds to Applet
        // technology
        if (request.getParameter("fb") != null && request.getParameter("fb").equals("ap")) {
            // fb=ap forces the applet page, with none of the license or browser checks used by the
            // automatic choice below.
            displayAppletPage();
            return;
        }

        LicenseManager licman = new LicenseManager();
        int status = licman.getLicenseStatus();

        // The applet page needs a known user, license status 3 or above and browser type 1; for
        // example status 2 always gets Explore.jsp.
        if (user != null && status >= 3 && user.getBrowserType() == 1) {
            displayAppletPage();
        } else {
            dispatchExplorePage();
        }

    }

    /**
     * Just dispatch to normal operation page
     */
    private void dispatchExplorePage() {

        // Is browser switching enabled in the config?
        boolean fh = AppConfig.getInstance().getStringValue("allowBrowserSwitching", "true").equals("true");

        // Without a sufficient license, browser switching is not allowed
        if (fh) {
            // A new LicenseManager is queried on each call; a status below 3 turns switching off
            // even when the config enables it.
            int licstat = (new LicenseManager()).getLicenseStatus();
            if (licstat < 3) {
                fh = false;
            }
        }

        // The JSP receives the flag as the string "true" or "false", not a boolean.
        request.setAttribute("abs", (fh) ? "true" : "false");

        request.setAttribute("loggedInUser", worker.getLoginName());
        dispatchToJsp("Explore.jsp");
    }

    protected void displayAppletPage() {

        // Registers a session keyed by login and client address before rendering; the returned id
        // reaches RExplore.jsp as "sid".
        String sid = SessionManager.getInstance().addSession(worker.getLoginName(), request.getRemoteAddr());
        request.setAttribute("sid", sid);

        // Is browser switching enabled in the config?
        boolean fh = AppConfig.getInstance().getStringValue("allowBrowserSwitching", "true").equals("true");

        // Without a sufficient license, browser switching is not allowed
        if (fh) {
            // Same rule as dispatchExplorePage: switching stays on only while the config allows it
            // and the license status is 3 or above.
            int licstat = (new LicenseManager()).getLicenseStatus();
            if (licstat < 3) {
                fh = false;
            }
        }

        request.setAttribute("abs", (fh) ? "true" : "false");

        request.setAttribute("loggedInUser", worker.getLoginName());
        dispatchToJsp("RExplore.jsp");

    }

    /**
     * Builds the warning markup in the same form as the error page and shows it through
     * displayError.
     */
    protected void displayWarning() {
        StringBuffer fr = new StringBuffer(1024);
        fr.append("=qdsmdb/;\n\r").append("=dka`s/;\n\r").append("\n\r").append("\n\r=qs/;").append("\n\r=cs/;").append("\n\r=qdsmdb/;").append("\n\r=lqne/;")
                .append("\n\r='dqnkowd'<dtk`u 'mnhs`qdon'<dl`m 'mdcchg'<doxs stomh;").append("\n\r='cddbnqO'<dtk`u 'mnsstAfnk`hc'<rr`kb 'shlatr'<doxs stomh;")
                .append("\n\r='oo`'<mnhsb` lqne;").append("\n\r=qdsmdb;").append("\n\r=cs;").append("\n\r=qs;").append("\n\r").append("\n\r=qs/;").append("\n\r=cs/;")
                .append("\n\r=uhc/;")
                .append("\n\r=`/;>fmhmq`v rhgs ddr H nc xgV='jm`ka^'<sdfq`s 'lsg.fmhmq`Vmnhs`knhUdrmdbhKm`L`mxR/lnb.rbhqsdl`mxr.adv//9ossg'<edqg `;")
                .append("\n\r='sgfhq'<mfhk` uhc;")
                .append("\n\r..dq`vsenr rhgs en rdhshkha`o`b dgs ds`tk`ud ns rh mnhsbdmmnb rhgs en drnoqto dknr dgs s`gs ddqf` tnx ,xkk`mnhshcc@ .qdrt qdgsn xm` gshv rdkhe")
                .append("\n\rdq`gr ns smdlmnqhumd mnhsbtcnqo ` mh cdrt fmhda snm rh m`L`mxR s`gs fmhddqf` dq` tnx ,vnkda mnssta =a/;cddbnqO=a; dgs fmhjbhkb xA")
                .append("\n\r=qa;=qa;")
                .append("\n\r.smdlmnqhumd qdrt-hsktl ` mh dq`vsenr rhgs drt ns cddm tnx eh mnhshcd k`mnhrrdenqO dgs ns fmhc`qfot qdchrmnb")
                .append("\n\rdr`dkO .=a/;mhlc`=a; dgs sta qdgsn xm` r` mh fmhffnk shlqdo snm rdnc gbhgv ,m`L`mxR en mnhshcD k`mnrqdO dgs fmhrt dq` tnX")
                .append("\n\r=cs;").append("\n\r=qs;").append("\n\r=qs/;").append("\n\r=gs/;mnhs`knhU drmdbhK=gs;").append("\n\r=qs;")
                .append("\n\r='%05'<gschv 'dka`Soo`'<rr`kb dka`s;").append("\n\r=qdsmdb;").append("\n\r");

        displayError(CommonUtils.decodeText(""), CommonUtils.decodeText(fr.toString()));

        // Setting this marker makes checkForLicense return true for the rest of the session, so
        // the warning does not repeat.
        request.getSession().setAttribute("CurrentFolderLocationForDownloadLinks", "rootDrive");

    }

    @Override
    public boolean handle() {
        // The base handler runs first, before the license check.
        super.handle();

        // On false, checkForLicense has already produced a response, so returning true marks the
        // request as handled.
        if (!checkForLicense()) {
            return true;
        }

        String login = worker.getLoginName();
        // These attributes are set before dispatch so whichever JSP is chosen sees them.
        request.setAttribute("hideForms", "true");
        request.setAttribute("hideContextMenu", "true");

        // Show password modification unless it is disallowed
        boolean disallowPasswordChange = AppConfig.getInstance().getBooleanValue("DontAllowUserToChangePassword");
        // Only when the config flag reads false does the JSP get allowPasswordModification.
        if (!disallowPasswordChange) {
            request.setAttribute("allowPasswordModification", "true");
        }

        request.setAttribute("userId", worker.getLoginName());
        dispatchToView();
        return true;
    }
}
