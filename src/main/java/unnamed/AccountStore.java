package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The record stores of everything the user saves. Loads fill FoodDatabase's and UserProfile's
 * public arrays for the screens. Days are the seconds of local midnight (dayOf); times of day are
 * seconds past midnight. Every record is written with a DataOutputStream:
 * <pre>
 * account   record 1 settings: byte filtered, byte[16] display unit per key (-1 none)
 *           record 2 credentials: UTF username, UTF password, UTF circle
 *           record 3 profile: int birth, byte gender, byte hair, UTF town, short country,
 *                    UTF mobile, UTF email, boolean hidden, int savedAt
 *           record 4 draft message: UTF; records 5 and 6 food and activity plan:
 *                    UTF name, int start, int end, int selected, byte n, n * UTF
 * body      int day, byte series (0 weight target, 1 + measurement index), float value
 * diary     int day, byte type (0 food, 1 activity), int time, short id, short kind (food code
 *           or activity group), float amount (count or kcal), float quantity (g/ml or minutes),
 *           float distance
 * totals    int day, byte kind (2 nutrients, 3 activity kcal/minutes/distance), short n, n * float
 * items     My Foods / My Activities and user portions: byte type, short id, short subId,
 *           byte meal, float portion, boolean inMyItems
 * own       user created foods and activities (negative ids): byte type, short id, UTF name,
 *           byte meal, boolean combined, short n, n * (short food id, short code, float grams)
 * limits    byte kind (0 tracked food, 1 tracked activity, 2 nutrient, 3 activity total),
 *           short item, short subId, float min, float max, float target, boolean alert
 * contacts  UTF circle, UTF name, int age, byte gender, UTF location, UTF mobile, UTF email
 * </pre>
 */
public final class AccountStore {
    private static final String ACCOUNT = "account";
    private static final String BODY = "body";
    private static final String DIARY = "diary";
    private static final String TOTALS = "totals";
    private static final String ITEMS = "items";
    private static final String OWN = "own";
    private static final String LIMITS = "limits";
    private static final String CONTACTS = "contacts";
    private static final String[] STORES = {ACCOUNT, BODY, DIARY, TOTALS, ITEMS, OWN, LIMITS, CONTACTS};
    private static final int SETTINGS = 1;
    private static final int CREDENTIALS = 2;
    private static final int PROFILE = 3;
    private static final int DRAFT = 4;
    private static final int PLANS = 5;
    // Meal group of a food that has none yet.
    private static final byte DEFAULT_MEAL = 4;

    private FoodDatabase catalog;
    private UserProfile profile;
    // Record ids of the rows the last readAll returned, in the same order.
    private int[] recordIds;
    // The day loadDiaryEntries loaded; edits and deletions of entries apply to it.
    private int currentDay;
    // readTotals: days newest first and their totals.
    private int[] totalDays;
    private float[][] totalRows;
    // findItem: fields of the record found.
    private short itemSubId;
    private byte itemMeal;
    private float itemPortion;
    private boolean itemListed;
    // findOwn: record id of the item found.
    private int ownRecord;

    public AccountStore(FoodDatabase catalog, AppController controller, UserProfile profile, UnitConverter converter) {
        this.catalog = catalog;
        this.profile = profile;
        // Links itself to the profile and the catalog.
        profile.session = this;
        catalog.session = this;
    }

    // ---- record store access ----

    private Vector readAll(String name) {
        // Rows and their record ids are collected side by side, so recordIds[i] is the id of
        // element i of the returned Vector. Every readAll replaces recordIds, so a caller must
        // take the ids it needs before it reads another store.
        Vector rows = new Vector();
        Vector ids = new Vector();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Ids run from 1 up to getNextRecordID. Deleted ids throw and are skipped. Empty
            // records, such as writeSlot's placeholders, are left out.
            int next = rs.getNextRecordID();
            for (int id = 1; id < next; id++) {
                try {
                    byte[] data = rs.getRecord(id);
                    if (data != null && data.length > 0) {
                        rows.addElement(data);
                        ids.addElement(new Integer(id));
                    }
                } catch (InvalidRecordIDException e) {
                    // deleted record
                }
            }
        } catch (RecordStoreException e) {
            // On a store error the rows read so far are still returned, and recordIds still
            // matches them.
            e.printStackTrace();
        }
        close(rs);
        recordIds = new int[ids.size()];
        for (int i = 0; i < recordIds.length; i++) {
            recordIds[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return rows;
    }

    /**
     * Adds data as a new record (id 0), replaces record id, or deletes record id when data is
     * null. Returns the record id.
     */
    private int write(String name, int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (data == null) {
                rs.deleteRecord(id);
            } else if (id == 0) {
                id = rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        close(rs);
        // A failed add returns 0, the same value callers use for "no record".
        return id;
    }

    // The account store keeps one record per slot; empty placeholders fill the slots before it.
    private byte[] readSlot(int slot) {
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(ACCOUNT, true);
            // A slot at or past getNextRecordID has never been written, so it reads as absent
            // instead of throwing.
            if (slot < rs.getNextRecordID()) {
                data = rs.getRecord(slot);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        close(rs);
        // Empty placeholders count as absent. isFirstRun stays true until the settings record
        // itself has bytes.
        if (data != null && data.length == 0) {
            data = null;
        }
        return data;
    }

    private void writeSlot(int slot, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(ACCOUNT, true);
            // Record ids are handed out in sequence, so empty placeholders are added until the
            // slot's id exists and setRecord can fill it. For example, writing slot 4 into a new
            // store adds records 1 to 4 and then fills record 4.
            while (rs.getNextRecordID() <= slot) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(slot, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        close(rs);
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    private static DataInputStream in(Object data) {
        return new DataInputStream(new ByteArrayInputStream((byte[]) data));
    }

    // Positions of keys in sorted order (stable): newest (largest) first when descending.
    private static int[] sortOrder(int[] keys, boolean descending) {
        // This is an insertion sort over positions. The strict comparison keeps equal keys in
        // their input order. For example, keys {5, 9, 5} sorted descending give the order {1, 0,
        // 2}.
        int[] order = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            int j = i;
            while (j > 0 && (descending ? keys[order[j - 1]] < keys[i] : keys[order[j - 1]] > keys[i])) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    // ---- days ----

    /** The day (seconds of local midnight) that the given seconds fall in. */
    public static int dayOf(int seconds) {
        Calendar calendar = Calendar.getInstance();
        // The multiply is done in long so that seconds times 1000 does not overflow an int.
        calendar.setTime(new Date(seconds * 1000L));
        // The default Calendar uses the device's local time zone, so a day is local midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTime().getTime() / 1000L);
    }

    public int getToday() {
        return dayOf((int) (System.currentTimeMillis() / 1000L));
    }

    // ---- first run and settings ----

    public boolean isFirstRun() {
        return readSlot(SETTINGS) == null;
    }

    /** Ends the first run: the settings record is written, so later starts go to the menu. */
    public void commit() {
        // Writes the stored settings, or the defaults when none are stored. Afterwards
        // readSlot(SETTINGS) is no longer null.
        writeSlot(SETTINGS, settings());
    }

    // [0] filtered nutrient lists, [1 + key] display unit of key (-1 none chosen)
    private byte[] settings() {
        byte[] settings = readSlot(SETTINGS);
        if (settings == null) {
            // Index 0 is the filter flag (0 means off) and indexes 1 to 16 hold units for keys 0
            // to 15. A key above 15 is out of range in getUnit and saveUnit.
            settings = new byte[17];
            for (int i = 1; i < settings.length; i++) {
                settings[i] = -1;
            }
        }
        return settings;
    }

    public boolean isFiltered() {
        return settings()[0] == 1;
    }

    /** Display unit chosen for key (measurement index 0-6, or 10 for distance); -1 when none. */
    public byte getUnit(int key) {
        return settings()[key + 1];
    }

    public void saveUnit(short key, byte unit) {
        byte[] settings = settings();
        settings[key + 1] = unit;
        // Any settings write also ends the first run.
        writeSlot(SETTINGS, settings);
    }

    // ---- account and profile ----

    /** Username, password and circle name, or null when none are stored. */
    public String[] getCredentials() {
        byte[] data = readSlot(CREDENTIALS);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream in = in(data);
            return new String[]{in.readUTF(), in.readUTF(), in.readUTF()};
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** fromProfile is true when the profile screens save the name; both are stored alike. */
    public void storeCredentials(String username, String password, String circle, boolean fromProfile) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The order written here is the order getCredentials reads. A string longer than
            // writeUTF allows throws, and then nothing is stored.
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeUTF(circle);
            writeSlot(CREDENTIALS, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveProfileData(int birthTime, byte gender, byte hair, String town, short country,
                                String mobile, String email, boolean hidden) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(birthTime);
            out.writeByte(gender);
            out.writeByte(hair);
            out.writeUTF(town);
            out.writeShort(country);
            out.writeUTF(mobile);
            out.writeUTF(email);
            out.writeBoolean(hidden);
            // The save time is always the current time. It is not passed in.
            out.writeInt((int) (System.currentTimeMillis() / 1000L));
            writeSlot(PROFILE, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the profile into UserProfile: birth time, gender, hair colour, town, country, mobile,
     * e-mail, whether contact details are hidden, and the time it was saved.
     * Returns true when no profile is stored.
     */
    public boolean refresh() {
        byte[] data = readSlot(PROFILE);
        if (data == null) {
            return true;
        }
        try {
            DataInputStream in = in(data);
            // Fields are read in the order saveProfileData writes them.
            profile.birthTime = in.readInt();
            profile.gender = in.readByte();
            profile.hairColour = in.readByte();
            profile.town = in.readUTF();
            profile.countryIndex = in.readShort();
            profile.mobile = in.readUTF();
            profile.email = in.readUTF();
            profile.contactDetailsHidden = in.readBoolean();
            profile.savedTime = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Drops what earlier loads left in UserProfile. */
    public void clearCache() {
        profile.reset();
    }

    /** Reset Application: every record store is deleted, so the next start is a first run. */
    public void clearAll() {
        for (int i = 0; i < STORES.length; i++) {
            try {
                // Each deletion failure is swallowed on its own, so one failure does not stop the
                // other stores from being deleted.
                RecordStore.deleteRecordStore(STORES[i]);
            } catch (RecordStoreException e) {
                // the store was never created
            }
        }
    }

    // ---- body data ----

    /**
     * Saves today's value of measurement item (and for item 0, weight, its target). With load set
     * nothing is saved: the profile (refresh) and profile.measurements are loaded, [0] the weight
     * target and [1 + item] the latest value of each measurement.
     */
    public void setMeasurement(float value, float target, short item, boolean load) {
        if (load) {
            refresh();
            // Place 0 holds the weight target and place 1 + i holds measurement i.
            float[] latest = new float[UserProfile.measurementNames.length + 1];
            int[] latestDay = new int[latest.length];
            Vector rows = readAll(BODY);
            try {
                for (int i = 0; i < rows.size(); i++) {
                    DataInputStream in = in(rows.elementAt(i));
                    int day = in.readInt();
                    byte series = in.readByte();
                    // latestDay starts at 0, so the first row of a series wins. Later rows replace
                    // it on an equal or newer day. The value is read only for the row that wins,
                    // and series beyond the array are ignored.
                    if (series < latest.length && day >= latestDay[series]) {
                        latestDay[series] = day;
                        latest[series] = in.readFloat();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            profile.measurements = latest;
            return;
        }
        int today = getToday();
        // Measurement i is stored as series i + 1, because series 0 is the weight target.
        saveReading(today, (byte) (item + 1), value);
        if (item == 0) {
            // The weight target is saved only with the weight, under the same day.
            saveReading(today, (byte) 0, target);
        }
    }

    // One reading per day and series; a second save on the same day replaces it.
    private void saveReading(int day, byte series, float value) {
        try {
            Vector rows = readAll(BODY);
            int id = 0;
            // If several rows match, the id of the last one is replaced.
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                if (in.readInt() == day && in.readByte() == series) {
                    id = recordIds[i];
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(day);
            out.writeByte(series);
            out.writeFloat(value);
            write(BODY, id, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one series, newest day first. daily: body series id (0 weight target, 1 + measurement
     * index) into profile.readingDays (days) and profile.readings. Otherwise day totals of kind (2
     * nutrient id, 3 activity total id) into catalog totalDates and totalValues.
     * Returns true when there is at least one value.
     */
    public boolean loadMeasurements(short id, byte kind, boolean daily) {
        int[] days;
        float[] values;
        if (daily) {
            Vector found = new Vector();
            Vector foundDays = new Vector();
            Vector rows = readAll(BODY);
            try {
                for (int i = 0; i < rows.size(); i++) {
                    DataInputStream in = in(rows.elementAt(i));
                    int day = in.readInt();
                    // The series is a byte, so only ids 0 to 127 can match.
                    if (in.readByte() == id) {
                        foundDays.addElement(new Integer(day));
                        found.addElement(new Float(in.readFloat()));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            int[] unsorted = new int[found.size()];
            for (int i = 0; i < unsorted.length; i++) {
                unsorted[i] = ((Integer) foundDays.elementAt(i)).intValue();
            }
            // Newest day first.
            int[] order = sortOrder(unsorted, true);
            days = new int[order.length];
            values = new float[order.length];
            for (int i = 0; i < order.length; i++) {
                days[i] = unsorted[order[i]];
                values[i] = ((Float) found.elementAt(order[i])).floatValue();
            }
            profile.readingDays = days;
            profile.readings = values;
        } else {
            readTotals(kind);
            days = totalDays;
            values = new float[days.length];
            for (int i = 0; i < days.length; i++) {
                // Older rows can be shorter than id. Those days read as 0.
                if (id < totalRows[i].length) {
                    values[i] = totalRows[i][id];
                }
            }
            catalog.totalDates = days;
            catalog.totalValues = values;
        }
        return days.length > 0;
    }

    // ---- day totals ----

    private void readTotals(byte kind) {
        Vector rows = readAll(TOTALS);
        Vector found = new Vector();
        Vector foundDays = new Vector();
        try {
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                int day = in.readInt();
                if (in.readByte() == kind) {
                    // The row length comes from each record's own count, so rows of one kind may
                    // differ in width.
                    float[] row = new float[in.readShort()];
                    for (int j = 0; j < row.length; j++) {
                        row[j] = in.readFloat();
                    }
                    foundDays.addElement(new Integer(day));
                    found.addElement(row);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        int[] unsorted = new int[found.size()];
        for (int i = 0; i < unsorted.length; i++) {
            unsorted[i] = ((Integer) foundDays.elementAt(i)).intValue();
        }
        int[] order = sortOrder(unsorted, true);
        totalDays = new int[order.length];
        totalRows = new float[order.length][];
        for (int i = 0; i < order.length; i++) {
            totalDays[i] = unsorted[order[i]];
            totalRows[i] = (float[]) found.elementAt(order[i]);
        }
    }

    /**
     * Adds add and takes away sub (either may be null) on the totals of day and kind, or deletes
     * that day's totals when drop is set. Returns the new totals.
     */
    private float[] changeTotals(int day, byte kind, float[] add, float[] sub, boolean drop) {
        float[] old = new float[0];
        int id = 0;
        try {
            Vector rows = readAll(TOTALS);
            // Stops at the first record of this day and kind, so any later duplicates are neither
            // read nor changed.
            for (int i = 0; i < rows.size() && id == 0; i++) {
                DataInputStream in = in(rows.elementAt(i));
                if (in.readInt() == day && in.readByte() == kind) {
                    id = recordIds[i];
                    old = new float[in.readShort()];
                    for (int j = 0; j < old.length; j++) {
                        old[j] = in.readFloat();
                    }
                }
            }
            int n = old.length;
            // The result is as wide as the widest of old, add and sub. Places that only one of
            // them covers still take part.
            if (add != null && add.length > n) {
                n = add.length;
            }
            if (sub != null && sub.length > n) {
                n = sub.length;
            }
            float[] totals = new float[n];
            for (int j = 0; j < n; j++) {
                if (j < old.length) {
                    totals[j] = old[j];
                }
                if (add != null && j < add.length) {
                    totals[j] += add[j];
                }
                if (sub != null && j < sub.length) {
                    totals[j] -= sub[j];
                }
                // Each total is clamped at zero after the add and subtract. For example, old 50
                // minus 80 gives 0, and a later add of 30 then gives 30, not 0.
                if (totals[j] < 0.0F) {
                    totals[j] = 0.0F;
                }
            }
            // With drop set, the computed totals are still returned but not stored. When no record
            // exists, nothing is deleted.
            if (drop) {
                if (id != 0) {
                    write(TOTALS, id, null);
                }
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(day);
                out.writeByte(kind);
                out.writeShort(n);
                for (int j = 0; j < n; j++) {
                    out.writeFloat(totals[j]);
                }
                // id 0 means this day and kind had no record yet, so a new one is added.
                write(TOTALS, id, bytes.toByteArray());
            }
            return totals;
        } catch (IOException e) {
            e.printStackTrace();
            // If a record cannot be read, nothing is written and the values read so far are
            // returned.
            return old;
        }
    }

    /** Adds a consumed food's nutrients to the totals of its day; returns that day's totals. */
    public float[] addToDayTotals(float[] values, int seconds) {
        // Kind 2 holds nutrients. The day comes from the moment the food was eaten.
        return changeTotals(dayOf(seconds), (byte) 2, values, null, false);
    }

    /** An edited food entry of the loaded day: its new nutrients replace the old ones. */
    public float[] adjustTotals(float[] values, float[] oldValues) {
        // Applies to currentDay, so this is only meaningful after loadDiaryEntries has set it.
        return changeTotals(currentDay, (byte) 2, values, oldValues, false);
    }

    /** A deleted food entry of the loaded day; remaining 0 (no entry left) drops the day. */
    public void removeNutrientTotals(float[] values, int remaining) {
        changeTotals(currentDay, (byte) 2, null, values, remaining <= 0);
    }

    /** Adds an activity's kcal, minutes and distance to the totals of its day. */
    public float[] getNewTotals(float calories, float duration, float distance, int seconds) {
        // Kind 3 rows are indexed 0 kcal, 1 minutes, 2 distance.
        return changeTotals(dayOf(seconds), (byte) 3, new float[]{calories, duration, distance}, null, false);
    }

    public float[] getEditedTotals(float calories, float duration, float distance,
                                   float oldCalories, float oldDuration, float oldDistance) {
        return changeTotals(currentDay, (byte) 3, new float[]{calories, duration, distance},
                new float[]{oldCalories, oldDuration, oldDistance}, false);
    }

    public void removeActivityTotals(float calories, float duration, float distance, int remaining) {
        changeTotals(currentDay, (byte) 3, null, new float[]{calories, duration, distance}, remaining <= 0);
    }

    /**
     * Average per day (perDay) or sum of each total of kind over the days from..to (null: no
     * bound); null when no day has totals.
     */
    public float[] getAverages(Date from, Date to, boolean perDay, byte kind) {
        readTotals(kind);
        float[] sums = new float[0];
        int count = 0;
        for (int i = 0; i < totalDays.length; i++) {
            // Days are in seconds and Date is in milliseconds. Both bounds are inclusive.
            long time = totalDays[i] * 1000L;
            if ((from == null || time >= from.getTime()) && (to == null || time <= to.getTime())) {
                float[] row = totalRows[i];
                // Sums grow to the widest row. A day with a shorter row still counts in the
                // divisor. For example, rows {10} and {20, 4} give {15, 2} per day.
                if (row.length > sums.length) {
                    float[] longer = new float[row.length];
                    System.arraycopy(sums, 0, longer, 0, sums.length);
                    sums = longer;
                }
                for (int j = 0; j < row.length; j++) {
                    sums[j] += row[j];
                }
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        if (perDay) {
            for (int j = 0; j < sums.length; j++) {
                sums[j] /= count;
            }
        }
        return sums;
    }

    public float getAverage(short index, byte kind) {
        float[] averages = getAverages(null, null, true, kind);
        // Returns 0 when no day has totals or when index is beyond the widest row.
        if (averages == null || index >= averages.length) {
            return 0.0F;
        }
        return averages[index];
    }

    // ---- diary ----

    private static byte[] entry(int day, byte type, int time, short id, short kind,
                                float amount, float quantity, float distance) throws IOException {
        // This field order must match every reader of diary rows: findEntry, loadDiaryEntries,
        // isSaved and getItemTotal.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(day);
        out.writeByte(type);
        out.writeInt(time);
        out.writeShort(id);
        out.writeShort(kind);
        out.writeFloat(amount);
        out.writeFloat(quantity);
        out.writeFloat(distance);
        return bytes.toByteArray();
    }

    // Record id of the entry of the loaded day with these values, or 0.
    private int findEntry(byte type, int time, short id, short kind, float amount, float quantity, float distance)
            throws IOException {
        Vector rows = readAll(DIARY);
        for (int i = 0; i < rows.size(); i++) {
            DataInputStream in = in(rows.elementAt(i));
            // An entry matches only on the loaded day with every field equal, floats included.
            // Callers must pass the exact values loadDiaryEntries read. When there are duplicates,
            // only the first one in store order is found.
            if (in.readInt() == currentDay && in.readByte() == type && in.readInt() == time
                    && in.readShort() == id && in.readShort() == kind && in.readFloat() == amount
                    && in.readFloat() == quantity && in.readFloat() == distance) {
                return recordIds[i];
            }
        }
        return 0;
    }

    /** A consumed food: count, quantity (g/ml), time of day, food id and code, moment consumed. */
    public void addEntry(float count, float quantity, int time, short foodId, short code, int seconds) {
        try {
            // The count goes in amount and the grams in quantity. Distance is always 0 for food.
            write(DIARY, 0, entry(dayOf(seconds), (byte) 0, time, foodId, code, count, quantity, 0.0F));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void updateEntry(float count, float quantity, int time, short foodId, short code,
                            float oldCount, float oldQuantity, int oldTime) {
        try {
            // The old values locate the record. The food id and code are kept as they are.
            int id = findEntry((byte) 0, oldTime, foodId, code, oldCount, oldQuantity, 0.0F);
            if (id != 0) {
                // The entry stays on the loaded day, even when its time changes. Nothing is
                // written when no match is found.
                write(DIARY, id, entry(currentDay, (byte) 0, time, foodId, code, count, quantity, 0.0F));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Deletes a food entry of the loaded day; true when it was found. */
    public boolean deleteFoodEntry(float count, float quantity, int time, short foodId, short code) {
        try {
            int id = findEntry((byte) 0, time, foodId, code, count, quantity, 0.0F);
            if (id != 0) {
                write(DIARY, id, null);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** An activity: kcal, minutes, distance (km), time of day, activity and group, moment done. */
    public void addActivity(float calories, float duration, float distance, int time, short activityId,
                            short groupId, int seconds) {
        try {
            // kcal go in amount and minutes in quantity.
            write(DIARY, 0, entry(dayOf(seconds), (byte) 1, time, activityId, groupId, calories, duration, distance));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void updateActivity(float calories, float duration, float distance, int time, short activityId,
                               short groupId, float oldCalories, float oldDuration, float oldDistance, int oldTime) {
        try {
            int id = findEntry((byte) 1, oldTime, activityId, groupId, oldCalories, oldDuration, oldDistance);
            if (id != 0) {
                write(DIARY, id, entry(currentDay, (byte) 1, time, activityId, groupId, calories, duration, distance));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean deleteActivityEntry(float calories, float duration, float distance, int time,
                                       short activityId, short groupId) {
        try {
            int id = findEntry((byte) 1, time, activityId, groupId, calories, duration, distance);
            if (id != 0) {
                write(DIARY, id, null);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The days with entries of type (0 food, 1 activity) from fromDay on, newest first:
     * catalog.diaryDates and diaryItemCounts.
     */
    public boolean loadDiaryDays(byte type, int fromDay) {
        Vector days = new Vector();
        Vector counts = new Vector();
        Vector rows = readAll(DIARY);
        try {
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                // The day is wrapped in an Integer so that Vector.indexOf finds an equal day
                // through equals.
                Integer day = new Integer(in.readInt());
                if (in.readByte() == type && day.intValue() >= fromDay) {
                    int at = days.indexOf(day);
                    if (at < 0) {
                        days.addElement(day);
                        counts.addElement(new Integer(1));
                    } else {
                        counts.setElementAt(new Integer(((Integer) counts.elementAt(at)).intValue() + 1), at);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the catalog arrays keep their earlier contents.
            return false;
        }
        int[] unsorted = new int[days.size()];
        for (int i = 0; i < unsorted.length; i++) {
            unsorted[i] = ((Integer) days.elementAt(i)).intValue();
        }
        int[] order = sortOrder(unsorted, true);
        int[] dates = new int[order.length];
        short[] itemCounts = new short[order.length];
        for (int i = 0; i < order.length; i++) {
            dates[i] = unsorted[order[i]];
            itemCounts[i] = (short) ((Integer) counts.elementAt(order[i])).intValue();
        }
        catalog.diaryDates = dates;
        catalog.diaryItemCounts = itemCounts;
        return true;
    }

    /**
     * Loads the entries of type on day diaryDates[dayIndex] by time of day into the entry arrays
     * (times, ids, kinds, amounts, quantities, distances) and makes it the
     * day that edits and deletions apply to. usedIds, when given, receives each entry's id. Also
     * leaves the user's own items of type in catalog.keys/labels. Returns true when nothing was
     * loaded (no such day, or no entries).
     */
    public boolean loadDiaryEntries(byte dayIndex, byte type, Hashtable usedIds) {
        // dayIndex is a byte, so only the first 128 days can be selected.
        if (catalog.diaryDates == null || dayIndex < 0 || dayIndex >= catalog.diaryDates.length) {
            return true;
        }
        // Set before reading, so even an empty day becomes the day that edits apply to.
        currentDay = catalog.diaryDates[dayIndex];
        catalog.selectedDay = dayIndex;
        Vector found = new Vector();
        Vector rows = readAll(DIARY);
        try {
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                if (in.readInt() == currentDay && in.readByte() == type) {
                    found.addElement(rows.elementAt(i));
                }
            }
            int n = found.size();
            // The first pass reads only the times. Each pass opens a new stream, because a stream
            // cannot be rewound.
            int[] unsortedTimes = new int[n];
            for (int i = 0; i < n; i++) {
                DataInputStream in = in(found.elementAt(i));
                in.readInt();
                in.readByte();
                unsortedTimes[i] = in.readInt();
            }
            // Ascending by time of day. Equal times keep store order.
            int[] order = sortOrder(unsortedTimes, false);
            int[] times = new int[n];
            short[] ids = new short[n];
            short[] kinds = new short[n];
            float[] amounts = new float[n];
            float[] quantities = new float[n];
            float[] distances = new float[n];
            for (int i = 0; i < n; i++) {
                DataInputStream in = in(found.elementAt(order[i]));
                in.readInt();
                in.readByte();
                times[i] = in.readInt();
                ids[i] = in.readShort();
                kinds[i] = in.readShort();
                amounts[i] = in.readFloat();
                quantities[i] = in.readFloat();
                distances[i] = in.readFloat();
                if (usedIds != null) {
                    // For entries with the same id, the last one's kind is kept.
                    usedIds.put(new Short(ids[i]), new Short(kinds[i]));
                }
            }
            catalog.entryTimes = times;
            catalog.entryIds = ids;
            catalog.entryKinds = kinds;
            catalog.entryAmounts = amounts;
            catalog.entryQuantities = quantities;
            catalog.entryDistances = distances;
            // Refreshes catalog.keys and labels with the own items of this type.
            saveEntry("", 0, type, false, false, true);
            return n == 0;
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
    }

    /** True when a diary entry of type refers to item id (so a user item may not change). */
    public boolean isSaved(short id, byte type) {
        Vector rows = readAll(DIARY);
        try {
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                // Skips the day and then the time to reach the id. An entry on any day counts.
                in.readInt();
                if (in.readByte() == type) {
                    in.readInt();
                    if (in.readShort() == id) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Today's total of a tracked item: foods the count eaten, activities the minutes done. */
    public float getItemTotal(short id, byte type) {
        int today = getToday();
        float total = 0.0F;
        Vector rows = readAll(DIARY);
        try {
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                if (in.readInt() == today && in.readByte() == type) {
                    in.readInt();
                    if (in.readShort() == id) {
                        in.readShort();
                        float amount = in.readFloat();
                        // For foods this adds the count eaten, and for activities the minutes.
                        total += type == 0 ? amount : in.readFloat();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total;
    }

    // ---- My Foods / My Activities and user portions ----

    // Record id of the item of type, or 0; sets itemSubId, itemMeal, itemPortion, itemListed.
    private int findItem(short id, byte type) throws IOException {
        Vector rows = readAll(ITEMS);
        for (int i = 0; i < rows.size(); i++) {
            DataInputStream in = in(rows.elementAt(i));
            // The first match wins. The item fields are set only when a record is found and are
            // left stale otherwise.
            if (in.readByte() == type && in.readShort() == id) {
                itemSubId = in.readShort();
                itemMeal = in.readByte();
                itemPortion = in.readFloat();
                itemListed = in.readBoolean();
                return recordIds[i];
            }
        }
        return 0;
    }

    /**
     * Saves item id of type (0 food, 1 activity) with its code or group subId. listed: puts it in
     * My Foods (meal group meal) or My Activities, keeping a portion already stored; otherwise the
     * portion (g) the user last took and the meal group are remembered. delete takes it out of My
     * Foods / My Activities.
     */
    public void storeItem(short id, short subId, byte meal, float portion, byte type, boolean delete, boolean listed) {
        try {
            int record = findItem(id, type);
            if (delete) {
                if (record == 0) {
                    return;
                }
                // Deleting keeps the record and only clears the listed flag, so the stored portion
                // and meal survive.
                listed = false;
                subId = itemSubId;
                meal = itemMeal;
                portion = itemPortion;
            } else if (listed && record != 0) {
                // Listing an item that is already stored keeps its stored portion instead of the
                // one passed.
                portion = itemPortion;
            } else if (!listed && record != 0) {
                // Remembering a portion keeps the item's listed flag.
                listed = itemListed;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            out.writeShort(id);
            out.writeShort(subId);
            out.writeByte(meal);
            out.writeFloat(portion);
            out.writeBoolean(listed);
            write(ITEMS, record, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** True when the item is in My Foods / My Activities (user created items always are). */
    public boolean containsItem(short id, byte type) {
        try {
            // Negative ids are the user's own items. Those count as listed as soon as they exist.
            if (id < 0) {
                return findOwn(id, type) != null;
            }
            // itemListed is read only after findItem has found the record and set it.
            return findItem(id, type) != 0 && itemListed;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The portion the user last took of a food, or 100 when none is stored. */
    public float getUserPortion(short id, byte type) {
        try {
            if (findItem(id, type) != 0) {
                return itemPortion;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 100.0F;
    }

    /** Meal group stored for a food, or the default group. */
    public byte getCategory(short foodId) {
        try {
            if (findItem(foodId, (byte) 0) != 0) {
                return itemMeal;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return DEFAULT_MEAL;
    }

    /**
     * Loads My Foods (type 0) or My Activities (1): the listed items, then the user's own items,
     * into catalog savedItemIds, savedSubIds (-2 for combined foods),
     * savedMealGroups and savedNames ("" for catalog items). Returns true when there
     * is at least one.
     */
    public boolean loadFoods(byte type) {
        Vector ids = new Vector();
        Vector subIds = new Vector();
        Vector meals = new Vector();
        Vector names = new Vector();
        try {
            Vector rows = readAll(ITEMS);
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                if (in.readByte() == type) {
                    short id = in.readShort();
                    short subId = in.readShort();
                    byte meal = in.readByte();
                    in.readFloat();
                    // Only listed rows are taken. Rows kept only for a portion or meal group are
                    // left out.
                    if (in.readBoolean()) {
                        ids.addElement(new Short(id));
                        subIds.addElement(new Short(subId));
                        meals.addElement(new Byte(meal));
                        names.addElement("");
                    }
                }
            }
            rows = readAll(OWN);
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                if (in.readByte() == type) {
                    // Own records store the name before the meal group, unlike item records.
                    ids.addElement(new Short(in.readShort()));
                    names.addElement(in.readUTF());
                    meals.addElement(new Byte(in.readByte()));
                    // -2 marks a combined food. Every other own item gets 0.
                    subIds.addElement(new Short((short) (in.readBoolean() ? -2 : 0)));
                }
            }
        } catch (IOException e) {
            // Whatever was collected before a failure is still published.
            e.printStackTrace();
        }
        int n = ids.size();
        catalog.savedItemIds = new short[n];
        catalog.savedSubIds = new short[n];
        catalog.savedMealGroups = new byte[n];
        catalog.savedNames = new String[n];
        for (int i = 0; i < n; i++) {
            catalog.savedItemIds[i] = ((Short) ids.elementAt(i)).shortValue();
            catalog.savedSubIds[i] = ((Short) subIds.elementAt(i)).shortValue();
            catalog.savedMealGroups[i] = ((Byte) meals.elementAt(i)).byteValue();
            catalog.savedNames[i] = (String) names.elementAt(i);
        }
        saveEntry("", 0, type, false, false, true);
        return n > 0;
    }

    // ---- user created items (negative ids) ----

    // The record of own item id of type, read up to its name (null when none); sets ownRecord.
    private DataInputStream findOwn(short id, byte type) throws IOException {
        Vector rows = readAll(OWN);
        for (int i = 0; i < rows.size(); i++) {
            DataInputStream in = in(rows.elementAt(i));
            if (in.readByte() == type && in.readShort() == id) {
                ownRecord = recordIds[i];
                return in;
            }
        }
        return null;
    }

    private short nextOwnId() throws IOException {
        // Starts at -1 and goes one below the smallest id stored, whatever its type, so the id is
        // unique across foods and activities. For example, stored ids -1 and -4 give -5 in either
        // order.
        short next = -1;
        Vector rows = readAll(OWN);
        for (int i = 0; i < rows.size(); i++) {
            DataInputStream in = in(rows.elementAt(i));
            in.readByte();
            short id = in.readShort();
            if (id <= next) {
                next = (short) (id - 1);
            }
        }
        return next;
    }

    private void writeOwn(int record, byte type, short id, String name, byte meal, boolean combined,
                          Vector ids, Vector codes, Vector grams) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeShort(id);
        out.writeUTF(name);
        out.writeByte(meal);
        out.writeBoolean(combined);
        // With null vectors no parts are written. ids, codes and grams must be the same length and
        // hold Short, Short and Float.
        int n = ids == null ? 0 : ids.size();
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            out.writeShort(((Short) ids.elementAt(i)).shortValue());
            out.writeShort(((Short) codes.elementAt(i)).shortValue());
            out.writeFloat(((Float) grams.elementAt(i)).floatValue());
        }
        write(OWN, record, bytes.toByteArray());
    }

    /**
     * A food or activity the user names (type 0 or 1). New: saved with a new negative id, which is
     * returned. rename: item id gets the new name. list: the own items of type go to catalog.keys
     * (ids) and labels (names).
     */
    public short saveEntry(String name, int id, byte type, boolean rename, boolean unused, boolean list) {
        try {
            // List mode writes nothing and returns 0.
            if (list) {
                Vector rows = readAll(OWN);
                Vector found = new Vector();
                for (int i = 0; i < rows.size(); i++) {
                    if (in(rows.elementAt(i)).readByte() == type) {
                        found.addElement(rows.elementAt(i));
                    }
                }
                catalog.keys = new short[found.size()];
                catalog.labels = new String[found.size()];
                for (int i = 0; i < found.size(); i++) {
                    DataInputStream in = in(found.elementAt(i));
                    in.readByte();
                    catalog.keys[i] = in.readShort();
                    catalog.labels[i] = in.readUTF();
                }
                return 0;
            }
            // Rename reads the rest of the record and rewrites it, so only the name changes and
            // the meal group and parts are kept.
            if (rename) {
                DataInputStream in = findOwn((short) id, type);
                if (in != null) {
                    in.readUTF();
                    byte meal = in.readByte();
                    boolean combined = in.readBoolean();
                    Vector ids = new Vector();
                    Vector codes = new Vector();
                    Vector grams = new Vector();
                    readParts(in, ids, codes, grams);
                    writeOwn(ownRecord, type, (short) id, name, meal, combined, ids, codes, grams);
                }
                // Returns id even when no such item exists.
                return (short) id;
            }
            short newId = nextOwnId();
            // A new item gets the default meal group, is not combined and has no parts.
            writeOwn(0, type, newId, name, DEFAULT_MEAL, false, null, null, null);
            return newId;
        } catch (IOException e) {
            e.printStackTrace();
            // 0 on failure. New ids are always negative, so 0 is never one of them.
            return 0;
        }
    }

    private static void readParts(DataInputStream in, Vector ids, Vector codes, Vector grams) throws IOException {
        short n = in.readShort();
        for (int i = 0; i < n; i++) {
            ids.addElement(new Short(in.readShort()));
            codes.addElement(new Short(in.readShort()));
            grams.addElement(new Float(in.readFloat()));
        }
    }

    /**
     * The foods made of parts (type 0, own, combined). loadParts: the parts of food id go to
     * catalog partFoodIds, partPortionCodes and partWeights, its meal group to mealIndex. list:
     * the combined foods go to entryIds (ids), entryNames and entryTypes (meal
     * groups). Otherwise the food name in meal group meal with the parts ids (Short), codes
     * (Short) and grams (Float) is saved, as a new food or, with replace, over food id.
     */
    public void queryItems(String name, byte meal, Vector ids, Vector codes, Vector grams, int id,
                           boolean loadParts, boolean list, boolean unused, boolean replace) {
        try {
            if (loadParts) {
                Vector partIds = new Vector();
                Vector partCodes = new Vector();
                Vector partGrams = new Vector();
                // Parts are always looked up as food, type 0. When the food is not found,
                // mealIndex is unchanged and the arrays are empty.
                DataInputStream in = findOwn((short) id, (byte) 0);
                if (in != null) {
                    in.readUTF();
                    catalog.mealIndex = in.readByte();
                    in.readBoolean();
                    readParts(in, partIds, partCodes, partGrams);
                }
                int n = partIds.size();
                catalog.partFoodIds = new short[n];
                catalog.partPortionCodes = new short[n];
                catalog.partWeights = new float[n];
                for (int i = 0; i < n; i++) {
                    catalog.partFoodIds[i] = ((Short) partIds.elementAt(i)).shortValue();
                    catalog.partPortionCodes[i] = ((Short) partCodes.elementAt(i)).shortValue();
                    catalog.partWeights[i] = ((Float) partGrams.elementAt(i)).floatValue();
                }
            } else if (list) {
                Vector rows = readAll(OWN);
                Vector found = new Vector();
                for (int i = 0; i < rows.size(); i++) {
                    DataInputStream in = in(rows.elementAt(i));
                    // Only combined foods are listed.
                    if (in.readByte() == 0) {
                        in.readShort();
                        in.readUTF();
                        in.readByte();
                        if (in.readBoolean()) {
                            found.addElement(rows.elementAt(i));
                        }
                    }
                }
                int n = found.size();
                short[] foodIds = new short[n];
                catalog.entryNames = new String[n];
                catalog.entryTypes = new byte[n];
                for (int i = 0; i < n; i++) {
                    DataInputStream in = in(found.elementAt(i));
                    in.readByte();
                    foodIds[i] = in.readShort();
                    catalog.entryNames[i] = in.readUTF();
                    catalog.entryTypes[i] = in.readByte();
                }
                catalog.entryIds = foodIds;
            } else {
                int record = 0;
                short foodId;
                // With replace set, an id that is not found falls back to a new id.
                if (replace && findOwn((short) id, (byte) 0) != null) {
                    record = ownRecord;
                    foodId = (short) id;
                } else {
                    foodId = nextOwnId();
                }
                writeOwn(record, (byte) 0, foodId, name, meal, true, ids, codes, grams);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Deletes the user's own item id of type (combined: a food made of parts). */
    public void removeEntry(short id, byte type, boolean combined) {
        try {
            if (findOwn(id, type) != null) {
                write(OWN, ownRecord, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- limits and tracked items ----

    /**
     * Saves the min/max/target limits of item (nutrient, activity total, or tracked food or
     * activity with its subId) in kind, replacing earlier ones of that item; delete removes them.
     */
    public void saveLimit(int item, short subId, float min, float max, float target, boolean alert,
                          boolean delete, byte kind) {
        try {
            int record = 0;
            Vector rows = readAll(LIMITS);
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                // Matching ignores subId, so each kind and item has one limit. When there are
                // duplicates, the last one is replaced.
                if (in.readByte() == kind && in.readShort() == item) {
                    record = recordIds[i];
                }
            }
            if (delete) {
                if (record != 0) {
                    write(LIMITS, record, null);
                }
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(kind);
            out.writeShort(item);
            out.writeShort(subId);
            out.writeFloat(min);
            out.writeFloat(max);
            out.writeFloat(target);
            out.writeBoolean(alert);
            write(LIMITS, record, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the limits of kind (all, or only item's when item >= 0) into catalog limitItemIds,
     * limitSubIds, minLimits, maxLimits, targetLimits and limitAlerts;
     * all null when there are none. Returns true when there is at least one.
     */
    private boolean loadLimits(byte kind, int item) {
        Vector found = new Vector();
        Vector rows = readAll(LIMITS);
        try {
            for (int i = 0; i < rows.size(); i++) {
                DataInputStream in = in(rows.elementAt(i));
                // With item below 0 the short is not read, so every item of the kind matches.
                if (in.readByte() == kind && (item < 0 || in.readShort() == item)) {
                    found.addElement(rows.elementAt(i));
                }
            }
            int n = found.size();
            short[] items = null;
            short[] subIds = null;
            float[] mins = null;
            float[] maxs = null;
            float[] targets = null;
            boolean[] alerts = null;
            // The arrays stay null when nothing matches, and the catalog fields are set to null
            // too.
            if (n > 0) {
                items = new short[n];
                subIds = new short[n];
                mins = new float[n];
                maxs = new float[n];
                targets = new float[n];
                alerts = new boolean[n];
            }
            for (int i = 0; i < n; i++) {
                DataInputStream in = in(found.elementAt(i));
                in.readByte();
                items[i] = in.readShort();
                subIds[i] = in.readShort();
                mins[i] = in.readFloat();
                maxs[i] = in.readFloat();
                targets[i] = in.readFloat();
                alerts[i] = in.readBoolean();
            }
            catalog.limitItemIds = items;
            catalog.limitSubIds = subIds;
            catalog.minLimits = mins;
            catalog.maxLimits = maxs;
            catalog.targetLimits = targets;
            catalog.limitAlerts = alerts;
            return n > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean loadLimits(byte kind) {
        return loadLimits(kind, -1);
    }

    /** Loads the tracked food (type 0) or activity (1) limit of item; true when there is one. */
    public boolean hasItemLimit(int item, byte type) {
        // The tracked limit kinds 0 and 1 are the same values as the item types.
        return loadLimits(type, item);
    }

    // ---- plans downloaded by Upload Profile ----

    /** Saves the food (planType 0) or activity (1) plan the server sent. */
    public void addFoodPlan(String name, String[] descriptions, int start, int end, int selected, byte planType) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeInt(start);
            out.writeInt(end);
            out.writeInt(selected);
            // The count is written as a byte. getDetails reads it back signed, so only up to 127
            // descriptions read back.
            out.writeByte(descriptions.length);
            for (int i = 0; i < descriptions.length; i++) {
                out.writeUTF(descriptions[i]);
            }
            // Food plans go in slot 5 and activity plans in slot 6.
            writeSlot(PLANS + planType, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text index of the food (planType 0) or activity (1) plan; its name and validity period go to
     * catalog.infoTitle and validityPeriod. "" when there is none.
     */
    public String getDetails(byte index, byte planType) {
        byte[] data = readSlot(PLANS + planType);
        if (data == null) {
            return "";
        }
        try {
            DataInputStream in = in(data);
            // The title and period are set even when index matches no description.
            catalog.infoTitle = in.readUTF();
            catalog.validityPeriod = new int[]{in.readInt(), in.readInt()};
            in.readInt();
            byte n = in.readByte();
            String text = "";
            for (int i = 0; i < n; i++) {
                String description = in.readUTF();
                if (i == index) {
                    text = description;
                }
            }
            return text;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Per day data for Upload Profile, days from fromDay on: kind 0 the body data (one value per
     * series, 0 where none was saved that day), kinds 2 and 3 the day totals. toProfile: into
     * profile.readingDays and readingRows, otherwise catalog.trackedDays and trackedTotals; null when
     * none.
     */
    public void prepareTracked(byte kind, boolean toProfile, int fromDay) {
        int[] days;
        float[][] rows;
        if (kind == 0) {
            Vector dayList = new Vector();
            Vector rowList = new Vector();
            Vector readings = readAll(BODY);
            try {
                for (int i = 0; i < readings.size(); i++) {
                    DataInputStream in = in(readings.elementAt(i));
                    // Body days keep store order. Day totals come from readTotals newest first.
                    Integer day = new Integer(in.readInt());
                    byte series = in.readByte();
                    int at = dayList.indexOf(day);
                    if (at < 0) {
                        at = dayList.size();
                        dayList.addElement(day);
                        // Each new day gets a row of zeros, which stays 0 for any series not saved
                        // that day.
                        rowList.addElement(new float[UserProfile.measurementNames.length + 1]);
                    }
                    float[] row = (float[]) rowList.elementAt(at);
                    if (series < row.length) {
                        row[series] = in.readFloat();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            days = new int[dayList.size()];
            rows = new float[days.length][];
            for (int i = 0; i < days.length; i++) {
                days[i] = ((Integer) dayList.elementAt(i)).intValue();
                rows[i] = (float[]) rowList.elementAt(i);
            }
        } else {
            readTotals(kind);
            days = totalDays;
            rows = totalRows;
            int width = 0;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].length > width) {
                    width = rows[i].length;
                }
            }
            // Shorter rows are padded to the widest, so every row has the same width.
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].length < width) {
                    float[] wide = new float[width];
                    System.arraycopy(rows[i], 0, wide, 0, rows[i].length);
                    rows[i] = wide;
                }
            }
        }
        // The kept rows are counted first and then copied. The result is null when none are kept.
        int n = 0;
        for (int i = 0; i < days.length; i++) {
            if (days[i] >= fromDay) {
                n++;
            }
        }
        int[] keptDays = null;
        float[][] keptRows = null;
        if (n > 0) {
            keptDays = new int[n];
            keptRows = new float[n][];
            n = 0;
            for (int i = 0; i < days.length; i++) {
                if (days[i] >= fromDay) {
                    keptDays[n] = days[i];
                    keptRows[n++] = rows[i];
                }
            }
        }
        if (toProfile) {
            profile.readingDays = keptDays;
            profile.readingRows = keptRows;
        } else {
            catalog.trackedDays = keptDays;
            catalog.trackedTotals = keptRows;
        }
    }

    // ---- circles ----

    /**
     * The circle contacts. load: all of them into UserProfile contactNames, contactCircles,
     * contactAges, contactGenders, contactLocations, contactMobiles, contactEmails and contactIds.
     * delete removes contact id, edit replaces it, otherwise the contact is added.
     */
    public void storeContact(String circle, String name, int age, byte gender, String location, String mobile,
                             String email, int id, boolean edit, boolean delete, boolean load) {
        try {
            if (load) {
                Vector rows = readAll(CONTACTS);
                int n = rows.size();
                profile.contactNames = new String[n];
                profile.contactCircles = new String[n];
                profile.contactAges = new int[n];
                profile.contactGenders = new byte[n];
                profile.contactLocations = new String[n];
                profile.contactMobiles = new String[n];
                profile.contactEmails = new String[n];
                profile.contactIds = new short[n];
                for (int i = 0; i < n; i++) {
                    DataInputStream in = in(rows.elementAt(i));
                    profile.contactCircles[i] = in.readUTF();
                    profile.contactNames[i] = in.readUTF();
                    profile.contactAges[i] = in.readInt();
                    profile.contactGenders[i] = in.readByte();
                    profile.contactLocations[i] = in.readUTF();
                    profile.contactMobiles[i] = in.readUTF();
                    profile.contactEmails[i] = in.readUTF();
                    // The record id serves as the contact id, cast to short. It must be passed
                    // back as id to edit or delete.
                    profile.contactIds[i] = (short) recordIds[i];
                }
                return;
            }
            if (delete) {
                write(CONTACTS, id, null);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(circle);
            out.writeUTF(name);
            out.writeInt(age);
            out.writeByte(gender);
            out.writeUTF(location);
            out.writeUTF(mobile);
            out.writeUTF(email);
            // edit replaces record id. Otherwise a new record is added.
            write(CONTACTS, edit ? id : 0, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The message last written on the message form, or "". */
    public String getDraftMessage() {
        byte[] data = readSlot(DRAFT);
        if (data != null) {
            try {
                return in(data).readUTF();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public void setDraftMessage(String text) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(text);
            writeSlot(DRAFT, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
