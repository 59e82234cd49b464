/*
 * Drives the limit screens end to end through a Phone running in the headless emulator, then
 * checks the catalog and store, which it reads by reflection. Every test starts from a first run.
 * Most tests then open a main-menu cell and walk lists and forms by their visible text. The
 * helpers build on each other: open hands back a phone whose menu cell has fired, setLimits fills
 * and saves the form and waits for the numbered list, and consumeApples walks the food search to a
 * consumed apple. Some tests write limits straight into the store with saveLimit before using the
 * screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Jobs 3, 6 and 8: limits, tracked items, their warnings and the Summary. */
public class LimitsTest {

    /** After the first run, opens the main menu cell reached with the arrow keys given. */
    static Phone open(int... arrows) throws Exception {
        // Each call wipes the record stores and saves a fresh profile, so no limits or logged
        // items carry over between tests.
        Phone phone = StartTest.firstRun();
        // Confirming the profile-saved alert leads to the menu canvas. Waiting for its Food title
        // makes sure the canvas is shown before keys are sent to it.
        MenuCanvas menu = (MenuCanvas) phone.press(AppController.okCommand).waitFor("Food").current();
        for (int i = 0; i < arrows.length; i++) {
            // Arrows are game actions, and getKeyCode maps each one to the key code that
            // keyPressed expects. So open(Canvas.RIGHT) moves one cell from Food, which StartTest
            // shows is Activity, before FIRE opens it.
            menu.keyPressed(menu.getKeyCode(arrows[i]));
        }
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
        return phone;
    }

    /** Fills the Set Limits form shown (alert on) and saves it; back on the list of limits. */
    static void setLimits(Phone phone, String min, String max, String target) throws Exception {
        // Fields are found by label prefix, so Min, Max and Target each match the first field
        // whose label starts with that word.
        phone.waitFor("Set Limits").type("Min", min).type("Max", max).type("Target", target);
        ((ChoiceGroup) ((Form) phone.current()).get(4)).setSelectedIndex(0, true);
        // Waiting for ". " relies on the limits list numbering its rows, as in "1. Energy", so it
        // passes only once the saved limit is listed again.
        phone.press(AppController.saveCommand).waitFor("Limits Saved").press(AppController.okCommand).waitFor(". ");
    }

    /**
     * Fires Delete without waiting. In these tests row 1 brings the "Please select an item to
     * delete" prompt and row 2 the "Are you sure" confirmation, so callers wait for whichever
     * applies.
     */
    static void delete(Phone phone, int row) throws Exception {
        ((List) phone.current()).setSelectedIndex(row, true);
        phone.press(AppController.deleteCommand);
    }

    static AccountStore store(Phone phone) throws Exception {
        return (AccountStore) phone.field("activityLog");
    }

    static FoodDatabase catalog(Phone phone) throws Exception {
        return (FoodDatabase) phone.field("catalog");
    }

    /** From the Food menu, consumes count apples and confirms; back on the Fruit list or a warning. */
    static void consumeApples(Phone phone, String count) throws Exception {
        phone.waitFor("Food|Consume|").choose("Consume").waitFor("Create New Food").choose("Search");
        phone.waitFor("Search:").type("Search", "apple").press(AppController.searchCommand);
        phone.waitFor("Fruit (2)").choose(1).waitFor("Apple juice").choose("Apple");
        phone.waitFor("How Many").type("How", count).press(AppController.consumeCommand);
        phone.waitFor("Consumed").press(AppController.okCommand);
    }

    @Test
    public void nutrientLimitsAreListedAddedEditedAndDeleted() throws Exception {
        Phone phone = open();
        // choose(0) on the bare list opens the nutrient picker (which includes Vitamin C), and
        // Energy is then picked there by its text.
        phone.waitFor("Tracked Foods").choose("Nutrient Limits").waitFor("Choose Nutrient...").choose(0);
        phone.waitFor("Vitamin C").choose("Energy");
        setLimits(phone, "1000", "2000", "1800");
        // Row 2 opens the saved Energy limit for editing with its max shown as 2000 kcal. Saving
        // 2500 must replace that entry rather than add one, so maxLimits[0] reads 2500.
        phone.waitFor("1. Energy").choose(2).waitFor("Max Limit (kcal):  2000");
        setLimits(phone, "1000", "2500", "1800");
        assertEquals(2500f, catalog(phone).maxLimits[0], 0f);
        delete(phone, 1);
        // Delete on row 1 is refused with a prompt, and Energy stays listed after OK.
        phone.waitFor("Please select an item to delete").press(AppController.okCommand).waitFor("1. Energy");
        delete(phone, 2);
        phone.waitFor("Are you sure").press(AppController.okCommand).waitFor("Nutrient Limits|Choose Nutrient...");
        assertEquals("Nutrient Limits|Choose Nutrient...", phone.text());
        // loadLimits for kind 2 returning false shows that no nutrient limit is left in the store.
        assertEquals(false, store(phone).loadLimits((byte) 2));
    }

    @Test
    public void trackedFoodsAreAddedEditedAndDeleted() throws Exception {
        Phone phone = open();
        // A tracked food is found through search rather than through a fixed picker list.
        phone.waitFor("Tracked Foods").choose("Tracked Foods").waitFor("Choose food...").choose(0);
        phone.waitFor("Search:").type("Search", "apple").press(AppController.searchCommand);
        phone.waitFor("Fruit (2)").choose(1).waitFor("Apple juice").choose("Apple");
        setLimits(phone, "1", "2", "1");
        phone.waitFor("1. Apple").choose(2).waitFor("Max Limit:  2");
        setLimits(phone, "1", "3", "2");
        // Reloads kind 0 into the catalog's arrays before reading them, so the assertion sees what
        // the store holds after the edit from max 2 to max 3.
        store(phone).loadLimits((byte) 0);
        assertEquals(3f, catalog(phone).maxLimits[0], 0f);
        delete(phone, 2);
        phone.waitFor("Are you sure").press(AppController.okCommand).waitFor("Tracked Food|Choose food...");
        // Once the only tracked food is deleted, the catalog's limitItemIds is expected to be null
        // rather than an empty array.
        assertNull(catalog(phone).limitItemIds);
    }

    @Test
    public void activityLimitsAndTrackedActivitiesAreSet() throws Exception {
        Phone phone = open(Canvas.RIGHT);
        phone.waitFor("Tracked Activities").choose("Activity Limits").waitFor("Choose Activity Item...").choose(0);
        phone.waitFor("Distance").choose("Duration");
        setLimits(phone, "10", "60", "30");
        // Back returns to the Activity menu, so the second kind of limit can be set in the same
        // run.
        phone.waitFor("1. Duration").press(AppController.backCommand).waitFor("Tracked Activities");
        phone.choose("Tracked Activities").waitFor("Choose Activity...").choose(0);
        phone.waitFor("Search:").type("Search", "walk").press(AppController.searchCommand);
        phone.waitFor("Walking (5)").choose(1).waitFor("Walking the dog").choose("Walking the dog");
        setLimits(phone, "0", "45", "20");
        phone.waitFor("1. Walking the dog");
        // Kind 3 holds the Duration limit: its first entry has item id 1 and the max of 60 set for
        // Duration, not the 45 set for Walking the dog.
        store(phone).loadLimits((byte) 3);
        assertEquals(1, catalog(phone).limitItemIds[0]);
        assertEquals(60f, catalog(phone).maxLimits[0], 0f);
    }

    @Test
    public void consumingPastANutrientOrTrackedFoodLimitWarnsAndWithinShowsNone() throws Exception {
        Phone phone = open();
        // Writes two kind-2 limits directly into the store, skipping the form and its checks.
        store(phone).saveLimit(0, (short) 0, 60, 100, 80, true, false, (byte) 2);
        store(phone).saveLimit(1, (short) 0, 0, 0.1f, 0, false, false, (byte) 2);
        consumeApples(phone, "1");
        // 52.6 kcal is under Energy's min, which warns of nothing; Protein's max warns of nothing
        // with its alert off
        phone.waitFor("Apple juice");
        // The controller's alert still carries the title Consumed, which shows that no warning
        // replaced it.
        assertEquals("Consumed", ((Alert) phone.field("alert")).getTitle());
        // Four Backs climb from the Apple list far enough that the next consumeApples finds its
        // Food|Consume| starting screen.
        for (int i = 0; i < 4; i++) {
            phone.press(AppController.backCommand);
        }
        // Puts a kind-0 limit on the catalog's first saved item, which the warning shows is Apple.
        // Two apples come to 2 × 52.6 = 105.2 kcal, which crosses both Energy's 80 and its 100.
        store(phone).saveLimit(catalog(phone).itemIds[0], (short) 0, 0, 1, 1, true, false, (byte) 0);
        consumeApples(phone, "2");
        phone.waitFor("Limits Warning|Exceeded maximum limit for Apple");
        // substring(15) skips "Limits Warning" (14 characters) and its bar. Tracked-food warnings
        // come before nutrient ones, and for Energy the target warning comes before the maximum.
        assertEquals("Exceeded maximum limit for Apple\nExceeded target limit for Apple\n"
                + "Exceeded target limit for Energy\nExceeded maximum limit for Energy\n", phone.text().substring(15));
    }

    @Test
    public void theLimitFormRefusesNegativeReversedAllZeroOrNonNumericValues() throws Exception {
        Phone phone = open();
        phone.waitFor("Tracked Foods").choose("Nutrient Limits").waitFor("Choose Nutrient...").choose(0);
        phone.waitFor("Vitamin C").choose("Energy").waitFor("Set Limits");
        // Each row holds min, max and target, then the alert text expected. The last row expects
        // "-" and an empty field to be refused with the all-zero message.
        String[][] cases = {{"-1", "5", "5", "Value for \"Min Limit\" must be greater than 0"},
            {"10", "5", "5", "Max limit is less than min limit"}, {"0", "", "0", "Min, Max and Target limits are all zero"},
            {"-", "", "-", "Min, Max and Target limits are all zero"}};
        for (int i = 0; i < cases.length; i++) {
            phone.type("Min", cases[i][0]).type("Max", cases[i][1]).type("Target", cases[i][2]);
            // Each alert's OK must return to the same Set Limits form, so the next row types into
            // it again.
            phone.press(AppController.saveCommand).waitFor(cases[i][3]).press(AppController.okCommand).waitFor("Set Limits");
        }
        // None of the four refused saves may have stored a nutrient limit.
        assertEquals(false, store(phone).loadLimits((byte) 2));
    }

    @Test
    public void savingAnActivityPastAnActivityTotalLimitWarns() throws Exception {
        Phone phone = open(Canvas.RIGHT);
        // Writes a kind-3 limit for item 1, the Duration entry seen in the activity-limits test,
        // with 20 and 10 as its bounds.
        store(phone).saveLimit(1, (short) 0, 0, 20, 10, true, false, (byte) 3);
        phone.waitFor("Tracked Activities").choose("Activities").waitFor("Create New Activity").choose("Search");
        phone.waitFor("Search:").type("Search", "walk").press(AppController.searchCommand);
        phone.waitFor("Walking (5)").choose(1).waitFor("Walking the dog").choose(0);
        // 30 minutes lies above both 10 and 20, so the warning lists the target and then the
        // maximum for Duration.
        phone.waitFor("Duration").type("Duration", "30").press(AppController.saveCommand);
        phone.waitFor("Activity Saved").press(AppController.okCommand).waitFor("Limits Warning|Exceeded");
        assertEquals("Limits Warning|Exceeded target limit for Duration\nExceeded maximum limit for Duration\n",
                phone.text());
        // OK on the warning returns to the activity list that the save started from.
        phone.press(AppController.okCommand).waitFor("Walking the dog");
    }

    @Test
    public void summaryShowsTodaysTotalsAndBodyData() throws Exception {
        Phone phone = StartTest.firstRun();
        // The store takes time in whole seconds, so the millisecond clock is divided by 1000.
        int now = (int) (System.currentTimeMillis() / 1000);
        // Only one day of totals exists, so the first value, 150, is shown as both Energy today
        // and Energy average.
        store(phone).addToDayTotals(new float[] {150, 2, 30, 1, 0, 0, 0, 0, 0, 0, 0, 0}, now);
        // The 60 appears as calories burned and the 30 as duration, both today and on average.
        store(phone).getNewTotals(60, 30, 2, now);
        // With the 1.75 height and the 70 kg from firstRun, BMI is 70 / 1.75² = 22.857, shown as
        // 22.86. The kcal balance is 150 − 60 = +90.
        store(phone).setMeasurement(1.75f, 0, (short) 1, false);
        MenuCanvas menu = (MenuCanvas) phone.press(AppController.okCommand).waitFor("Food").current();
        // LEFT from Food reaches the Summary cell.
        menu.keyPressed(menu.getKeyCode(Canvas.LEFT));
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
        String text = phone.waitFor("Summary|").text();
        // Only the start and the end of the text are pinned, so the rows between them, such as
        // other nutrients, are not checked.
        assertTrue(text, text.startsWith("Summary| Body Data\n|Current Weight:  70kg\n|Current BMI:  22.86\n"
                + "|Kcal Balance:  +90kcal\n|null| Nutrients\n| Energy:\n| Today: 150kcal\n| Avg: 150kcal\n"));
        assertTrue(text, text.endsWith("| Calories Burned:\n| Today: 60kcal\n| Avg: 60kcal\n"
                + "| Duration:\n| Today: 30mins\n| Avg: 30mins\n"));
    }
}
