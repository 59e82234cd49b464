// Stand-in for javax.wireless.messaging.Message of the Wireless Messaging API (JSR 120), which no
// registry serves and MicroEmulator lacks. Only what the project's SmsSender needs.
package javax.wireless.messaging;

public interface Message {
}
