/*
 * Drives the app's V-Circle screens end to end through the Phone harness, from the first-run
 * state. Each test moves the main menu by key presses, fills forms and presses commands. It then
 * checks what the screens show, or what went into the static Connection.MESSAGES list that
 * outgoing texts are recorded in. setUp enables the video-capture property and empties that list
 * before every test, so sent() sees only the current test's messages. The photo test instead
 * starts a CirclesServer and a Phone pointed at it, and stops the server in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Issue 9: Invite, SMS Profile, SMS Summary (SMS network stand-in), Upload My Photo (camera stand-in). */
public class DeviceTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // Capture stays reported as supported unless a test clears the property itself, as the
        // last test does after this setup has run.
        System.setProperty("supports.video.capture", "true");
        // MESSAGES is static and would keep entries from earlier tests, so every assertion on
        // sent() depends on it being emptied here.
        Connection.MESSAGES.clear();
        phone = StartTest.firstRun();
    }

    /** Moves the main menu by the keys and opens the cell with the fire key. */
    private Phone open(int... keys) throws Exception {
        // Each key moves the cursor from wherever the previous call left it, so later calls in one
        // test pass moves relative to the last opened cell.
        MenuCanvas menu = (MenuCanvas) phone.field("mainMenu");
        for (int key : keys) {
            // getKeyCode maps a game action such as DOWN to the device key code that keyPressed
            // expects.
            menu.keyPressed(menu.getKeyCode(key));
        }
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
        return phone;
    }

    /** V-Circles, from Food where the menu starts. */
    private Phone circles() throws Exception {
        return open(Canvas.DOWN, Canvas.DOWN).waitFor("Invite To V-Circle");
    }

    private Phone smsTo(String number) throws Exception {
        // Expects the recipient screen with its Send to All entry; Enter Number opens a form whose
        // Number field takes the recipient before the send command.
        phone.waitFor("Send to All").choose("Enter Number").waitFor("Choose Contact").type("Number", number);
        return phone.press(VCircleController.sendSmsCommand);
    }

    /** The recorded messages, one "number: text" each. */
    private static String sent() {
        StringBuffer b = new StringBuffer();
        for (String[] m : Connection.MESSAGES) {
            // The trailing '|' also follows the last message, so every expected string ends with
            // '|', and an empty list gives "".
            b.append(m[0]).append(": ").append(m[1]).append('|');
        }
        return b.toString();
    }

    @Test
    public void inviteSendsTheInvitationWithTheCircleCodeToATypedNumber() throws Exception {
        circles().choose("Invite To V-Circle").waitFor("Invite to V-Circle").type("V-Circle", "Runners");
        phone.press(VCircleController.inviteCommand);
        smsTo("07700900123").waitFor("SMS sent.");
        // The code is the first five hex digits of the MD5 of the lowercased circle name joined to
        // a fixed suffix.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("runnerswir2jufimo".getBytes());
        // Three bytes give six hex digits and substring keeps five; %02x prints a negative byte in
        // two digits, e.g. -1 as "ff".
        String code = String.format("%02x%02x%02x", md5[0], md5[1], md5[2]).substring(0, 5);
        assertEquals("07700900123: I invite u 2 my V-CIRCLE Mobile Community \"Runners\".\nCode:\"" + code
                + "\"\nDownload V-Circle free here: \nhttp://www.community-app.example/w.jad|", sent());
    }

    @Test
    public void inviteSendsToAllContactsOrToOne() throws Exception {
        circles().choose("V-Circle Members").waitFor("Download Members").choose("V-Circle Contacts");
        // Saves two contacts in circle Runners whose mobiles become "0bob" and "0eve".
        for (String name : new String[] {"bob", "eve"}) {
            phone.waitFor("New Contact").choose("New Contact").waitFor("Mobile");
            phone.type("V-Circle", "Runners").type("Member Name", name).type("Mobile", "0" + name);
            phone.press(AppController.saveCommand).waitFor("Contact Saved").press(AppController.okCommand);
        }
        circles().choose("Invite To V-Circle").waitFor("Invite to V-Circle").type("V-Circle", "Runners");
        // With contacts saved, the recipient screen lists them by name next to Send to All.
        phone.press(VCircleController.inviteCommand).waitFor("eve");
        phone.choose("Send to All").waitFor("SMS sent.").press(AppController.okCommand).waitFor("eve");
        phone.choose("eve").waitFor("SMS sent.");
        // The regex removes each invitation text and keeps only the numbers: Send to All gives
        // 0bob and 0eve, then choosing eve alone adds 0eve again.
        assertEquals("0bob|0eve|0eve|", sent().replaceAll(": I invite u 2 my V-CIRCLE [^|]*\"Runners\"[^|]*", ""));
    }

    @Test
    public void inviteRefusesAnEmptyNameSendToAllWithoutContactsSaysSoAndAFailedSmsIsReported() throws Exception {
        // A name of a single space is refused in the same way as an empty one.
        circles().choose("Invite To V-Circle").waitFor("Invite to V-Circle").type("V-Circle", " ");
        phone.press(VCircleController.inviteCommand).waitFor("Enter a V-Circle name");
        phone.press(AppController.okCommand).waitFor("Invite to V-Circle").type("V-Circle", "Runners");
        phone.press(VCircleController.inviteCommand).waitFor("Send to All");
        phone.choose("Send to All").waitFor("No contacts have been saved.").press(AppController.okCommand);
        // An empty number fails with "SMS not sent." and records nothing, so sent() stays "".
        smsTo("").waitFor("SMS not sent.");
        assertEquals("", sent());
    }

    @Test
    public void smsProfileAndSmsSummarySendTheTextsTheyBuild() throws Exception {
        circles().choose("Messages").waitFor("SMS Profile").choose("SMS Profile");
        smsTo("111").waitFor("SMS sent.").press(AppController.okCommand);
        // After the first SMS, OK returns to the recipient screen, and back returns to the
        // Messages list.
        phone.waitFor("Send to All").press(AppController.backCommand).waitFor("SMS Summary").choose("SMS Summary");
        smsTo("222").waitFor("SMS sent.");
        // The first-run account gives 70kg at 175cm, so BMI is 70 / 1.75² = 22.86, shown as 22.9.
        assertEquals("111: V-Circles Profile: \nUsername: anna\nA/S/L: 0/m/Leeds\nHair: -\nHeight: 175.0cm\n"
                + "Weight: 70.0kg\nBMI: 22.9\nwww.community-app.example|"
                + "222: Weight: 70.0kg\nPrevious: 70.0kg\nBMI: 22.9\nPrevious: 22.9\nToday kCal: 0\nAvg kCal: 0\n"
                + "Today kCalBurned: 0\nwww.community-app.example|", sent());
    }

    @Test
    public void uploadMyPhotoUploadsTheSnapshotThatGetPhotoThenShows() throws Exception {
        // CirclesServer is in the unnamed package, which a class in package unnamed cannot import,
        // so it is loaded and called by reflection.
        Object server = Class.forName("CirclesServer").newInstance();
        server.getClass().getMethod("start", int.class).invoke(server, 0);
        try {
            // Replaces the setUp phone with one using the server's port as read back through
            // getPort.
            phone = Phone.start("http://localhost:" + server.getClass().getMethod("getPort").invoke(server));
            circles().choose("Create V-Circles").waitFor("Create").choose(0).waitFor("Admin Username");
            phone.type("V-Circle", "Runners").type("Admin Username", "boss").type("Password", "pw").type("Re-enter", "pw");
            phone.type("Username", "anna").press(VCircleController.createCommand).waitFor("Upload stored for anna");
            phone.press(AppController.okCommand);
            // Starting from the V-Circles cell, UP then RIGHT reaches the cell holding Upload My
            // Photo.
            open(Canvas.UP, Canvas.RIGHT).waitFor("Upload My Photo").choose("Upload My Photo").waitFor("Capture Photo");
            phone.press(VCircleController.captureCommand).waitFor("Your Photo");
            phone.press(VCircleController.uploadCommand).waitFor("Photo uploaded: ");
            phone.press(AppController.okCommand);
            // LEFT then DOWN returns from the photo cell to the V-Circles cell.
            open(Canvas.LEFT, Canvas.DOWN).waitFor("Invite To V-Circle").choose("V-Circle Members").waitFor("Download Members");
            phone.choose(0).waitFor("View Members").press(AppController.okCommand).waitFor("Downloaded");
            phone.press(AppController.okCommand).waitFor("anna 0/M/pic").choose(1).waitFor("Photo Available: yes");
            phone.press(VCircleController.getPhotoCommand).waitFor("Photo downloaded.").press(AppController.okCommand);
            // The downloaded photo is the first item of the member form; its size must match the
            // 120x90 snapshot taken by capture.
            Image photo = ((ImageItem) ((Form) phone.waitFor("Member Name: anna").current()).get(0)).getImage();
            assertEquals("120x90", photo.getWidth() + "x" + photo.getHeight());
        } finally {
            // Runs even when a step fails, so the server is stopped before the next test.
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    @Test
    public void withoutCaptureSupportUploadMyPhotoOnlySaysSo() throws Exception {
        // Cleared after setUp has already started the phone; the test still expects the no-capture
        // message when the cell is chosen.
        System.clearProperty("supports.video.capture");
        open(Canvas.RIGHT, Canvas.DOWN).waitFor("Upload My Photo").choose("Upload My Photo");
        phone.waitFor("does not support image capture");
    }
}
