/*
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of this name, which no registry
 * serves. Only what the game calls is declared; MicroEmulator has no sms:// connection behind it.
 */
package javax.wireless.messaging;

/**
 * Unlike JSR-120's Message, it declares no address or timestamp methods.
 */
public interface Message {
}
