package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test-only sms:// connection, which MicroEmulator's Connector picks up by this name. Unless a
 * test's own call has set {@link #paid}, an open fails as it does in the program as shipped, where
 * MicroEmulator has no sms:// connection; a paid send is recorded in {@link #sent} as "address text".
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    /** Set only by a test, which clears it again; while false every send fails. */
    public static boolean paid = false;
    /**
     * Never cleared, so it holds every paid send made in this JVM, in order.
     */
    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException("connection [sms] class not found");
        }
        Connection c = new Connection();
        c.address = name.substring("sms://".length());
        return c;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            String text;

            public void setPayloadText(String data) {
                text = data;
            }

            // Gives the payload, so sent records "address text". It is null if no payload was set.
            public String toString() {
                return text;
            }
        };
    }

    public void send(Message msg) {
        sent.addElement(address + " " + msg);
    }

    public void close() {
    }
}
