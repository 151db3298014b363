/*
 * Supplies the X509 trust manager that SmtpMailSender.startTls installs by default; its client and
 * server checks return without throwing, so any certificate chain is accepted.
 */
package com.velronia.commons.util.net.smtp;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class AcceptAllTrustManager implements X509TrustManager {

    AcceptAllTrustManager(SmtpMailSender sender) { }

    @Override
    public final void checkClientTrusted(X509Certificate[] x509certificate, String s) { }

    @Override
    public final void checkServerTrusted(X509Certificate[] x509certificate, String s) { }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }

}
