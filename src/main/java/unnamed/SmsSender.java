/*
 * Sends the same text to each number in turn, one SMS connection per number, and shows each step
 * on the ProgressReporter passed in. A failure on one number is printed and remembered, but the
 * loop still goes on to the rest. Each connection is closed whether or not its send worked. After
 * every number has been tried, the VCircleController gets one result for the whole batch. As a
 * Runnable, run can be handed to a thread, since it blocks on each open and send.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private String[] numbers;
    private String text;
    private VCircleController controller;
    private ProgressReporter progress;

    public SmsSender(final String[] numbers, final String text, final VCircleController controller, final ProgressReporter progress) {
        super();
        this.numbers = numbers;
        this.text = text;
        this.controller = controller;
        this.progress = progress;
    }

    public final void run() {
        // Starts true and only ever goes false, so one failed number makes the whole batch false
        // even when the others went through. An empty numbers array reports true.
        boolean sent = true;
        for (int i = 0; i < this.numbers.length; i++) {
            // Counts from 1 for display: the second of three numbers shows "Sending SMS 2 of 3 to
            // " followed by that number.
            this.progress.setStatus("Sending SMS " + (i + 1) + " of " + this.numbers.length + " to " + this.numbers[i]);
            MessageConnection connection = null;
            try {
                connection = (MessageConnection)Connector.open("sms://" + this.numbers[i]);
                final TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(this.text);
                connection.send(message);
            }
            catch (Exception ex) {
                // Catching every Exception keeps one bad number from stopping the remaining sends.
                ex.printStackTrace();
                sent = false;
            }
            finally {
                // Null when Connector.open itself threw, so there is nothing to close.
                if (connection != null) {
                    try {
                        // A failure to close is ignored and does not change sent.
                        connection.close();
                    }
                    catch (Exception ex2) {
                    }
                }
            }
        }
        // Runs on this worker thread, once, after the loop.
        this.controller.showSmsResult(sent);
    }
}
