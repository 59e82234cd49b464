package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * The screen shown while a background task runs; the task reports each step to it.
 */
public class ProgressReporter extends Form {
    private StringItem status = new StringItem(null, "");

    public ProgressReporter() {
        super("Please wait");
        // An indefinite gauge that keeps running on its own, since the number of steps a task will
        // report is not known here.
        append(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        append(status);
    }

    public void setStatus(String text) {
        status.setText(text);
    }
}
