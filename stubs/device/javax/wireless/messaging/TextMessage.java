// Stand-in for javax.wireless.messaging.TextMessage of the Wireless Messaging API (JSR 120), which no
// registry serves and MicroEmulator lacks. Only what SmsSender and the SMS network stand-in call.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);

    String getPayloadText();
}
