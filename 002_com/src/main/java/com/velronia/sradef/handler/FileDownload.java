package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.handler.BaseHandler;

/**
 * Base of the handlers that send files; they use serveFile, send401 and send404.
 */
public class FileDownload extends BaseHandler {
}
