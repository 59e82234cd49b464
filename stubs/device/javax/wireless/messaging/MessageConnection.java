// Stand-in for javax.wireless.messaging.MessageConnection of the Wireless Messaging API (JSR 120),
// which no registry serves and MicroEmulator lacks. Only what the project's SmsSender calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
