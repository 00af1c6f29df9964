/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of this name, which no registry
 * serves. Only what the game calls is declared.
 */
package javax.wireless.messaging;

/**
 * JSR-120's getPayloadText is not declared here.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
