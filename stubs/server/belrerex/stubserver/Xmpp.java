package belrerex.stubserver;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Stand-in for the app's backend: creates a chat user on the XMPP server (prosody) by in-band
 * registration with Smack. Host, port and domain come from -Dxmpp.host, -Dxmpp.port and
 * -Dxmpp.domain (defaults 127.0.0.1, 5222, messaging.example).
 */
class Xmpp {

    /** Registers user/password; when the server cannot be reached this is logged and skipped. */
    static void createUser(String user, String password) {
        ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("xmpp.host", "127.0.0.1"),
                Integer.getInteger("xmpp.port", 5222), System.getProperty("xmpp.domain", "messaging.example"));
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        try {
            connection.connect();
            connection.getAccountManager().createAccount(user, password);
            System.out.println("XMPP user created: " + user);
        } catch (Exception e) {
            System.out.println("XMPP user " + user + " not created: " + e);
        } finally {
            connection.disconnect();
        }
    }
}
