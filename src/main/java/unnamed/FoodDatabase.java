package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The reference data read from /foods.txt (food groups, sub-groups and foods with their
 * nutrients per 100g and default portion, activities with METs, measurements, sample portions,
 * nutrient help, countries), and the arrays that the screens and AccountStore's loads share.
 * A food is found by its id; its code is the sub-group it is listed in, and AccountStore keeps
 * that code with the id (-2 marks the user's own foods made of parts).
 */
public class FoodDatabase {

    // ---- reference data ----
    public static String[] activityTotalNames;   // day totals of activities: kcal, minutes, distance
    public static String[] activityTotalLabels;  // their units
    public static String[] mealGroups;           // the groups of My Foods
    public static byte[] keyNutrientIndexes;     // the nutrients of the short (filtered) view
    /**
     * This is static though load fills it, so isLiquid needs a FoodDatabase to be built first.
     */
    private static short[] liquids;              // codes of foods measured in ml

    public String[] nutrientNames;
    public String[] nutrientUnits;
    public byte[] nutrientRecordIds;             // help list row -> nutrient
    public String gda;                           // help of the nutrient loadNutrient chose
    public String information;
    public String sources;

    public String[] activityGroups;
    public byte[] distanceUnits = {2, 5};        // UnitConverter units km and miles
    public byte defaultDistanceUnit = 2;

    public String[] groupIconIds;                // icon of each food group
    public String[] groupIcons;                  // icon of the group getFoodsInGroup listed
    public boolean showAddToMyFoods;             // getFoodsInGroup listed foods, not sub-groups

    public String[] countryNames;                // [0] is "None"
    public String[] countryCodes;

    public String[] measurementGroupNames;
    public String[][] measurementValues;         // grams of each measurement
    public byte[] measurementIndices;            // getMeasurements: [0] the group, then its rows
    public String[] portionNames;                // sample portions
    public String[] portionAmounts;

    public AccountStore session;                 // set by AccountStore

    // ---- the list on screen (getFoodsInGroup, getItemsInCategory, getActivitiesInGroup, and
    // the My Foods / My Activities lists that AppController builds) ----
    // one empty row until a list is shown (an activity edited from the diary reads selectedIndex)
    public short[] itemIds = new short[1];
    public String[] itemNames = new String[1];
    public short[] itemSubIds;                   // food code or activity group of each item
    public float[] itemMets;
    public float[] defaultPortions;              // grams of each listed food's portion
    public short[] defaultPortionTypes;          // its portion name (1 to 8)
    public short[] itemServingIds;               // getItemName (full): portion of one food
    public short[] itemServingCounts;
    public short[] searchResultIndices;          // filterNames: row -> position in the names
    public short selectedIndex;
    public short currentFoodId;
    public String currentFoodName;
    public short currentPortionCode;
    public float[] currentNutrients;             // loadNutrients: per 100g
    public String editedItemName;                // getItemName (remember)

    // ---- the food being created or edited, one element per part ----
    public Vector partNames;
    public Vector partIds;                       // Short food ids
    public Vector partCodes;                     // Short codes
    public Vector partGrams;                     // Float grams
    public String draftName;
    public byte mealIndex;                       // also queryItems (parts of a food): its meal
    public short selectedId;
    public short selectedItem;

    // ---- filled by AccountStore ----
    // loadDiaryEntries: the entries of one day (food or activity)
    public int[] entryTimes;
    public short[] entryIds;                     // also queryItems (list): own combined foods
    public short[] entryKinds;                   // food code or activity group
    public float[] entryAmounts;                 // food count or activity kcal
    public float[] entryQuantities;              // grams/ml or minutes
    public float[] entryDistances;
    public String[] entryNames;                  // queryItems (list)
    public byte[] entryTypes;
    // queryItems (parts of food id)
    public short[] partFoodIds;
    public short[] partPortionCodes;
    public float[] partWeights;
    // loadFoods / loadActivities
    public short[] savedItemIds;
    public short[] savedSubIds;
    public String[] savedNames;
    public byte[] savedMealGroups;
    // saveEntry (list): the user's own items of a type
    public short[] keys;
    public String[] labels;
    // loadDiaryDays, loadDiaryEntries
    public int[] diaryDates;
    public short[] diaryItemCounts;
    public byte selectedDay;
    // loadLimits
    public short[] limitItemIds;
    public short[] limitSubIds;
    public float[] minLimits;
    public float[] maxLimits;
    public float[] targetLimits;
    public boolean[] limitAlerts;
    // loadTotals
    public int[] totalDates;
    public float[] totalValues;
    // getDetails
    public int[] validityPeriod;
    public String infoTitle;
    // prepareTracked
    public int[] trackedDays;
    public float[][] trackedTotals;

    // ---- kept for the screens ----
    public int lastEntryDay;
    public short lastItemId;
    public short lastGroupId;
    public String lastItemName;
    public float[] lastTotals;
    public short editIndex;
    public short selectedItemId;
    public short selectedSubId;
    public String selectedItemName;
    public short selectedLimitItem;
    public short selectedItemIndex;
    public byte selectedMealGroup;
    public String selectedName;

    private UnitConverter converter;

    private String[] nutrientGda;
    private String[] nutrientInfo;
    private String[] nutrientSources;
    private String[] groupNames;
    private short[] codes;
    private String[] codeNames;
    private byte[] codeGroups;
    private short[] foodIds;
    private String[] foodNames;
    private short[] foodCodes;
    private byte[] foodGroups;
    private float[] foodGrams;
    private short[] foodPortionTypes;
    private float[][] foodValues;
    private short[] activityIds;
    private String[] activityNames;
    private short[] activityGroupIds;
    private float[] activityMets;
    private String[][] measurementNames;
    // the groups the last searchFoods/searchActivities found, and its query
    private short[] foundGroups;
    private String foundQuery;

    public FoodDatabase(UnitConverter converter) {
        this.converter = converter;
        // load must run first. resetFoodEntry then creates the part lists, which addPart needs.
        load();
        resetFoodEntry();
    }

    // ---- reading /foods.txt ----

    private void load() {
        Vector n = new Vector(), k = new Vector(), g = new Vector(), c = new Vector(), f = new Vector();
        Vector a = new Vector(), x = new Vector(), t = new Vector(), e = new Vector(), p = new Vector();
        Vector u = new Vector(), v = new Vector(), y = new Vector();
        String text = "";
        try {
            // /foods.txt must be on the class path. A read that fails leaves text empty, and the K
            // lookup below then throws.
            InputStream in = getClass().getResourceAsStream("/foods.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream; the loop also stops on 0.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            // Decoding only after all bytes are read keeps UTF-8 characters that straddle two
            // 1024-byte reads intact.
            text = new String(out.toByteArray(), "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also drops the \r of lines that end in CRLF.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() < 2 || line.charAt(0) == '#') {
                continue;
            }
            // Fields start after the tag and one separator character. A line of exactly two
            // characters gives one empty field.
            String[] r = split(line.substring(2), '|');
            switch (line.charAt(0)) {
                case 'N': n.addElement(r); break;
                case 'K': k.addElement(r); break;
                case 'G': g.addElement(r); break;
                // Each C line belongs to the latest G line above it, each F line to the latest C,
                // and each X line to the latest A. One that comes before any parent gets -1.
                case 'C': c.addElement(new Object[]{r, new Integer(g.size() - 1)}); break;
                case 'F': f.addElement(new Object[]{r, new Integer(c.size() - 1)}); break;
                case 'A': a.addElement(r[0]); break;
                case 'X': x.addElement(new Object[]{r, new Integer(a.size() - 1)}); break;
                case 'T': t.addElement(r); break;
                case 'E': e.addElement(r[0]); break;
                case 'P': p.addElement(r); break;
                case 'U': u.addElement(r[0]); v.addElement(new Vector()); break;
                // A V line before any U line throws, because it is added to the list of the latest
                // U.
                case 'V': ((Vector) v.elementAt(v.size() - 1)).addElement(r); break;
                case 'Y': y.addElement(r); break;
            }
        }

        int count = n.size();
        nutrientNames = new String[count];
        nutrientUnits = new String[count];
        nutrientGda = new String[count];
        nutrientInfo = new String[count];
        nutrientSources = new String[count];
        nutrientRecordIds = new byte[count];
        for (int i = 0; i < count; i++) {
            String[] r = (String[]) n.elementAt(i);
            nutrientNames[i] = r[0];
            nutrientUnits[i] = r[1];
            nutrientGda[i] = r[2];
            nutrientInfo[i] = r[3];
            nutrientSources[i] = r[4];
            nutrientRecordIds[i] = (byte) i;
        }
        // The first K line is required, since elementAt(0) throws without one. Only its first
        // field is used: a comma list of nutrient positions, each read as a byte.
        String[] key = split(((String[]) k.elementAt(0))[0], ',');
        keyNutrientIndexes = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            keyNutrientIndexes[i] = Byte.parseByte(key[i]);
        }

        count = g.size();
        groupNames = new String[count];
        groupIconIds = new String[count];
        for (int i = 0; i < count; i++) {
            String[] r = (String[]) g.elementAt(i);
            groupNames[i] = r[0];
            groupIconIds[i] = r[1];
        }

        count = c.size();
        codes = new short[count];
        codeNames = new String[count];
        codeGroups = new byte[count];
        Vector liquid = new Vector();
        for (int i = 0; i < count; i++) {
            Object[] o = (Object[]) c.elementAt(i);
            String[] r = (String[]) o[0];
            codes[i] = Short.parseShort(r[0]);
            codeNames[i] = r[1];
            // Group positions are stored as bytes, and -1 (no group yet) stays -1.
            codeGroups[i] = (byte) ((Integer) o[1]).intValue();
            // An optional third field of "ml" marks the sub-group as liquid.
            if (r.length > 2 && r[2].equals("ml")) {
                liquid.addElement(new Short(codes[i]));
            }
        }
        liquids = new short[liquid.size()];
        for (int i = 0; i < liquids.length; i++) {
            liquids[i] = ((Short) liquid.elementAt(i)).shortValue();
        }

        count = f.size();
        foodIds = new short[count];
        foodNames = new String[count];
        foodCodes = new short[count];
        foodGroups = new byte[count];
        foodGrams = new float[count];
        foodPortionTypes = new short[count];
        foodValues = new float[count][];
        for (int i = 0; i < count; i++) {
            Object[] o = (Object[]) f.elementAt(i);
            String[] r = (String[]) o[0];
            int code = ((Integer) o[1]).intValue();
            foodIds[i] = Short.parseShort(r[0]);
            foodNames[i] = r[1];
            foodGrams[i] = Float.parseFloat(r[2]);
            foodPortionTypes[i] = Short.parseShort(r[3]);
            // A food's code and group come from the C line it sits under, not from its own fields.
            foodCodes[i] = codes[code];
            foodGroups[i] = codeGroups[code];
            // Each F line needs at least as many values as there are N lines, or loadNutrients
            // throws for that food.
            String[] values = split(r[4], ',');
            foodValues[i] = new float[values.length];
            for (int j = 0; j < values.length; j++) {
                // Tr (trace) is kept as -1, which the screens show as "Trace"
                foodValues[i][j] = values[j].equals("Tr") ? -1.0F : Float.parseFloat(values[j]);
            }
        }

        activityGroups = toArray(a);
        count = x.size();
        activityIds = new short[count];
        activityNames = new String[count];
        activityGroupIds = new short[count];
        activityMets = new float[count];
        for (int i = 0; i < count; i++) {
            Object[] o = (Object[]) x.elementAt(i);
            String[] r = (String[]) o[0];
            activityIds[i] = Short.parseShort(r[0]);
            activityNames[i] = r[1];
            activityMets[i] = Float.parseFloat(r[2]);
            // An activity's group is the position of the A line above it.
            activityGroupIds[i] = (short) ((Integer) o[1]).intValue();
        }

        activityTotalNames = column(t, 0);
        activityTotalLabels = column(t, 1);
        mealGroups = toArray(e);
        portionNames = column(p, 0);
        portionAmounts = column(p, 1);
        countryCodes = column(y, 0);
        countryNames = column(y, 1);

        measurementGroupNames = toArray(u);
        count = v.size();
        measurementNames = new String[count][];
        measurementValues = new String[count][];
        for (int i = 0; i < count; i++) {
            measurementNames[i] = column((Vector) v.elementAt(i), 0);
            measurementValues[i] = column((Vector) v.elementAt(i), 1);
        }
    }

    /**
     * Empty fields are kept: "a||b" gives {"a", "", "b"}, and "a|" gives {"a", ""}.
     */
    private static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        return toArray(parts);
    }

    private static String[] toArray(Vector strings) {
        String[] array = new String[strings.size()];
        strings.copyInto(array);
        return array;
    }

    private static String[] column(Vector rows, int index) {
        String[] array = new String[rows.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ((String[]) rows.elementAt(i))[index];
        }
        return array;
    }

    // ---- foods ----

    public static boolean isLiquid(short code) {
        for (int i = 0; i < liquids.length; i++) {
            if (liquids[i] == code) {
                return true;
            }
        }
        return false;
    }

    public String[] getFoodGroups() {
        return groupNames;
    }

    /**
     * The sub-groups of a food group (with the group's icon in groupIcons), or the foods of a
     * sub-group, which become the items of the list.
     */
    public String[] getFoodsInGroup(String groupName) {
        // Food group names are tried before sub-group names, so a sub-group named like a group is
        // never reached. A name that is neither gives null.
        for (int g = 0; g < groupNames.length; g++) {
            if (groupNames[g].equals(groupName)) {
                Vector names = new Vector();
                for (int c = 0; c < codes.length; c++) {
                    if (codeGroups[c] == g) {
                        names.addElement(codeNames[c]);
                    }
                }
                // groupIcons is set only here, so listing a sub-group leaves its previous value.
                groupIcons = new String[]{groupIconIds[g]};
                showAddToMyFoods = false;
                return toArray(names);
            }
        }
        for (int c = 0; c < codes.length; c++) {
            if (codeNames[c].equals(groupName)) {
                showAddToMyFoods = true;
                return listFoods(codes[c], -1, null);
            }
        }
        return null;
    }

    // Lists the foods of code (or, with code -1, of group) whose name holds query (null: all).
    private String[] listFoods(short code, int group, String query) {
        Vector found = new Vector();
        for (int i = 0; i < foodIds.length; i++) {
            // With a real code, the group argument is ignored.
            if ((code == -1 ? foodGroups[i] == group : foodCodes[i] == code) && matches(foodNames[i], query)) {
                found.addElement(new Integer(i));
            }
        }
        int count = found.size();
        itemIds = new short[count];
        itemNames = new String[count];
        itemSubIds = new short[count];
        defaultPortions = new float[count];
        defaultPortionTypes = new short[count];
        for (int j = 0; j < count; j++) {
            int i = ((Integer) found.elementAt(j)).intValue();
            itemIds[j] = foodIds[i];
            itemNames[j] = foodNames[i];
            itemSubIds[j] = foodCodes[i];
            defaultPortions[j] = foodGrams[i];
            defaultPortionTypes[j] = foodPortionTypes[i];
        }
        return itemNames;
    }

    private static boolean matches(String name, String query) {
        // query must already be lower case; only name is lowered here.
        return query == null || name.toLowerCase().indexOf(query) >= 0;
    }

    /** The food groups holding foods whose name contains query, as "Group (n)". */
    public String[] searchFoods(String query) {
        return search(query, groupNames, foodNames, foodGroups);
    }

    public String[] searchActivities(String query) {
        byte[] groups = new byte[activityGroupIds.length];
        for (int i = 0; i < groups.length; i++) {
            // Group positions are narrowed to bytes so activities can share search with foods.
            groups[i] = (byte) activityGroupIds[i];
        }
        return search(query, activityGroups, activityNames, groups);
    }

    private String[] search(String query, String[] groups, String[] names, byte[] groupOf) {
        // Kept for getItemsInCategory, together with foundGroups below.
        foundQuery = query.toLowerCase();
        Vector results = new Vector();
        Vector found = new Vector();
        for (int g = 0; g < groups.length; g++) {
            int count = 0;
            for (int i = 0; i < names.length; i++) {
                if (groupOf[i] == g && matches(names[i], foundQuery)) {
                    count++;
                }
            }
            if (count > 0) {
                results.addElement(groups[g] + " (" + count + ")");
                found.addElement(new Short((short) g));
            }
        }
        foundGroups = new short[found.size()];
        for (int i = 0; i < foundGroups.length; i++) {
            foundGroups[i] = ((Short) found.elementAt(i)).shortValue();
        }
        return toArray(results);
    }

    /** The matching foods (type 0) or activities (1) of one group the last search found. */
    public String[] getItemsInCategory(byte category, byte type) {
        // category is a position in the last search's result list, not a group index. With results
        // "Fruit (3)", "Meat (1)" and foundGroups {2, 5}, category 1 lists group 5. A search must
        // have run before this call.
        if (type == 0) {
            return listFoods((short) -1, foundGroups[category], foundQuery);
        }
        return listActivities(foundGroups[category], foundQuery);
    }

    /** The names that contain query; searchResultIndices gets their positions in names. */
    public String[] filterNames(String query, String[] names) {
        String lower = query.toLowerCase();
        Vector found = new Vector();
        Vector positions = new Vector();
        for (int i = 0; i < names.length; i++) {
            if (matches(names[i], lower)) {
                found.addElement(names[i]);
                positions.addElement(new Short((short) i));
            }
        }
        searchResultIndices = new short[positions.size()];
        for (int i = 0; i < searchResultIndices.length; i++) {
            searchResultIndices[i] = ((Short) positions.elementAt(i)).shortValue();
        }
        return toArray(found);
    }

    private int findFood(short id) {
        for (int i = 0; i < foodIds.length; i++) {
            if (foodIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The name of food (type 0) or activity (1) id; the user's own items (negative ids) are
     * looked up in AccountStore. remember keeps it as editedItemName. full also leaves the
     * item's portion in itemServingIds/itemServingCounts, or its METs in itemMets, and clears the
     * default portions, which a list built from names does not have.
     */
    public String getItemName(short id, short code, boolean remember, byte type, boolean full) {
        String name = null;
        int i = type == 0 ? findFood(id) : findActivity(id);
        if (i >= 0 && type == 0) {
            name = foodNames[i];
            if (full) {
                itemServingIds = new short[]{foodPortionTypes[i]};
                // The cast drops any fraction, so a 37.5 g portion is kept as 37.
                itemServingCounts = new short[]{(short) foodGrams[i]};
            }
        } else if (i >= 0) {
            name = activityNames[i];
            if (full) {
                itemMets = new float[]{activityMets[i]};
            }
        } else {
            // Ids found in neither table, which includes all negative ones, are looked up as the
            // user's own items.
            name = getOwnName(id, type);
            if (full) {
                itemServingIds = null;
                itemMets = null;
            }
        }
        if (full) {
            defaultPortions = null;
            defaultPortionTypes = null;
        }
        if (remember) {
            editedItemName = name;
        }
        return name;
    }

    private String getOwnName(short id, byte type) {
        // Looks in keys and labels. If id is missing, it asks AccountStore to reload the user's
        // items of type and looks again. An id still missing gives an empty name.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; keys != null && i < keys.length; i++) {
                if (keys[i] == id) {
                    return labels[i];
                }
            }
            session.saveEntry("", 0, type, false, false, true);
        }
        return "";
    }

    /** Makes the items loadFoods loaded (of type) the listed items; returns their names. */
    public String[] listSavedItems(byte type) {
        // Assigning shares the arrays: itemIds and savedItemIds are then the same array, as are
        // itemSubIds and savedSubIds.
        itemIds = savedItemIds;
        itemSubIds = savedSubIds;
        itemNames = new String[itemIds.length];
        for (int i = 0; i < itemNames.length; i++) {
            // Each full lookup replaces itemServingIds and itemServingCounts, or itemMets, with
            // one item's values, so after the loop they hold only the last item's.
            itemNames[i] = getItemName(itemIds[i], itemSubIds[i], false, type, true);
        }
        return itemNames;
    }

    /** The code (sub-group) or activity group of list item index. */
    public short getItemSubId(short index) {
        return itemSubIds[index];
    }

    /** Loads the nutrients of list item index into currentNutrients. */
    public void selectFood(byte index) {
        loadNutrients(itemIds[index]);
    }

    /** A copy of the values per 100g of food id (zeros for an unknown id), kept as currentNutrients. */
    public float[] loadNutrients(short foodId) {
        // This is a copy, so changes to currentNutrients leave the table intact. Exactly
        // nutrientNames.length values are taken.
        float[] values = new float[nutrientNames.length];
        int i = findFood(foodId);
        if (i >= 0) {
            System.arraycopy(foodValues[i], 0, values, 0, values.length);
        }
        currentNutrients = values;
        return values;
    }

    // ---- the food being created: its parts ----

    public void addPart(String name, float grams, short foodId, short code) {
        partNames.addElement(name);
        partGrams.addElement(new Float(grams));
        partIds.addElement(new Short(foodId));
        partCodes.addElement(new Short(code));
    }

    public void updatePart(short index, String name, float grams, short foodId, short code) {
        partNames.setElementAt(name, index);
        partGrams.setElementAt(new Float(grams), index);
        partIds.setElementAt(new Short(foodId), index);
        partCodes.setElementAt(new Short(code), index);
    }

    /** Removes part index (its deletion was confirmed). */
    public void removePart(byte index) {
        // Out-of-range indexes are ignored here, whereas updatePart throws on them.
        if (index >= 0 && index < partNames.size()) {
            partNames.removeElementAt(index);
            partGrams.removeElementAt(index);
            partIds.removeElementAt(index);
            partCodes.removeElementAt(index);
        }
    }

    /** Loads the parts of the user's food id for editing. */
    public void selectItem(short id) {
        session.queryItems("", (byte) 0, null, null, null, id, true, false, false, false);
        // Cleared before the loop so the loaded parts replace, rather than join, any parts already
        // there. draftName also becomes empty.
        resetFoodEntry();
        for (int i = 0; i < partFoodIds.length; i++) {
            // full is false, so the list arrays and default portions stay as they are.
            addPart(getItemName(partFoodIds[i], partPortionCodes[i], false, (byte) 0, false), partWeights[i],
                    partFoodIds[i], partPortionCodes[i]);
        }
    }

    public void resetFoodEntry() {
        partNames = new Vector();
        partIds = new Vector();
        partCodes = new Vector();
        partGrams = new Vector();
        draftName = "";
    }

    /** Back at the main menu: forgets the food chosen and the food being created. */
    public void resetState() {
        currentFoodId = 0;
        currentFoodName = null;
        currentPortionCode = 0;
        currentNutrients = null;
        resetFoodEntry();
    }

    /** Forgets the arrays of the last upload section. */
    public void clear() {
        trackedDays = null;
        trackedTotals = null;
        diaryDates = null;
        diaryItemCounts = null;
    }

    // ---- activities ----

    public String[] getActivitiesInGroup(String groupName) {
        for (int g = 0; g < activityGroups.length; g++) {
            if (activityGroups[g].equals(groupName)) {
                return listActivities(g, null);
            }
        }
        return null;
    }

    private String[] listActivities(int group, String query) {
        Vector found = new Vector();
        for (int i = 0; i < activityIds.length; i++) {
            if (activityGroupIds[i] == group && matches(activityNames[i], query)) {
                found.addElement(new Integer(i));
            }
        }
        int count = found.size();
        itemIds = new short[count];
        itemNames = new String[count];
        itemSubIds = new short[count];
        itemMets = new float[count];
        for (int j = 0; j < count; j++) {
            int i = ((Integer) found.elementAt(j)).intValue();
            itemIds[j] = activityIds[i];
            itemNames[j] = activityNames[i];
            itemSubIds[j] = activityGroupIds[i];
            itemMets[j] = activityMets[i];
        }
        return itemNames;
    }

    private int findActivity(short id) {
        for (int i = 0; i < activityIds.length; i++) {
            if (activityIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Remembers list item index and gives its METs (0 for the user's own activities). */
    public float getListItemMets(byte index, short activityId) {
        selectedIndex = index;
        // The user's own activities have negative ids, and the list holds no METs for them.
        return activityId < 0 ? 0.0F : itemMets[index];
    }

    public float getMetsValue(short activityId, short groupId) {
        int i = findActivity(activityId);
        return i < 0 ? 0.0F : activityMets[i];
    }

    // ---- help ----

    public String[] getFilteredNutrientNames() {
        String[] names = new String[keyNutrientIndexes.length];
        for (int i = 0; i < names.length; i++) {
            // Each key index must be a valid nutrient position.
            names[i] = nutrientNames[keyNutrientIndexes[i]];
        }
        return names;
    }

    public byte[] getNutrientIds() {
        return nutrientRecordIds;
    }

    public void loadNutrient(short nutrient) {
        gda = nutrientGda[nutrient];
        information = nutrientInfo[nutrient];
        sources = nutrientSources[nutrient];
    }

    public String[] getSamplePortions() {
        return portionNames;
    }

    public String[] getMeasurementGroups() {
        return measurementGroupNames;
    }

    public String[] getMeasurements(byte group) {
        String[] names = measurementNames[group];
        // The array is one slot longer than the rows: group 3 with two rows gives {3, 0, 1}.
        measurementIndices = new byte[names.length + 1];
        measurementIndices[0] = group;
        for (int i = 0; i < names.length; i++) {
            measurementIndices[i + 1] = (byte) i;
        }
        return names;
    }

    // ---- circles ----

    public String lookupRegion(String code) {
        for (int i = 0; i < countryCodes.length; i++) {
            if (countryCodes[i].equals(code)) {
                return countryNames[i];
            }
        }
        // An unknown code is returned as it stands.
        return code;
    }

    /** kcal eaten today, kcal eaten on average a day, and kcal burned today. */
    public String[] getCalorieSummary() {
        int today = session.getToday();
        float[] averages = session.getAverages(null, null, true, (byte) 2);
        // Missing averages, or an empty array, count as 0 kcal.
        float average = averages == null || averages.length == 0 ? 0.0F : averages[0];
        return new String[]{converter.format(getTodayTotal((byte) 2, today)), converter.format(average),
                converter.format(getTodayTotal((byte) 3, today))};
    }

    // Total 0 (kcal) of kind 2 (nutrients) or 3 (activities) on day.
    private float getTodayTotal(byte kind, int day) {
        // loadMeasurements fills totalDates and totalValues. A failed load, or a day with no row,
        // gives 0.
        if (session.loadMeasurements((short) 0, kind, false)) {
            for (int i = 0; i < totalDates.length; i++) {
                if (totalDates[i] == day) {
                    return totalValues[i];
                }
            }
        }
        return 0.0F;
    }
}
