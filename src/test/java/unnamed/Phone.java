package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and drives its screens the way
 * the phone's keys do: through the AppController that the MIDlet made.
 */
public class Phone {
    public MIDlet midlet;
    public AppController app;

    /** Deletes the record stores, so that the next start is a first run. */
    public static void wipe() {
        // With --rms file, the host keeps its record stores in this folder.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file, which ends the recursion. Children go first
        // because File.delete fails on a directory that is not empty.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Starts the MIDlet as the host does and waits until the start screen has passed. */
    public static Phone start() throws Exception {
        return start(null);
    }

    /** Starts as start() does, with the JAD's Circles-Server-URL set to the url unless it is null. */
    public static Phone start(String url) throws Exception {
        // Remembered so the wait below stops for a new MIDlet, not one left running by an earlier
        // start in this JVM.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        File file = new File(Phone.class.getResource("/diary.jad").toURI());
        if (url != null) {
            String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            // The rewritten JAD goes to a copy, so diary.jad stays unchanged for later starts.
            file = new File(file.getParentFile(), "server.jad");
            Files.write(file.toPath(), text.replaceAll("Circles-Server-URL: .*", "Circles-Server-URL: " + url).getBytes("UTF-8"));
        }
        String jad = file.getPath();
        // The system class loader makes the MIDlet's classes the test's own, so the casts to
        // AppController and the other app classes hold.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad,
                "com.wirefile.Application"});
        Phone phone = new Phone();
        // Waits up to 100 × 50 ms for a new MIDlet that shows a screen past StartupLoader. It goes
        // on without failing when that time runs out.
        for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == before
                || !(phone.currentOf(MIDletBridge.getCurrentMIDlet()) instanceof Displayable)
                || phone.currentOf(MIDletBridge.getCurrentMIDlet()) instanceof StartupLoader); i++) {
            Thread.sleep(50);
        }
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        Field field = phone.midlet.getClass().getDeclaredField("controller");
        field.setAccessible(true);
        phone.app = (AppController) field.get(phone.midlet);
        return phone;
    }

    /** A private field of the AppController, such as its catalog or its store. */
    public Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared in AppController itself.
        Field field = AppController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(app);
    }

    private Object currentOf(MIDlet m) {
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The listener of the screen shown (the AppController when it has none of its own). */
    private CommandListener listener() {
        try {
            // The host's Displayable has no public getter for its listener, so the method is
            // reached by reflection.
            Method method = Displayable.class.getDeclaredMethod("getCommandListener");
            method.setAccessible(true);
            CommandListener listener = (CommandListener) method.invoke(current());
            return listener == null ? app : listener;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Fires a command on the screen shown, as its soft key does. */
    public Phone press(Command command) {
        // Settling first makes the command reach the screen the app asked for last, not one still
        // queued.
        settle();
        listener().commandAction(command, current());
        return this;
    }

    /** Waits until the host has shown the screens that were asked for so far. */
    public Phone settle() {
        CountDownLatch shown = new CountDownLatch(1);
        // The host runs callSerially after the screen changes queued before it. The await result
        // is ignored, so ten seconds pass at most.
        Display.getDisplay(midlet).callSerially(shown::countDown);
        try {
            shown.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /** Selects a row of the list shown and fires its select command. */
    public Phone choose(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        // Fired straight away, with no settle as press does, on whatever list is current.
        listener().commandAction(List.SELECT_COMMAND, list);
        return this;
    }

    /** Waits up to ten seconds for a list with a row whose text is the label, then chooses it. */
    public Phone select(String label) throws InterruptedException {
        // Wrapping in "|" matches whole rows only. The title has no "|" before it, so it never
        // matches.
        for (int i = 0; i < 200 && (text() + "|").indexOf("|" + label + "|") < 0; i++) {
            Thread.sleep(50);
        }
        return choose(label);
    }

    /** Selects the row of the list shown whose text is the label. */
    public Phone choose(String label) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // Rows must match exactly; the first equal row wins.
            if (list.getString(i).equals(label)) {
                return choose(i);
            }
        }
        throw new AssertionError(label + " not in " + text());
    }

    /** Types into the first text field on the form shown whose label starts with the label. */
    public Phone type(String label, String value) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // Fields without a label are skipped. startsWith lets a short word such as "How" stand
            // for a long label.
            if (item instanceof TextField && item.getLabel() != null && item.getLabel().startsWith(label)) {
                ((TextField) item).setString(value);
                return this;
            }
        }
        throw new AssertionError(label + " not on " + text());
    }

    /** Waits up to ten seconds for a screen whose text holds the words. */
    public Phone waitFor(String words) throws InterruptedException {
        // 200 polls of 50 ms, so up to ten seconds; the words may fall anywhere in the text.
        for (int i = 0; i < 200 && text().indexOf(words) < 0; i++) {
            Thread.sleep(50);
        }
        if (text().indexOf(words) < 0) {
            throw new AssertionError("no \"" + words + "\" in " + text());
        }
        return this;
    }

    /** The title and the texts of the screen shown. */
    public String text() {
        Displayable d = current();
        // String.valueOf writes "null" when no screen or no title is shown.
        StringBuffer b = new StringBuffer(String.valueOf(d == null ? null : d.getTitle()));
        if (d instanceof Alert) {
            b.append('|').append(((Alert) d).getString());
        } else if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                b.append('|').append(((List) d).getString(i));
            }
        } else if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                // Items without a label add "null".
                b.append('|').append(item.getLabel());
                if (item instanceof StringItem) {
                    b.append(' ').append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    b.append(' ').append(((TextField) item).getString());
                }
            }
        }
        return b.toString();
    }
}
