/*
 * Tests of the V-Circles, contacts, messages and account screens. Before each test a fresh HTTP
 * server starts on a free port, and it is stopped after. circles() runs a first run, starts a
 * Phone pointed at a port and opens the circles cell. create(), join(), editPassword() and
 * messages() are screen paths the tests chain. result() reads the "Connect Result" alert text and
 * dismisses it. Some tests swap the server for a raw ServerSocket that stays silent or answers
 * 500, or for an HttpServer with a fixed body, to check cancel, error and refused-reply paths.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AppController.*;
import static unnamed.VCircleController.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 13 (circles) and job 11 (Edit Password, Upload Profile), against the circles server stand-in. */
public class CirclesTest {
    /**
     * Kept as Object and called by reflection, because a class in the default package cannot be
     * imported from a named package.
     */
    private Object server; // stubs/server/CirclesServer (unnamed package)

    @Before
    public void startServer() throws Exception {
        server = Class.forName("CirclesServer").getDeclaredConstructor().newInstance();
        // Port 0 lets the server take any free port; getPort reads it back in circles().
        server.getClass().getMethod("start", int.class).invoke(server, 0);
    }

    @After
    public void stopServer() throws Exception {
        server.getClass().getMethod("stop").invoke(server);
        // The property is set by the photo test, so it is cleared here to keep it out of later
        // tests.
        System.clearProperty("supports.video.capture");
    }

    /** After a first run, started against the server on port, the V-Circles menu. */
    static Phone circles(Object port) throws Exception {
        StartTest.firstRun();
        // Two DOWN presses from the start cell reach the circles cell.
        Phone phone = open(Phone.start("http://localhost:" + port), Canvas.DOWN, Canvas.DOWN);
        // A static field outlives a test within one JVM, so it is cleared for each new session.
        VCircleController.circleGroups = null; // kept for the session
        return phone.waitFor("Public V-Circles");
    }

    private Phone circles() throws Exception {
        return circles(server.getClass().getMethod("getPort").invoke(server));
    }

    /** Back to the main menu, then the arrows and fire. */
    static Phone open(Phone phone, int... keys) throws Exception {
        // Screens change on other threads here, so back is pressed up to 20 times, 150 ms apart.
        // The cast below fails if the menu never shows.
        for (int i = 0; i < 20 && !(phone.current() instanceof MenuCanvas); i++) {
            phone.press(backCommand);
            Thread.sleep(150);
        }
        MenuCanvas menu = (MenuCanvas) phone.current();
        for (int key : keys) {
            menu.keyPressed(menu.getKeyCode(key));
        }
        phone.app.handleMenuSelection();
        return phone;
    }

    /** The server's answer as shown; OK dismisses it. */
    static String result(Phone phone) throws Exception {
        String text = phone.waitFor("Connect Result").text();
        phone.press(okCommand);
        // Waits up to 5 seconds (100 × 50 ms) for the alert to go.
        for (int i = 0; i < 100 && phone.current() instanceof Alert; i++) {
            Thread.sleep(50);
        }
        return text;
    }

    static void has(String text, String part) {
        // indexOf > 0, so a part found at index 0 fails. The failure message is the whole text.
        assertTrue(text, text.indexOf(part) > 0);
    }

    /** anna creates the circle in France with admin boss, password pw1. */
    static String create(Phone phone, String name, boolean isPublic) throws Exception {
        phone.select("Create V-Circles").select("Create V-Circle").waitFor("Admin").type("V-Circle", name);
        phone.type("Admin", "boss").type("Password", "pw1").type("Re-enter", "pw1");
        ((ChoiceGroup) ((Form) phone.current()).get(5)).setSelectedIndex(9, true); // France
        ((ChoiceGroup) ((Form) phone.current()).get(6)).setSelectedIndex(0, isPublic);
        String text = result(phone.press(createCommand));
        phone.waitFor("Create V-Circles|").press(backCommand).waitFor("Public V-Circles");
        return text;
    }

    static Phone editPassword(Phone phone, String user, String password) throws Exception {
        // UP then RIGHT opens the cell that holds Edit Password.
        open(phone, Canvas.UP, Canvas.RIGHT).select("Edit Password").waitFor("Username/Password").type("Username", user);
        phone.type("Password", password).press(saveCommand).waitFor("Username & Password saved").press(okCommand);
        // After the save, LEFT and DOWN lead back to the circles cell, so later requests go out
        // under the new account.
        return open(phone.waitFor("Reset Application"), Canvas.LEFT, Canvas.DOWN).waitFor("Public V-Circles");
    }

    static Phone first(Phone phone) throws Exception {
        // Opens the top row of the current list, whatever its text.
        return phone.select(((List) phone.current()).getString(0));
    }

    static Phone messages(Phone phone, String choice) throws Exception {
        // When "Get New" is already on screen the messages menu is open, so the two menu steps are
        // skipped.
        if (phone.text().indexOf("Get New") < 0) {
            phone.select("Messages").select("V-Circle Messages");
        }
        return phone.select(choice);
    }

    static Phone join(Phone phone, String name, String code) throws Exception {
        phone.waitFor("V-Circle Code").type("V-Circle", name).type("V-Circle Code", code).type("Username", "carl");
        return phone.type("Password", "pw3").type("Re-enter", "pw3").press(joinCircleCommand);
    }

    @Test
    public void createACircleAndJoinOneWithItsCode() throws Exception {
        Phone phone = circles();
        phone.select("Create V-Circles").select("Create V-Circle").waitFor("Admin").type("Admin", "boss");
        // With no name and mismatched passwords, the name check is reported first.
        phone.type("Password", "pw1").type("Re-enter", "pw2").press(createCommand).waitFor("Enter a V-Circle Name.");
        phone.press(okCommand).waitFor("Admin").type("V-Circle", "Secret").press(createCommand).waitFor("Passwords do not match");
        phone.press(okCommand).waitFor("Admin").press(backCommand).waitFor("Create V-Circles|").press(backCommand);
        has(create(phone, "Secret", false), "Upload stored for anna");

        // A name with '!' is refused before any request is made.
        join(phone.select("Create V-Circles").select("Join V-Circle"), "Secret!", "").waitFor("only contain alpha-numeric");
        has(result(join(phone.press(okCommand), "Secret", "abcde")), "Wrong V-Circle code for \"Secret\"");
        // The right code is rebuilt here as the server checks it: the first five hex digits of
        // DigestUtil's digest of that string.
        String code = DigestUtil.toHex(DigestUtil.digest("secretwir2jufimo".getBytes())).substring(0, 5);
        has(result(join(phone.select("Join V-Circle"), "Secret", code)), "Upload stored for carl");

        phone.waitFor("Create V-Circles|").press(backCommand).select("V-Circle Members").select("Download Members");
        result(phone.waitFor("View Members").press(okCommand));
        // One row per member, each with age and gender as "0/M", as the details at the photo test
        // show.
        assertEquals("V-Circle Members|boss 0/M|anna 0/M|carl 0/M", phone.waitFor("carl").text());
    }

    @Test
    public void publicCirclesFromCountryToGroupToCircle() throws Exception {
        Phone phone = circles();
        create(phone, "Runners", true);
        // A lower-case part of the name is enough to find the country.
        phone.select("Public V-Circles").select("Search...").waitFor("Enter a country").type("Search", "fra");
        has(result(phone.press(searchCommand).select("France")), "Communities Downloaded");
        has(result(phone.select("All V-Circles")), "Choose a V-Circle");
        result(phone.waitFor("Runners (2)").press(refreshCommand));
        phone.select("Runners (2)").select("View V-Circle Details");
        assertEquals("V-Circle Info|Name Runners|Members 2|Region France", phone.waitFor("Region").text());
        result(phone.press(backCommand).select("View All Members"));
        phone.waitFor("boss 0/M|anna").press(backCommand).select("Runners (2)").select("Join V-Circle").waitFor("Re-enter");
        phone.type("Username", "carl").type("Password", "pw3").type("Re-enter", "pw3");
        has(result(phone.press(joinCircleCommand)), "Upload stored for carl");
    }

    @Test
    public void membersDetailsPhotoAndAddToContacts() throws Exception {
        Phone phone = circles();
        create(phone, "Runners", true);
        // Set before the photo screen opens; stopServer clears it.
        System.setProperty("supports.video.capture", "true");
        open(phone, Canvas.UP, Canvas.RIGHT).select("Upload My Photo").waitFor("Capture").press(captureCommand);
        has(result(phone.waitFor("Your Photo").press(uploadCommand)), "Photo uploaded");
        open(phone, Canvas.LEFT, Canvas.DOWN).select("V-Circle Members").select("Download Members").waitFor("View Members");
        has(result(phone.press(okCommand)), "Members Downloaded");
        phone.select("anna 0/M/pic").waitFor("Photo Available: yes");
        has(phone.text(), "|Member Name: anna|Age: 0|Gender: Male|Location: Leeds, Australia|Weight: 70.0kg|");
        has(result(phone.press(getPhotoCommand)), "Photo downloaded");
        // The image item comes first, so an empty part follows the title.
        phone.waitFor("Member||V-Circle: Runners|Member Name: anna"); // the image first
        phone.press(backCommand).select("boss 0/M").waitFor("Member Name: boss").press(getPhotoCommand);
        phone.waitFor("No photo exists").press(okCommand).waitFor("Member Name: boss").press(addContactCommand);
        phone.waitFor("boss added to Contact list.");
        ((AccountStore) phone.field("activityLog")).storeContact("", "", 0, (byte) 0, "", "", "", 0, false, false, true);
        UserProfile profile = (UserProfile) phone.field("profile");
        assertEquals("boss in Runners", profile.contactNames[0] + " in " + profile.contactCircles[0]);
    }

    @Test
    public void contactsNewViewEditDelete() throws Exception {
        Phone phone = circles();
        phone.select("V-Circle Members").select("V-Circle Contacts").select("New Contact").waitFor("Mobile");
        // A save with no circle name is refused.
        phone.press(saveCommand).waitFor("Enter a V-Circle name.").press(okCommand).waitFor("Mobile");
        phone.type("V-Circle", "Runners").type("Member", "dora").type("Age", "30").type("Mobile", "0123");
        phone.press(saveCommand).waitFor("Contact Saved").press(okCommand).select("dora").waitFor("View");
        phone.press(editCommand).waitFor("Edit Contact").type("Mobile", "0999").press(confirmSaveCommand);
        phone.waitFor("Contact Saved").press(okCommand).select("dora");
        assertEquals("View|V-Circle: Runners|Member Name: dora|Age: 30|Gender: Male|Location: |Mobile: 0999|Email: ",
                phone.waitFor("Mobile").text());
        phone.press(backCommand).waitFor("New Contact|dora").press(deleteCommand);
        phone.waitFor("Are you sure you want to delete \"dora\"?").press(okCommand);
        // Gives the list time to change before its text is read.
        Thread.sleep(300);
        assertEquals("V-Circle Members|New Contact", phone.text());
    }

    @Test
    public void messagesToAMemberAndTheNoticeboardReadFromASecondAccount() throws Exception {
        Phone phone = circles();
        create(phone, "Runners", true);
        messages(phone, "Leave Messages").select("Enter Member Name").waitFor("Message:").type("Member Name", "boss");
        has(result(phone.type("Message", "hello boss").press(sendCommand)), "Message sent to boss.");
        phone.select("To V-Circle Noticeboard").waitFor("Message:").type("Message", "run at 6");
        has(result(phone.press(sendToAllCommand)), "noticeboard of Runners");

        // Switches to the admin account to read what was sent to it.
        editPassword(phone, "boss", "pw1");
        messages(phone, "Get New Messages").waitFor("Username: boss. Contact V-Circles?").press(okCommand);
        has(result(phone), "Messages Downloaded");
        has(first(phone.waitFor("Messages|anna ")).waitFor("hello boss").text(), "|From: anna|V-Circle: Runners|");
        phone.press(replyCommand).waitFor("To: anna").type("Message", "hi anna");
        has(result(phone.press(sendCommand)), "Message sent to anna.");
        // Pairs of a menu choice and the message text that its first row must show.
        String[] shown = {"Get Last 20 Received", "hello boss", "View Noticeboard", "run at 6", "Get Last 20 Sent", "hi anna"};
        for (int i = 0; i < shown.length; i += 2) {
            // Each round backs out to the messages menu, asks for the list and confirms the
            // request.
            result(messages(phone.press(backCommand).waitFor("Get New"), shown[i]).waitFor("Contact V-Circles?").press(okCommand));
            first(phone.waitFor("Messages|anna ")).waitFor("Message: " + shown[i + 1]).press(backCommand).waitFor("Messages|");
        }
    }

    @Test
    public void uploadProfileSendsTheDiary() throws Exception {
        Phone phone = circles();
        create(phone, "Runners", true);
        AccountStore store = (AccountStore) phone.field("activityLog");
        int now = (int) (System.currentTimeMillis() / 1000);
        store.addEntry(1, 100, 3600, (short) 1, (short) 0, now);
        store.addActivity(200, 30, 5, 7200, (short) 1, (short) 0, now);
        open(phone, Canvas.UP, Canvas.RIGHT).select("Upload Profile");
        assertEquals("Connect Result|Upload stored for anna:\n1 body data records\n1 food entries\n1 activity entries"
                + "\nprofile (0, Leeds, Australia)", result(phone));
    }

    @Test
    public void aRequestWithoutCredentialsAsksForThemAndAWrongPasswordIsRefused() throws Exception {
        // The second session starts from a first run with no password, so contacting the server
        // asks for one.
        create(circles(), "Runners", true); // the account anna, pw1
        Phone phone = circles();
        messages(phone, "Get Last 20 Received").waitFor("Username: anna. Contact V-Circles?").press(okCommand);
        phone.waitFor("Username/Password").type("Password", "pw2").press(saveCommand);
        assertEquals("Connect Result|Wrong username or password.", result(phone));
        messages(editPassword(phone, "anna", "pw1"), "Get Last 20 Received").waitFor("Contact V-Circles?");
        assertTrue(result(phone.press(okCommand)).startsWith("Connect Result|Messages Downloaded."));
        assertEquals("Messages|No Messages", phone.waitFor("Messages|No Messages").text());
    }

    @Test
    public void cancelDuringARequestReturns() throws Exception {
        // Backlog 5 and never accepted: the request connects but gets no reply, so it stays
        // pending.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            Phone phone = circles(silent.getLocalPort());
            phone.select("Public V-Circles").select("All Public V-Circles").waitFor("Waiting for response");
            // Cancel leaves the wait screen and returns to the circles list.
            phone.press(cancelCommand).waitFor("Public V-Circles|Search...");
            Thread.sleep(300);
            assertTrue(phone.text().startsWith("Public V-Circles|Search..."));
        } finally {
            silent.close();
        }
    }

    @Test
    public void aTamperedReplyIsRefused() throws Exception {
        final byte[] body = new byte[21]; // "x", false, no items; 16 zero bytes are not their MD5
        body[1] = 1;
        body[2] = 'x';
        HttpServer tampering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same body with status 200, so the refusal can only come from parsing
        // the body.
        tampering.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        tampering.start();
        try {
            Phone phone = circles(tampering.getAddress().getPort());
            phone.select("Public V-Circles").select("All Public V-Circles");
            assertEquals("Connect Result|Error parsing the data", result(phone));
        } finally {
            tampering.stop(0);
        }
    }

    @Test
    public void theDigestIsMd5() {
        // The expected values are the MD5 digests of the empty input, "abc" and eighty digits. The
        // last input is longer than one 64-byte block.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", DigestUtil.toHex(DigestUtil.digest(new byte[0])));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtil.toHex(DigestUtil.digest("abc".getBytes())));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", DigestUtil.toHex(DigestUtil.digest(
                "12345678901234567890123456789012345678901234567890123456789012345678901234567890".getBytes())));
    }

    @Test
    public void aFailedRequestClosesItsConnection() throws Exception {
        ServerSocket failing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            Phone phone = circles(failing.getLocalPort());
            phone.select("Public V-Circles").select("All Public V-Circles");
            // accept takes the phone's request connection.
            Socket socket = failing.accept();
            // Status 500 with a five-byte body.
            socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nerror".getBytes());
            has(result(phone), "Code:500");
            socket.setSoTimeout(3000); // the request, then the end of the stream once the phone has closed
            // read returns -1 only once the phone closes its end. If it never does, the 3 s
            // timeout throws and fails the test.
            while (socket.getInputStream().read() != -1) {
            }
        } finally {
            failing.close();
        }
    }

    @Test
    public void aCancelledRequestShowsNoResultAndNoGroupsIsNoChoice() throws Exception {
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        byte[] error = "HTTP/1.0 500 Error\r\n\r\n".getBytes();
        try {
            Phone phone = circles(silent.getLocalPort());
            phone.select("Public V-Circles").select("All Public V-Circles").waitFor("Waiting for response");
            // The second request is made while the first is still unanswered.
            phone.press(cancelCommand).select("All Public V-Circles").waitFor("Waiting for response");
            // The first accepted connection is the cancelled request's; its answer must not reach
            // the screen.
            silent.accept().getOutputStream().write(error); // the answer to the cancelled request
            Thread.sleep(500);
            // Still on the wait screen, so the late answer was dropped.
            assertTrue(phone.text(), phone.text().startsWith("Please wait"));
            silent.accept().getOutputStream().write(error);
            assertEquals("Connect Result|Error uploading data to the server. Code:500", result(phone));
            // With no groups loaded, the list holds a single "No Groups" row.
            assertEquals("Public V-Circles Groups|No Groups", phone.select("No Groups").text());
        } finally {
            silent.close();
        }
    }

    @Test
    public void aMessageChosenAfterAReplyShowsItsSender() throws Exception {
        Phone phone = circles();
        create(phone, "Runners", true);
        messages(phone, "Leave Messages").select("Enter Member Name").waitFor("Message:").type("Member Name", "boss");
        result(phone.type("Message", "hello boss").press(sendCommand));
        result(messages(editPassword(phone, "boss", "pw1"), "Get New Messages").waitFor("Contact V-Circles?").press(okCommand));
        first(phone.waitFor("Messages|anna ")).waitFor("hello boss").press(replyCommand).waitFor("To: anna");
        result(phone.type("Message", "hi anna").press(sendCommand));
        // After the reply, the reopened message still shows its own sender.
        has(first(phone.waitFor("Messages|anna ")).waitFor("hello boss").text(), "|From: anna|");
    }

    @Test
    public void aCircleNotCreatedShowsTheErrorAndUploadsNothing() throws Exception {
        ServerSocket failing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            Phone phone = circles(failing.getLocalPort());
            phone.select("Create V-Circles").select("Create V-Circle").waitFor("Admin").type("V-Circle", "Runners");
            phone.type("Admin", "boss").type("Password", "pw1").type("Re-enter", "pw1").press(createCommand);
            // Answers the create request with status 500.
            failing.accept().getOutputStream().write("HTTP/1.0 500 Error\r\n\r\n".getBytes());
            has(result(phone), "Code:500");
        } finally {
            failing.close();
        }
    }
}
