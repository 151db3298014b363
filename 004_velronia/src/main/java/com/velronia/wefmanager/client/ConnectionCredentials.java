/*
 * Turns an encrypted credential string into the server URL, user id and password of the inherited
 * connection settings. The decrypted text is split on "|" into a millisecond timestamp, a URL, a
 * user id and a password, in that order. The values are applied only if the timestamp is less than
 * 30 minutes old. isApplied reports whether a full set was stored.
 */
package com.velronia.wefmanager.client;

import java.net.URL;

import com.velronia.http.HttpClient;
import com.velronia.utils.TokenList;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * Connection settings populated from an encrypted credential string.
 */
public final class ConnectionCredentials extends ConnectionSettings2 {
    
    private boolean applied = false;
    
    public final void applyCredentials(final String encryptedValue) {
        
        try {
            
            // Null or short input returns quietly, without logging, and applied stays false.
            if (encryptedValue == null || encryptedValue.length() < 10) return;
            
            String s = HttpClient.decrypt(encryptedValue, "ENCRYPTION_KEY!!");
            TokenList token = new TokenList(s, "|");

            // Example: at now = 10,000,000 ms the cutoff is 10,000,000 - 1,800,000 = 8,200,000, so
            // a stamp of 8,000,000 is logged as stale and ignored.
            long l = Long.parseLong(token.get(0));
            
            // Are the credentials older than 30 minutes?
            if (l < System.currentTimeMillis() - (30 * 60 * 1000)) {
                LoggingFW.log(20000, this, "Stale connection encountered for EB");
                return;
            }

            String url = token.get(1);
            if (!url.endsWith("/")) { url += "/"; } // Ensure URL ends with "/"
            
            setServerUrl(new URL(url));
            String userId   = token.get(2);
            setUserId(userId);
            String password = token.get(3);
            setPassword(password);
            // Set only after all three setters ran; an exception part way through can leave
            // earlier setters applied while this stays false.
            applied = true;
            
        } catch (Exception ex) {
            LoggingFW.log(40000, this, "Unable to decrypt credentials. " + ex.getMessage());
        }
    }
    
    public final boolean isApplied() {
        return applied;
    }

}
