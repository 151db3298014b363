/*
 * Renders the not-found page: it uses FileNotFoundMessage.htm from the config folder when that
 * file exists and can be read, otherwise a built-in HTML message, and passes the text to
 * GenericError.jsp as errorMsg.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.CommonUtils;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.base.BaseHandler;

import java.io.File;
import java.io.IOException;

public class FileNotFound extends BaseHandler {
    @Override
    public boolean handle() {
        // Attempt to read contents from config folder
        File postProcessorMessage = new File(StaticConfig.getInstance().getConfigFolder() + "FileNotFoundMessage.htm");
        String out = null;
        if (postProcessorMessage.exists())
            try {
                // A read failure is swallowed and leaves out null, so the default text is used.
                out = CommonUtils.readFile(postProcessorMessage);
            } catch (IOException ex) {
            }
        if (out == null)
            out = "<h1>Not found</h1>Requested resource is NOT found.";

        request.setAttribute("errorMsg", out);

        dispatchToJsp("GenericError.jsp");
        return true;
    }
}
