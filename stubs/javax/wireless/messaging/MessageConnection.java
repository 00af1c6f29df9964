/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of this name, which no registry
 * serves. Only what the game calls is declared; close() comes from Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR-120 also declares receive, listeners and segment counts, which are absent here.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
