/*
 * Tests of the Analysis screens (diaries, value lists, body data, projection) and of the charts.
 * They drive the app through the Phone in p, which start() must set first. open() backs out to the
 * MenuCanvas and then steps to a cell, columns with DOWN/UP and rows with RIGHT/LEFT. consume()
 * and cycle() log a food or an activity through the screens, with when() dating the entry by the
 * form's DateFields. totals() reads the store's per-day totals, so asserts can compare what the
 * screens did with what was kept.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AppController.*;

import java.lang.reflect.Field;
import java.util.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** Issue 6: Analysis (diaries, values, body data, kCal projection) and Charts. */
public class AnalysisTest {
    /**
     * Milliseconds in a day, used to place entries on earlier days.
     */
    static final long DAY = 86400000L;
    /**
     * JUnit makes a new instance per test, so each test takes the clock once and all its dates
     * agree.
     */
    final long now = System.currentTimeMillis();
    Phone p;

    /** The phone once the screens set so far are shown (the host shows them in its event queue). */
    Phone at() {
        // Each call lets queued screens appear before the current one is read.
        return p.settle();
    }

    /** OK on the alert shown, through its own listener (the host's when the app set none). */
    void ok() {
        p.press(okCommand);
    }

    void open(int column, int row) throws Exception {
        // Backs out until the main menu is current.
        while (!(at().current() instanceof MenuCanvas)) {
            p.press(backCommand);
        }
        MenuCanvas menu = (MenuCanvas) p.current();
        while (menu.selectedColumn != column) {
            menu.keyPressed(menu.getKeyCode(menu.selectedColumn < column ? Canvas.DOWN : Canvas.UP));
        }
        while (menu.selectedRow != row) {
            menu.keyPressed(menu.getKeyCode(menu.selectedRow < row ? Canvas.RIGHT : Canvas.LEFT));
        }
        p.app.handleMenuSelection();
    }

    /**
     * Sets every DateField on the current form, so the entry is saved on that day.
     */
    void when(long millis) throws Exception {
        Form form = (Form) at().current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof DateField) {
                ((DateField) form.get(i)).setDate(new Date(millis));
            }
        }
    }

    void start() throws Exception {
        p = StartTest.firstRun();
        // Dismisses the alert left showing after the first run.
        ok();
    }

    void consume(String food, String count, long millis) throws Exception {
        open(0, 1);
        at().choose("Consume");
        at().choose("Bread & Cereals");
        at().choose("Bread");
        at().choose(food);
        at().type("How Many", count);
        when(millis);
        p.press(consumeCommand);
        at().waitFor("Consumed").press(okCommand);
    }

    void cycle(String minutes, long millis) throws Exception {
        open(0, 2);
        at().choose("Activities");
        at().choose("Bicycling");
        at().choose(0);
        at().type("Duration", minutes);
        when(millis);
        p.press(saveCommand);
        at().waitFor("Activity Saved").press(okCommand);
    }

    static String date(long millis) {
        // Expected texts are built with the app's own date format, so they match whatever day the
        // test runs.
        return formatDate(millis / 1000, true, false);
    }

    /** The kind's totals of the day of millis, as the store keeps them. */
    float[] totals(long millis, int kind) throws Exception {
        // dayOf takes the time in seconds to the start of its day, and the result is turned back
        // into millis. Using the same day for both bounds selects that single day.
        Date day = new Date(AccountStore.dayOf((int) (millis / 1000)) * 1000L);
        return ((AccountStore) p.field("activityLog")).getAverages(day, day, false, (byte) kind);
    }

    @Test
    public void foodDiaryListsTheDaysAndViewsEditsAndDeletesAnEntry() throws Exception {
        start();
        consume("White bread", "2", now - 2 * DAY);
        consume("Wholemeal bread", "1", now - 2 * DAY);
        consume("White bread", "1", now);
        open(1, 0);
        at().choose("Food Diary");
        // Newest day first: today with one entry, then two days ago with two. choose(1) opens the
        // older day.
        at().waitFor(date(now) + " (1 items)|" + date(now - 2 * DAY) + " (2 items)").choose(1);
        at().choose(0);
        // Two slices at 84.6 kcal each.
        at().waitFor("How Many:  2").waitFor("Energy:  169.2kcal").press(backCommand);
        at().press(editCommand);
        at().type("How Many", "3");
        p.press(confirmSaveCommand);
        at().waitFor("Edited").press(okCommand);
        at().waitFor("White bread: 3 (36g)");
        // 3 × 84.6 + 78.12 = 331.92: the edit replaces the entry's old share of the day total
        // instead of adding to it.
        assertEquals(3 * 84.6f + 78.12f, totals(now - 2 * DAY, 2)[0], 0.01f);
        p.press(deleteCommand);
        at().press(okCommand);
        assertTrue(at().text().indexOf("White bread") < 0 && p.text().indexOf("Wholemeal bread: 1 (36g)") > 0);
        // With the entry deleted, only the wholemeal share remains.
        assertEquals(78.12f, totals(now - 2 * DAY, 2)[0], 0.01f);
        at().press(backCommand);
        at().waitFor(date(now - 2 * DAY) + " (1 items)");
    }

    @Test
    public void activityDiaryAfterALaterStartViewsEditsAndDeletesAnEntry() throws Exception {
        start();
        cycle("30", now - DAY);
        cycle("45", now - DAY);
        // A new Phone on the same data, as a later start would be.
        p = Phone.start();
        open(1, 0);
        at().choose("Activity Diary");
        at().waitFor(date(now - DAY) + " (2 items)").choose(0);
        // Row 1 is the 45-minute entry.
        at().choose(1);
        at().waitFor("Duration:  45min").press(backCommand);
        at().press(editCommand);
        at().type("Duration", "60");
        p.press(confirmSaveCommand);
        at().waitFor("Activity Edited").press(okCommand);
        at().waitFor("60mins");
        // 30 + 60 = 90 minutes; index 1 of kind 3 is the duration.
        assertEquals(90f, totals(now - DAY, 3)[1], 0.01f);
        p.press(deleteCommand);
        at().press(okCommand);
        assertTrue(at().text().indexOf("30mins") < 0 && p.text().indexOf("60mins") > 0);
        // Deleting the 30-minute entry leaves 60.
        assertEquals(60f, totals(now - DAY, 3)[1], 0.01f);
    }

    @Test
    public void nutrientIntakeAndActivityTotalsListTheDailyValues() throws Exception {
        start();
        consume("White bread", "2", now - 2 * DAY);
        consume("White bread", "1", now);
        cycle("30", now - DAY);
        open(1, 0);
        at().choose("Nutrient Intake");
        at().choose("Energy");
        // One line per day with food, newest first. The day with only the ride is not listed.
        at().waitFor("Values for \"Energy\"\n\n" + date(now) + " 84.6kcal\n" + date(now - 2 * DAY) + " 169.2kcal\n");
        at().press(backCommand);
        at().press(backCommand);
        at().choose("Activity Totals");
        at().choose("Duration");
        at().waitFor("Values for \"Duration\"\n\n" + date(now - DAY) + " 30mins\n");
    }

    @Test
    public void bodyDataShowsTheHistoryAndBmiAndTheKcalProjectionItsResult() throws Exception {
        // The phone's clock zone is set so that it is about noon, then 14 hours back: yesterday.
        TimeZone zone = TimeZone.getDefault();
        // hour is the current GMT hour. Offsets of 12 - hour and -2 - hour put local time near
        // noon today and near 22:00 yesterday: at 09:xx GMT, for example, +3 h and -11 h.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        TimeZone noon = new SimpleTimeZone((12 - hour) * 3600000, "noon");
        try {
            // the first run saves 70kg and 175cm yesterday, then today only a weight
            TimeZone.setDefault(new SimpleTimeZone((-2 - hour) * 3600000, "yesterday"));
            start();
            TimeZone.setDefault(noon);
            open(1, 2);
            at().choose("Body Data");
            at().choose(0);
            at().type("Weight (kg)", "72").press(saveCommand);
            ok();
            bodyDataAndKcalProjection();
        } finally {
            // The JVM-wide default zone is restored even when an assert fails, so other tests keep
            // the real one.
            TimeZone.setDefault(zone);
        }
    }

    void bodyDataAndKcalProjection() throws Exception {
        // The first-run measurements fall on this day.
        long other = now - DAY;
        open(1, 0);
        at().choose("Body Data");
        at().choose("Weight");
        at().waitFor(date(now) + " 72kg  target: 0kg\n" + date(other) + " 70kg  target: 0kg\n");
        at().press(backCommand);
        at().choose("BMI");
        // BMI is weight over height squared: 72 / 1.75² = 23.51 and 70 / 1.75² = 22.86.
        at().waitFor(date(now) + " 23.51\n" + date(other) + " 22.86\n");
        at().press(backCommand);
        at().press(backCommand);
        at().choose("kCal Projection");
        ProfileTest.pick(at(), 1, 2);
        at().type("Weight", "70").type("Height", "175");
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -30);
        // A birth date 30 years back, set through the form's DateField.
        when(birth.getTime().getTime());
        p.press(okCommand);
        // Harris-Benedict, man of 30 years, mod. active: (66 + 13.7 * 70 + 5 * 175 - 6.8 * 30) * 1.55
        at().waitFor("Your estimated kcal expenditure is 2628.8kcal");
    }

    Object chart(String field) throws Exception {
        // Reads a private ChartScreen field of the current screen by reflection.
        Field f = ChartScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(at().current());
    }

    @Test
    public void chartsShowTheLastSevenValuesTheirDatesAndTheGoodValueAndBackReturns() throws Exception {
        start();
        AccountStore store = (AccountStore) p.field("activityLog");
        String[] labels = new String[7];
        // Eight days, from seven back to today, get 100 * d + 100 kcal. Only d = 6 down to 0 get
        // labels, at index 6 - d.
        for (int d = 7; d >= 0; d--) {
            // as the consume screen adds an entry's nutrients to its day
            store.addToDayTotals(new float[] {100 * d + 100}, (int) ((now - d * DAY) / 1000));
            if (d < 7) {
                labels[6 - d] = formatDate((now - d * DAY) / 1000, false, false);
            }
        }
        store.getNewTotals(90, 30, 0, (int) (now / 1000));
        open(1, 1);
        at().choose("Nutrient Intake");
        at().choose("Energy");
        assertEquals("Energy (kcal)", chart("title"));
        // Oldest first: 700 six days back down to 100 today. The day seven back falls outside the
        // seven values.
        assertArrayEquals(new float[] {700, 600, 500, 400, 300, 200, 100}, (float[]) chart("values"), 0);
        assertArrayEquals(labels, (String[]) chart("labels"));
        assertEquals(450f, (Float) chart("goodValue"), 0.01f);
        assertEquals("700|450", chart("maxText") + "|" + chart("goodText"));
        ((ChartScreen) p.current()).paint(Image.createImage(176, 208).getGraphics());
        p.press(backCommand);
        at().press(backCommand);
        at().choose("Activity Totals");
        at().choose("Duration");
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 0, 30}, (float[]) chart("values"), 0);
        // A day with no value is labelled "-".
        assertEquals("-", ((String[]) chart("labels"))[0]);
        p.press(backCommand);
        at().press(backCommand);
        at().choose("Body Data");
        at().choose("Weight");
        assertEquals("Weight (kg)|70|0", chart("title") + "|" + chart("maxText") + "|" + chart("goodText"));
        p.press(backCommand);
        // Back from a chart returns to the chart list for Body Data.
        at().waitFor("Body Data Chart");
    }

    @Test
    public void entriesGroupByTheirLocalDayNewestFirstAndByTimeWithinIt() throws Exception {
        start();
        AccountStore store = (AccountStore) p.field("activityLog");
        FoodDatabase catalog = (FoodDatabase) p.field("catalog");
        int today = store.getToday();
        // Today at 23:00 and 00:30, plus one entry at noon the day before. The activity three days
        // back is another kind and is not listed here.
        store.addEntry(1, 36, 23 * 3600, (short) 21, (short) 5, today + 23 * 3600);
        store.addEntry(1, 36, 1800, (short) 22, (short) 5, today + 1800);
        store.addEntry(1, 36, 12 * 3600, (short) 21, (short) 5, AccountStore.dayOf(today - 1) + 12 * 3600);
        store.addActivity(90, 30, 0, 3600, (short) 1, (short) 0, today - 3 * 86400);
        store.loadDiaryDays((byte) 0, 0);
        // Newest day first, with two entries and one entry.
        assertArrayEquals(new int[] {today, AccountStore.dayOf(today - 1)}, catalog.diaryDates);
        assertArrayEquals(new short[] {2, 1}, catalog.diaryItemCounts);
        store.loadDiaryEntries((byte) 0, (byte) 0, null);
        // Within a day entries run by time, earliest first: id 22 at 00:30 comes before id 21 at
        // 23:00.
        assertArrayEquals(new short[] {22, 21}, catalog.entryIds);
    }

    @Test
    public void averagesArePerDayWithTotalsWithinTheBoundsAndZeroBeyondTheTotals() throws Exception {
        start();
        AccountStore store = (AccountStore) p.field("activityLog");
        int today = store.getToday();
        // Today gets 150 and 10 over two adds, with the second add touching only the first slot.
        // Two days back gets 300 and 30.
        store.addToDayTotals(new float[] {100, 10}, today + 60);
        store.addToDayTotals(new float[] {50}, today + 120);
        store.addToDayTotals(new float[] {300, 30}, today - 2 * 86400);
        // Averaged over the two days that have totals: (150 + 300) / 2 = 225 and (10 + 30) / 2 =
        // 20.
        assertArrayEquals(new float[] {225, 20}, store.getAverages(null, null, true, (byte) 2), 0.001f);
        // From today on, only today's 150 and 10 count.
        assertArrayEquals(new float[] {150, 10},
                store.getAverages(new Date(today * 1000L), null, false, (byte) 2), 0.001f);
        // An index beyond the two kept totals averages to 0.
        assertEquals(0f, store.getAverage((short) 5, (byte) 2), 0);
        // Kind 3 has no totals here, so null comes back.
        assertNull(store.getAverages(null, null, true, (byte) 3));
    }
}
