/*
 * Covers a first run from wiped storage, a later start with its menu, Exit, and a profile refused
 * for its missing username. firstRun is the shared setup for the other test classes. It wipes the
 * record stores, starts the MIDlet, passes Welcome, fills the profile form in metric or imperial
 * units, and saves it. It returns with the Information Saved alert still shown, so callers press
 * OK to reach the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the first run and a later start; job 14: Exit. */
public class StartTest {

    /** Fills the profile form (screen 55) as a new user does and saves it. */
    static Phone firstRun() throws Exception {
        return firstRun(false);
    }

    /** As firstRun(); imperial chooses stone/pounds and feet/inches through the form's listener. */
    static Phone firstRun(boolean imperial) throws Exception {
        Phone.wipe();
        Phone phone = Phone.start().waitFor("Welcome");
        // start() passes no url, so the Welcome text must hold the server address read unchanged
        // from diary.jad.
        assertTrue(phone.text().indexOf("http://localhost/diary") > 0);
        phone.press(AppController.okCommand).waitFor("Please complete your profile.");
        phone.type("Username", "anna").type("Town", "Leeds");
        if (imperial) {
            // Item 11 is picked before item 8 because each switch adds fields, which would move
            // the index of any later item.
            ProfileTest.pick(phone, 11, 1);
            ProfileTest.pick(phone, 8, 1);
            // 12 st 8 lb is 176 lb, or 79.83 kg. 5 ft 11 in is 71 in, or 180.34 cm.
            phone.type("St", "12").type("Lb", "8").type("Ft", "5").type("In", "11");
        } else {
            phone.type("Weight", "70").type("Height", "175");
        }
        ((ChoiceGroup) ((Form) phone.current()).get(3)).setSelectedIndex(1, true);
        phone.press(AppController.saveCommand).waitFor("Information Saved");
        return phone;
    }

    @Test
    public void firstRunSavesTheProfileInStonePoundsFeetInchesAndSeedsTheFoods() throws Exception {
        Phone phone = firstRun(true);
        ((AccountStore) phone.field("activityLog")).loadFoods((byte) 0);
        // Loading kind 0 yields the 25 foods seeded on the first run.
        assertEquals(25, ((FoodDatabase) phone.field("catalog")).savedItemIds.length);
        phone.press(AppController.okCommand);
        // 12 st 8 lb and 5 ft 11 in, stored metric
        ProfileTest.profile(phone, "Body Data", "Body Data|Weight: 79.83kg  target: 0kg|Height: 180.34cm");
    }

    @Test
    public void aLaterStartOpensTheMenuWhoseArrowsMoveAndWhoseExitEnds() throws Exception {
        firstRun();
        // Without a wipe, the profile is found, so the start goes straight to the menu canvas.
        Phone phone = Phone.start();
        MenuCanvas menu = (MenuCanvas) phone.current();
        assertEquals("Food", menu.getTitle());
        menu.keyPressed(menu.getKeyCode(Canvas.RIGHT));
        assertEquals("Activity", menu.getTitle());
        menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        assertEquals("Profile", menu.getTitle());
        phone.press(AppController.exitCommand);
        // Exit ends the MIDlet, so the bridge no longer reports it as current.
        assertTrue(MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void aProfileWithoutAUsernameIsRefusedAndNothingIsSaved() throws Exception {
        Phone.wipe();
        Phone phone = Phone.start().waitFor("Welcome");
        phone.press(AppController.okCommand).waitFor("Please complete your profile.");
        phone.type("Town", "Leeds").type("Weight", "70").type("Height", "175");
        phone.press(AppController.saveCommand).waitFor("Please enter all values");
        // The refused save leaves the store still in its first-run state.
        assertTrue(((AccountStore) phone.field("activityLog")).isFirstRun());
    }
}
