/*
 * Exercises the profile screens and the unit conversion and formatting they rely on. Screen tests
 * start from a first run and reach Profile through open. open resets the menu's selected cell by
 * reflection before sending keys, so every walk starts from Food. Choice groups are changed
 * through pick, which also calls the controller's itemStateChanged, because under MIDP a
 * programmatic selection does not notify the listener. Results are read back through the
 * controller's fields, the shown text or a fresh start, and the last two tests call UnitConverter
 * directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: Profile → About Me, Body Data, Units Settings, Reset Application; the units they rest on. */
public class ProfileTest {

    /** Moves the menu from its start cell (Food) with the keys, fires and waits for the words. */
    static Phone open(Phone phone, String words, int[] keys) throws Exception {
        MenuCanvas menu = (MenuCanvas) phone.field("mainMenu");
        // Row 1, column 0 is the Food cell. Without this reset, the keys would move from wherever
        // an earlier walk left the menu.
        menu.selectedRow = 1;
        menu.selectedColumn = 0;
        for (int i = 0; i < keys.length; i++) {
            menu.keyPressed(menu.getKeyCode(keys[i]));
        }
        menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
        return phone.waitFor(words);
    }

    static Phone profile(Phone phone, String row, String words) throws Exception {
        // RIGHT then DOWN from Food reaches the Profile cell, matching the titles checked in
        // StartTest.
        return open(phone, "Profile|About Me", new int[] {Canvas.RIGHT, Canvas.DOWN}).choose(row).waitFor(words);
    }

    static Form form(Phone phone) {
        return (Form) phone.current();
    }

    /** Chooses a row of the choice group at item as the phone does: the choice, then the listener. */
    static void pick(Phone phone, int item, int row) {
        ChoiceGroup group = (ChoiceGroup) form(phone).get(item);
        group.setSelectedIndex(row, true);
        phone.app.itemStateChanged(group);
    }

    /**
     * The title of the alert last shown. After a save that goes back first, the host may put the
     * screen gone back to (queued) over the alert (shown at once), so the alert itself is read.
     */
    static String alerted(Phone phone) throws Exception {
        return ((Alert) phone.field("alert")).getTitle();
    }

    /**
     * Writes by item index rather than by label, since after a unit switch the St and Lb labels
     * appear twice.
     */
    static void write(Phone phone, int item, String value) {
        ((TextField) form(phone).get(item)).setString(value);
    }

    @Test
    public void aboutMeShowsTheProfileAndKeepsItsEditsAfterANewStart() throws Exception {
        // About Me shows the username and town entered by firstRun.
        Phone phone = profile(StartTest.firstRun(), "About Me", "About Me|Username: anna");
        assertTrue(phone.text().indexOf("Town/City: Leeds") > 0);
        assertEquals(1, ((ChoiceGroup) form(phone).get(5)).getSelectedIndex());
        phone.type("Town", "York").type("My Mobile", "0123");
        ((ChoiceGroup) form(phone).get(3)).setSelectedIndex(2, true);
        phone.press(AppController.saveCommand);

        // start() runs without wiping, so the edited town, mobile and choice can come only from
        // the record stores.
        phone = profile(Phone.start(), "About Me", "About Me|Username: anna");
        assertTrue(phone.text().indexOf("Town/City: York") > 0);
        assertTrue(phone.text().indexOf("My Mobile 0123") > 0);
        assertEquals(2, ((ChoiceGroup) form(phone).get(3)).getSelectedIndex());
    }

    @Test
    public void aboutMeRefusesAUsernameThatIsNotAlphanumericAndNoCountry() throws Exception {
        Phone phone = profile(StartTest.firstRun(), "About Me", "About Me|Username: anna");
        Form about = form(phone);
        // The space makes the username non-alphanumeric, so the save is refused.
        phone.type("Username", "an na").press(AppController.saveCommand).waitFor("only contain alpha-numeric");
        ((TextField) about.get(0)).setString("bob");
        ((ChoiceGroup) about.get(5)).setSelectedIndex(0, true);
        // Saves through the form captured earlier, with item 5 set to row 0, which the refusal
        // shows means no country.
        phone.app.commandAction(AppController.saveCommand, about);
        phone.waitFor("Choose a country.");
        // Neither refused save stored "bob", so the credentials still begin with anna.
        assertEquals("anna", ((AccountStore) phone.field("activityLog")).getCredentials()[0]);
    }

    @Test
    public void bodyDataSavesValuesEnteredInTheUnitChosenOnTheForm() throws Exception {
        Phone phone = profile(StartTest.firstRun(), "Body Data", "Body Data|Weight: 70kg  target: 0kg|Height: 175cm|Waist: 0cm");
        phone.choose(0).waitFor("|Weight (kg): 70|Weight Target (kg): 0|Weight Units:");
        // Switching the weight units to row 1 rebuilds the form into stone and pound parts. After
        // that, item 2 is the weight stone field, and items 5 and 6 are the target's stone and
        // pound fields.
        pick(phone, 3, 1);
        phone.waitFor(" Weight (st/lb):\n|St: |Lb: | Weight Target (st/lb):\n|St: |Lb: |Weight Units:");
        write(phone, 2, "11");
        write(phone, 5, "10");
        write(phone, 6, "7");
        assertEquals("Body Data Saved", alerted(phone.press(AppController.saveCommand)));

        // 11 st 0 lb is 154 lb, or 69.85 kg. 10 st 7 lb is 147 lb, or 66.68 kg. Both are stored
        // metric and shown in kg.
        profile(phone, "Body Data", "Body Data|Weight: 69.85kg  target: 66.68kg").choose(2).waitFor("Waist (cm): 0");
        pick(phone, 2, 1);
        // 32 inches is stored as 0.8128, which Body Data then shows as 81.28cm.
        phone.type("Waist (inches):", "32").press(AppController.saveCommand);
        AccountStore store = (AccountStore) phone.field("activityLog");
        assertTrue(store.loadMeasurements((short) 3, (byte) 0, true));
        assertArrayEquals(new float[] {0.8128f}, ((UserProfile) phone.field("profile")).readings, 1e-4f);
        profile(phone, "Body Data", "|Waist: 81.28cm|");
    }

    @Test
    public void bodyDataWithNoProfileStoredAsksTheGenderAndSavesIt() throws Exception {
        Phone phone = StartTest.firstRun();
        RecordStore account = RecordStore.openRecordStore("account", false);
        // Emptying record 3 of the account store makes Body Data report that no gender is saved
        // and ask for one first.
        account.setRecord(3, new byte[0], 0, 0);
        account.closeRecordStore();
        profile(phone, "Body Data", "Gender not saved");
        ((ChoiceGroup) form(phone).get(1)).setSelectedIndex(1, true);
        phone.press(AppController.continueCommand).waitFor("Body Data|Weight");
        // The Dress Size row appears after Continue, so the gender chosen on row 1 was taken up.
        assertTrue(phone.text().indexOf("|Dress Size:") > 0);
    }

    @Test
    public void theUnitChoiceSwitchesBetweenOneFieldAndTwoPartsBothWays() throws Exception {
        Phone phone = profile(StartTest.firstRun(), "Body Data", "Body Data|Weight").choose(1).waitFor("Height (cm): 175");
        // Switching to feet and inches replaces one field with a heading and two parts, so the
        // units group moves from item 2 to item 4. Picking row 0 there goes back to a single empty
        // cm field.
        pick(phone, 2, 1);
        phone.waitFor("| Height (ft/in):\n|Ft: |In: |Height Units:");
        pick(phone, 4, 0);
        phone.waitFor("|Height (cm): |Height Units:");
        phone.press(AppController.backCommand).waitFor("Body Data|Weight").choose(0).waitFor("Weight Units:");
        pick(phone, 3, 1);
        // The same happens for weight: the group moves from item 3 to item 7 and back.
        pick(phone, 7, 0);
        phone.waitFor("|Weight (kg): |Weight Target (kg): |Weight Units:");
    }

    @Test
    public void unitsSettingsStoresTheUnitsThatBodyDataTheActivityFormAndTheDiaryUse() throws Exception {
        Phone phone = profile(StartTest.firstRun(), "Units Settings", "Units Settings|Weight|Height|Waist|Chest|Neck|Distance");
        phone.choose("Weight").waitFor("Choose Unit|null Choose a default display unit for Weight");
        ((ChoiceGroup) form(phone).get(2)).setSelectedIndex(1, true);
        phone.press(AppController.saveCommand).waitFor("Display Unit Saved");
        phone.press(AppController.okCommand).waitFor("Choose Unit").press(AppController.backCommand).waitFor("Units Settings|Weight").choose("Distance").waitFor("Choose Unit");
        ((ChoiceGroup) form(phone).get(2)).setSelectedIndex(1, true);
        phone.press(AppController.saveCommand).waitFor("Display Unit Saved");
        AccountStore store = (AccountStore) phone.field("activityLog");
        // Weight is stored as unit code 12 and distance as 5. These are the codes the converter
        // tests below use for stone/pounds and for the conversion of 10 to 16.093.
        assertEquals(12, store.getUnit(0));
        assertEquals(5, store.getUnit(10));

        // With weight set to stone/pounds, the stored 70 kg shows as 11st 0.3lb.
        profile(phone, "Body Data", "Body Data|Weight: 11st 0.3lb  target: 0st 0lb|Height: 175cm");
        phone.choose(0).waitFor("|St: 11|Lb: 0.3| Weight Target (st/lb):\n|St: 0|Lb: 0|");
        // The activity form takes its distance in miles, and the diary lists it the same way.
        open(phone, "Activity|Activities", new int[] {Canvas.RIGHT}).choose("Activities").waitFor("Running");
        phone.choose("Running").waitFor("Activities|Jogging").choose(0).waitFor("Distance (miles) 0");
        phone.type("Duration", "30").type("Distance", "3").press(AppController.saveCommand).waitFor("Distance: 3miles");
        // LEFT then DOWN from Food reaches Analysis.
        open(phone, "Analysis|Food Diary", new int[] {Canvas.LEFT, Canvas.DOWN}).choose("Activity Diary").waitFor("(1 items)");
        phone.choose(0).waitFor("30mins 3miles ");
    }

    @Test
    public void resetApplicationAfterItsConfirmationDeletesEverythingAndStartsAFirstRun() throws Exception {
        Phone phone = profile(StartTest.firstRun(), "Reset Application", "Reset?|Are you sure you want to reset?");
        phone.press(AppController.okCommand).waitFor("Welcome|");
        // Under MIDP, listRecordStores returns null when the MIDlet owns no record stores.
        assertNull(RecordStore.listRecordStores());
        // A start after the reset is again a first run.
        Phone.start().waitFor("Welcome|");
    }

    @Test
    public void unitsConvertBetweenTheStoredMetricValuesAndMetricOrImperialUnits() {
        // The boolean sets the direction: true converts from the stored metric value to the unit,
        // false converts back. With code 0, 1.75 becomes 175 and 175 becomes 1.75.
        assertEquals(175f, UnitConverter.convert(1.75f, (byte) 0, true), 1e-3f);
        assertEquals(1.75f, UnitConverter.convert(175f, (byte) 0, false), 1e-5f);
        assertEquals(16.093f, UnitConverter.convert(10f, (byte) 5, false), 1e-3f);
        // 70 kg is 154.324 lb (×2.20462) and 11.023 st (÷6.35029).
        assertEquals(154.324f, UnitConverter.convert(70f, (byte) 8, true), 1e-3f);
        assertEquals(11.023f, UnitConverter.convert(70f, (byte) 9, true), 1e-3f);
        assertEquals(68.898f, UnitConverter.convert(1.75f, (byte) 3, true), 1e-3f);
        UnitConverter units = new UnitConverter();
        // 1.778 m is 70 in, which splits into 5 ft 10 in.
        assertArrayEquals(new float[] {5f, 10f}, units.toUnitValues(1.778f, (byte) 11), 1e-3f);
        // 11.97 inches is expected to come out as 1 ft 0 in rather than 0 ft 12 in.
        assertArrayEquals(new float[] {1f, 0f}, units.toUnitValues(11.97f / 39.370079f, (byte) 11), 1e-3f);
        // 70 kg is 154.32 lb, which is 11 st and 0.32 lb, held as 0.3.
        assertArrayEquals(new float[] {11f, 0.3f}, units.toUnitValues(70f, (byte) 12), 1e-3f);
        assertEquals(1.778f, units.combineValues(5f, 10f, (byte) 11), 1e-4f);
        // 10 st 7 lb is 147 lb, or 66.678 kg. 32 in with code 3 is 0.8128 m.
        assertEquals(66.678f, units.combineValues(10f, 7f, (byte) 12), 1e-3f);
        assertEquals(0.8128f, units.combineValues(32f, 0f, (byte) 3), 1e-4f);
    }

    @Test
    public void numbersAndCompoundUnitsFormatForTheScreens() {
        UnitConverter units = new UnitConverter();
        // format drops a trailing ".0", hides float noise such as 0.30000305, and shows a tiny
        // negative as "0".
        assertEquals("100", units.format(100));
        assertEquals("12.5", units.format(12.5));
        assertEquals("0.3", units.format(0.30000305f));
        assertEquals("0", units.format(-0.001));
        // formatDecimal keeps the number of decimals asked for, so 22.86 rounds to 22.9.
        assertEquals("70.0", units.formatDecimal(70f, (byte) 1));
        assertEquals("22.9", units.formatDecimal(22.86f, (byte) 1));
        assertEquals("5ft 10in", units.formatParts(new float[] {5f, 10f}, (byte) 11));
        assertEquals("11st 0.3lb", units.formatParts(units.toUnitValues(70f, (byte) 12), (byte) 12));
    }
}
