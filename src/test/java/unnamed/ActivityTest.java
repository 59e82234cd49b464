/*
 * JUnit tests that drive the app through the Phone harness into the Activity screens, then check
 * both what is shown and what the stores hold. Each test reaches the Activities list through
 * activities(). It picks rows by their shown text, types into fields by label and presses the
 * app's command objects. today() loads the day's diary into the FoodDatabase arrays that the
 * asserts read. Calories are checked as the MET value times the minutes times the profile's daily
 * calories divided by 1440.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Job 7: Activity → Activities (groups, Search, My Activities, Create New Activity) and the
 * activity form; then the calorie rule and the edit of a logged entry from the Activity Diary.
 */
public class ActivityTest {

    /** A new user opens the Activity cell and its Activities row. */
    static Phone activities() throws Exception {
        // StartTest.firstRun comes before Phone.start, so the app starts on the state it leaves.
        StartTest.firstRun();
        Phone phone = Phone.start();
        MenuCanvas menu = (MenuCanvas) phone.current();
        // One RIGHT press from the menu's starting cell, then handleMenuSelection opens the
        // selected cell as fire would.
        menu.keyPressed(menu.getKeyCode(Canvas.RIGHT));
        phone.app.handleMenuSelection();
        // waitFor takes expected screen texts joined by '|'. The "Create New Activity" row marks
        // the Activities list as open.
        return phone.waitFor("Activity|Activities").choose("Activities").waitFor("Create New Activity");
    }

    /** The activity entries of today, from the store. */
    static FoodDatabase today(Phone phone) throws Exception {
        // Days are loaded before entries. Results are not returned: they fill the FoodDatabase
        // held in the app's catalog field, which is read back below.
        AccountStore store = (AccountStore) phone.field("activityLog");
        store.loadDiaryDays((byte) 1, 0);
        store.loadDiaryEntries((byte) 0, (byte) 1, null);
        return (FoodDatabase) phone.field("catalog");
    }

    /** The host shows an alert given with its next screen, or that screen (goBack queues it after). */
    static Phone pastAlert(Phone phone, String words) throws Exception {
        // settle lets the host show queued screens first. An Alert on top is dismissed; otherwise
        // the following screen is waited for directly.
        return (phone.settle().current() instanceof Alert ? phone.press(Alert.DISMISS_COMMAND) : phone).waitFor(words);
    }

    static double kcalPerMinute(Phone phone) throws Exception {
        // Daily calories over the 1440 minutes of a day; for example, 1858 kcal gives about 1.29
        // kcal a minute.
        return ((UserProfile) phone.field("profile")).computeCalories() / 1440;
    }

    @Test
    public void anActivityOfAGroupIsSavedWithItsCaloriesAndAddedToMyActivities() throws Exception {
        Phone phone = activities().choose("Running").waitFor("Jogging");
        // The form shows the item's MET value, 9.8, which the calorie assert below multiplies.
        Form form = (Form) phone.choose("Running, 6 mph (10 min/mile)").waitFor("Mets Value: 9.8").current();
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        // Setting a selection from code fires no listener in MIDP, so the change is reported by
        // hand as a user's choice would be.
        phone.app.itemStateChanged(form.get(3));
        ((ChoiceGroup) form.get(5)).setSelectedIndex(0, true);
        phone.type("Duration", "30").type("Distance (miles)", "5").press(AppController.saveCommand);
        phone.waitFor("Added to My Activities\n\nDuration: 30mins\nDistance: 5miles");
        FoodDatabase catalog = today(phone);
        // The only entry of today is the one just saved, and 42 is also the id that containsItem
        // looks for in My Activities.
        assertEquals(42, catalog.entryIds[0]);
        assertEquals(30, catalog.entryQuantities[0], 0);
        // 5 miles is stored in km: 5 / 0.62137119 is about 8.05.
        assertEquals(8.05, catalog.entryDistances[0], 0.01);
        // 9.8 METs times 30 minutes times the per-minute rate.
        assertEquals(9.8 * 30 * kcalPerMinute(phone), catalog.entryAmounts[0], 0.01);
        assertTrue(((AccountStore) phone.field("activityLog")).containsItem((short) 42, (byte) 1));
    }

    @Test
    public void searchFindsActivitiesByPartOfTheirNameAndRefusesAnEmptySearch() throws Exception {
        Phone phone = activities().choose("Search").waitFor("Enter an activity name");
        // A search of only spaces counts as empty and is refused with an alert.
        phone.type("Search", "  ").press(AppController.searchCommand).waitFor("Enter a search term in the box provided");
        // The upper-case term still finds the lower-case "front crawl" names, so matching ignores
        // case.
        phone.press(Alert.DISMISS_COMMAND).waitFor("Enter an activity name").type("Search", "CRAWL").press(AppController.searchCommand);
        // Results are grouped; row 1 opens the group that holds the two matches.
        phone.waitFor("Results|Search Results:|Water Activities (2)").choose(1);
        phone.waitFor("Activity|Swimming, front crawl, slow|Swimming, front crawl, fast").choose(1).waitFor("Mets Value: 9.8");
    }

    @Test
    public void myActivitiesListsTheAddedOnesAndLogsThem() throws Exception {
        Phone phone = activities().choose("Dancing").waitFor("Ballroom, fast");
        ((List) phone.current()).setSelectedIndex(2, true);
        phone.press(AppController.addToActivitiesCommand).waitFor("Ballroom, fast has been added to My Activities.");
        phone.press(Alert.DISMISS_COMMAND).waitFor("Disco").press(AppController.backCommand).waitFor("Create New Activity");
        phone.choose("My Activities").waitFor("My Activities|Search My Activities...|Ballroom, fast");
        phone.choose("Ballroom, fast").waitFor("This activity is currently in My Activities.");
        phone.type("Duration", "45").press(AppController.saveCommand).waitFor("Activity Saved");
        FoodDatabase catalog = today(phone);
        assertEquals(22, catalog.entryIds[0]);
        // 5.5 METs for 45 minutes.
        assertEquals(5.5 * 45 * kcalPerMinute(phone), catalog.entryAmounts[0], 0.01);
    }

    @Test
    public void anOwnActivityIsCreatedEditedLoggedWithoutMetsAndDeletedUnlessLogged() throws Exception {
        Phone phone = activities();
        // Two activities are created, each save followed by an optional alert before the
        // Activities list shows.
        for (int i = 0; i < 2; i++) {
            phone.choose("Create New Activity").waitFor("Enter a activity name");
            phone.type("Name", i == 0 ? "Juggling" : "Skipping").press(AppController.saveCommand);
            pastAlert(phone, "Create New Activity");
        }
        phone.choose("My Activities").waitFor("Search My Activities...|Juggling|Skipping");
        ((List) phone.current()).setSelectedIndex(2, true);
        phone.press(AppController.editCommand).waitFor("Edit Activity");
        phone.type("Name", "Skipping rope").press(AppController.confirmSaveCommand);
        pastAlert(phone, "|Juggling|Skipping rope").choose("Skipping rope").waitFor("Mets Value: 0");
        // An activity made here has MET 0, so its calories are 0 whatever the duration.
        phone.type("Duration", "10").press(AppController.saveCommand).waitFor("Cals Burned: 0kcal");
        phone.press(AppController.okCommand).waitFor("|Juggling|Skipping rope");
        // Row 2 is tried first. It has been logged, so it is kept, and row 1 is still the other
        // activity when that row's turn comes.
        for (int row = 2; row > 0; row--) {
            ((List) phone.current()).setSelectedIndex(row, true);
            phone.press(AppController.deleteCommand).waitFor("Are you sure").press(AppController.okCommand);
            pastAlert(phone, "My Activities");
        }
        // Only the logged activity is left.
        assertEquals("My Activities|Search My Activities...|Skipping rope", phone.text());
        FoodDatabase catalog = today(phone);
        assertEquals(0, catalog.entryAmounts[0], 0);
        // The entry for an activity made here carries a negative id.
        assertTrue(catalog.entryIds[0] < 0);
    }

    @Test
    public void caloriesAreTheMetsTimesTheMinutesTimesTheUsersBasalKcalPerMinute() throws Exception {
        Phone phone = activities();
        AccountStore store = (AccountStore) phone.field("activityLog");
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        store.saveProfileData((int) (birth.getTime().getTime() / 1000), (byte) 0, (byte) 0, "Leeds", (short) 0, "", "", false);
        store.setMeasurement(80, 75, (short) 0, false);
        store.setMeasurement(1.8F, 0, (short) 1, false);
        phone.choose("Running").waitFor("Jogging").choose("Running, 6 mph (10 min/mile)").waitFor("Mets Value: 9.8");
        // A save with an empty duration is refused first.
        phone.press(AppController.saveCommand).waitFor("Value for \"Duration\" must be great than 0");
        phone.press(Alert.DISMISS_COMMAND).waitFor("Mets Value").type("Duration", "30").press(AppController.saveCommand);
        // Harris-Benedict (man, 80 kg, 180 cm, 30 years): 1858 kcal a day; 1858 / 1440 * 30 * 9.8
        phone.waitFor("Cals Burned: 379.34kcal");
        // The refused save logged nothing, so there is a single entry.
        assertEquals(1, today(phone).entryIds.length);
    }

    @Test
    public void anEntryEditedFromTheActivityDiaryIsSavedAndTheDayTotalsFollow() throws Exception {
        Phone phone = activities().choose("Running").waitFor("Jogging").choose("Jogging, general").waitFor("Mets Value: 7");
        phone.type("Duration", "15").type("Distance", "2").press(AppController.saveCommand).waitFor("Activity Saved");
        // A fresh Phone on the same stored data.
        phone = Phone.start(); // a later start, where no list has been shown yet
        MenuCanvas menu = (MenuCanvas) phone.current();
        // LEFT then DOWN moves the menu to the Analysis cell.
        menu.keyPressed(menu.getKeyCode(Canvas.LEFT));
        menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
        phone.app.handleMenuSelection();
        phone.waitFor("Analysis|").choose("Activity Diary").waitFor("(1 items)").choose(0).waitFor("Jogging, general: ");
        phone.press(AppController.editCommand).waitFor("Edit Activity");
        // confirmSaveCommand saves an edit, where saveCommand saves a new entry.
        phone.type("Duration", "60").type("Distance", "10").press(AppController.confirmSaveCommand).waitFor("Activity Edited");
        phone.press(AppController.okCommand).waitFor("60mins 10km");
        // With no date bounds, kind 3 comes back as kcal, minutes and distance. The edit replaces
        // the old values rather than adding to them: 60 and 10, not 75 and 12.
        float[] totals = ((AccountStore) phone.field("activityLog")).getAverages(null, null, false, (byte) 3);
        assertArrayEquals(new float[]{(float) (7 * 60 * kcalPerMinute(phone)), 60, 10}, totals, 0.01F);
    }
}
