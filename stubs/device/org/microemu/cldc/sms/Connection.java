// Stand-in for the phone's SMS network. MicroEmulator has none: its Connector opens "proto://..."
// through the class org.microemu.cldc.<proto>.Connection, so this class answers "sms://<number>".
// Each message handed to send() is recorded, never delivered: one line "<number><TAB><text>"
// (newlines in the text written as \n) appended to the file named by the system property sms.log
// (default sms.log in the working directory), and kept in the static list MESSAGES as
// {number, text} for a test in the same JVM.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    public static final List<String[]> MESSAGES = Collections.synchronizedList(new ArrayList<String[]>());

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        number = name.substring(name.indexOf("://") + 3);
        if (number.length() == 0) {
            throw new IllegalArgumentException("no number in " + name);
        }
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        String text = ((TextMessage) msg).getPayloadText();
        if (text == null) {
            text = "";
        }
        synchronized (MESSAGES) {
            Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.log", "sms.log"), true), "UTF-8");
            try {
                out.write(number + "\t" + text.replace("\n", "\\n") + "\n");
            } finally {
                out.close();
            }
            MESSAGES.add(new String[] { number, text });
        }
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
