package unnamed;

import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// This file shows part of the class AppController: the screens for activities, measurement
// lists, food and activity searches, and the warnings shown when limits are exceeded.
public final class AppController implements CommandListener,
        ItemStateListener, ItemCommandListener {

    private Display display;
    public static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
    public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    public static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
    public static final Command confirmSaveCommand = new Command("Save", Command.SCREEN, 1);
    public static final Command addToMyFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
    public static final Command addToActivitiesCommand = new Command("Add to My Activities", Command.SCREEN, 1);
    public static final Command addNewActivityCommand = new Command("Add New Activity", Command.SCREEN, 1);
    public static final Command editCommand = new Command("Edit", Command.ITEM, 1);
    public static final Command backCommand;
    public List currentList;
    public Form currentForm;
    public short screenId;
    private short previousState;
    private FoodDatabase catalog;
    private AccountStore activityLog;
    private UserProfile profile;
    private UnitConverter formatter;

    /**
     * Opens the portion search, or fills a form field from a portion row. With fromResults false,
     * row 0 is the search entry and starts a portion search; later rows map straight to portions,
     * so row 3 reads portionAmounts[2].
     */
    private void handlePortionSelection(short index, boolean fromResults, boolean mealPortion) {
        // Row 0 is either the search entry or the results header
        if (index == 0 && !fromResults) {
            showSearchForm((byte) 4, false, false, false, false, false, mealPortion);
            return;
        }
        // With fromResults true, row 0 is the "Search Results:" header inserted by
        // showSearchResults, so it does nothing. Rows map through searchResultIndices to catalog
        // positions: row 1 uses searchResultIndices[0]. Meal-portion lists never fill a value
        // here.
        if (index > 0 && !mealPortion) {
            short portion = (short) (index - 1);
            if (fromResults) {
                portion = this.catalog.searchResultIndices[portion];
            }
            showDetailValue(this.catalog.portionAmounts[portion]);
        }
    }

    private void showCommonMeasurements() {
        pushScreen(currentForm);
        String[] groups = this.catalog.getCommonMeasurementGroups();

        Command[] commands = new Command[]{selectCommand, backCommand};
        this.currentList = createList("Common Measurements", groups,
                new String[] {"knifefork_s.png"}, commands, false, false, this);
        this.screenId = 67;
        this.display.setCurrent(this.currentList);
    }

    private void showMeasurementGroup(byte groupIndex) {
        pushScreen(currentList);
        String[] measurements = this.catalog.getMeasurementsInGroup(groupIndex);

        Command[] commands = new Command[]{selectCommand, backCommand};
        this.currentList = createList(this.catalog.measurementGroupNames[groupIndex], measurements,
                new String[] {"knifefork_s.png"}, commands, false, false, this);
        this.screenId = 68;
        this.display.setCurrent(this.currentList);
    }

    private void showMeasurementDetail(byte listIndex) {
        pushScreen(currentList);

        // Row 0 of measurementIndices holds the chosen group and the rest hold rows within it, so
        // list row n reads measurementIndices[n + 1].
        String value = this.catalog.measurementValues[this.catalog.measurementIndices[0]][this.catalog.measurementIndices[listIndex + 1]];
        showDetailValue(value);
    }

    /**
     * Returns to the screen saved in previousState and then writes into item 2 of the form that is
     * current after the return. It relies on goBack making that form currentForm, and on item 2
     * being a TextField.
     */
    private void showDetailValue(String val) {
        goBack(this.previousState);
        ((TextField) this.currentForm.get(2)).setString(val);
    }

    private void showActivityMenu() {
        String[] items = {"Activities", "Activity Limits", "Tracked Activities"};
        String[] icons = {"ball_s.png", "myitem.png", "myitem.png"};
        Command[] commands = new Command[]{selectCommand, backCommand};
        currentList = createList("Activity", items, icons, commands, false, false, this);
        screenId = 16;
        display.setCurrent(currentList);
    }

    /**
     * The menu list is pushed before any branch runs, so Back from each sub-screen returns to the
     * activity menu. An index outside 0 to 2 pushes the menu without changing screens.
     */
    private void handleActivityMenu(byte index) {
        pushScreen(this.currentList);
        switch (index) {
            case 0:
                short chooserScreen = (short) 17;
                showActivityChooser(this.catalog.activityGroups, "Activity", "Activities", chooserScreen, (byte) 1);
                break;
            case 1:
                byte limitType = 3;
                String limitTitle = "Activity Totals";
                String[] limitNames = FoodDatabase.activityTotalNames;
                short limitScreen = (short) 35;
                createLimitItemScreen(limitType, limitTitle, limitNames, limitScreen);
                break;
            case 2:
                createSelectionScreen((byte) 1, (short) 90);
        }

    }

    /**
     * A group with no activities, or a null result, still shows one placeholder row so the list is
     * never empty. That row keeps the Select and Add commands.
     */
    private void showActivitiesInGroup(String groupName) {
        pushScreen(currentList);
        String[] activities;
        if ((activities = this.catalog.getActivitiesInGroup(groupName)) == null || activities.length == 0)
            activities = new String[]{"No activities in group"};

        Command[] commands = new Command[]{selectCommand, addToActivitiesCommand, backCommand};
        currentList = createList("Activities", activities, new String[]{"ball_s.png"}, commands, false, false, this);
        screenId = 18;
        display.setCurrent(currentList);
    }

    /**
     * Builds the activity entry form. saveActivityForm reads its items by position: 1 duration, 2
     * distance, 3 unit choice, 4 date, 5 optional "add" toggle. Any change to the append order
     * must be matched there.
     */
    private void showActivityForm(byte index, boolean editing) {
        this.pushScreen(this.currentList);

        String duration = "0";
        String distance = "0";
        // A stored distance-unit setting of -1 means none was chosen, so the catalog default is
        // used.
        byte unit = this.activityLog.getSetting(10);
        if (unit == -1) {
            unit = this.catalog.defaultDistanceUnit;
        }

        short activityId;
        String title;
        long timestamp;
        String itemName;
        float met;
        int interval;
        // In edit mode the index points into the logged-activity arrays and is kept in editIndex
        // for the save step. Otherwise it points into the current item list. The DateField mode is
        // 2 (time only) when editing and 3 (date and time) for a new entry, because an edit keeps
        // the entry's day.
        if (editing) {
            this.catalog.editIndex = (short) index;
            activityId = this.catalog.loggedActivityIds[index];
            title = "Edit Activity";
            duration = this.formatter.format(this.catalog.loggedDurations[index]);
            // Logged distances are converted into the display unit here; saveActivityForm converts
            // the typed value back with the flag set to false.
            float convertedDistance = UnitConverter.convertDistance(this.catalog.loggedDistances[index], unit, true);
            distance = this.formatter.format(convertedDistance);
            // loggedTimes holds seconds, while Date needs milliseconds.
            timestamp = this.catalog.loggedTimes[index] * 1000;
            itemName = this.catalog.getItemName(activityId, this.catalog.loggedGroupIds[index], true, (byte) 1, false);
            met = this.catalog.getMetsValue(activityId, this.catalog.loggedGroupIds[index]);
            interval = 2;
        } else {
            activityId = this.catalog.itemIds[index];
            title = "Activity";
            timestamp = System.currentTimeMillis();
            itemName = this.catalog.itemNames[index];
            met = this.catalog.getListItemMets(index, activityId);
            interval = 3;
        }

        this.currentForm = null;
        this.currentForm = new Form(title);
        this.currentForm.append(itemName + "\n");
        TextField durationField = new TextField("Duration (mins)", duration, 8, TextField.DECIMAL);
        this.currentForm.append(durationField);
        String distanceLabel = "Distance (" + this.formatter.unitNames[unit] + ")";
        TextField distanceField = new TextField(distanceLabel, distance, 8, TextField.DECIMAL);
        this.currentForm.append(distanceField);
        this.currentForm.append(this.createUnitChoice("Distance", this.catalog.distanceUnits, unit));
        DateField dateField = new DateField("Time: ", interval);
        dateField.setDate(new Date(timestamp));
        this.currentForm.append(dateField);
        // The toggle is added only when the activity is not yet in My Activities. That is why
        // saveActivityForm checks that item 5 is a ChoiceGroup before reading it.
        if (this.activityLog.isInMyItems(activityId, (byte) 1)) {
            this.currentForm.append("This activity is currently in My Activities.\n");
        } else {
            ChoiceGroup addGroup;
            (addGroup = new ChoiceGroup("", 2, new String[]{"Also add to My Activities"}, null)).setSelectedIndex(0, false);
            this.currentForm.append(addGroup);
        }

        this.currentForm.append("\nMets Value: " + this.formatter.format(met));
        if (editing) this.currentForm.addCommand(confirmSaveCommand);
        else this.currentForm.addCommand(saveCommand);

        this.currentForm.addCommand(backCommand);
        this.currentForm.setCommandListener(this);
        this.currentForm.setItemStateListener(this);
        this.screenId = (short) 21;
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Reads the activity form, validates it, stores a new or edited entry, and shows a summary
     * alert. An empty duration or distance field counts as 0. A non-numeric value makes
     * Float.parseFloat throw NumberFormatException, which is not caught here.
     */
    private void saveActivityForm(Form form, boolean editing) {
        String durationText = ((TextField) form.get(1)).getString();
        float duration = 0.0F;
        float distance = 0.0F;
        boolean addActivity = false;
        if (!durationText.equals("")) duration = Float.parseFloat(durationText);

        String distanceText;
        if (!(distanceText = ((TextField) form.get(2)).getString()).equals("")) distance = Float.parseFloat(distanceText);

        byte unitIndex = this.catalog.distanceUnits[(byte) ((ChoiceGroup) form.get(3)).getSelectedIndex()];
        long time = ((DateField) form.get(4)).getDate().getTime();
        // Only items with non-negative ids are offered the My Activities toggle. The check uses
        // selectedIndex even in edit mode.
        if (this.catalog.itemIds[this.catalog.selectedIndex] >= 0 && form.get(5) instanceof ChoiceGroup) {
            ChoiceGroup toggleGroup = (ChoiceGroup) form.get(5);
            addActivity = toggleGroup.isSelected(0);
        }

        int epochSeconds = 0;
        int secondsPastMidnight;
        // When editing, the DateField holds only a time of day, so its milliseconds divided by
        // 1000 are used directly as seconds past midnight, and epochSeconds stays 0. A new entry
        // takes the hour and minute from the local calendar (14:30 gives 52200) and keeps the full
        // epoch seconds. The int cast works only while epoch seconds fit in 31 bits.
        if (editing) {
            secondsPastMidnight = (int) (time / 1000L);
        } else {
            Calendar calendar;
            (calendar = Calendar.getInstance()).setTime(new Date(time));
            secondsPastMidnight = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60;
            epochSeconds = (int) (time / 1000L);
        }

        boolean hasError = false;
        String fieldName = "";
        // If both checks fail, the distance name wins because it is assigned last. Duration must
        // be above 0; distance may be 0.
        if (duration <= 0.0F) {
            hasError = true;
            fieldName = "Duration";
        }

        if (distance < 0.0F) {
            hasError = true;
            fieldName = "Distance";
        }

        if (hasError) {
            String message = "Value for \"" + fieldName + "\" must be great than 0";
            showAlert("Error", message, AlertType.ERROR, false, null, true, this);
        } else {
            // Distance is stored in the base unit, while the summary shows it in the typed unit.
            float distanceKm = UnitConverter.convertDistance(distance, unitIndex, false);
            float rawCalories = 0.0F;

            short activityType;
            short groupIndex;
            float[] totals;
            String itemName;
            if (editing) {
                short editIndex = this.catalog.editIndex;
                activityType = this.catalog.loggedActivityIds[editIndex];
                groupIndex = this.catalog.loggedGroupIds[editIndex];
                float oldCalories = this.catalog.loggedCalories[editIndex];
                float oldDuration = this.catalog.loggedDurations[editIndex];
                float oldDistance = this.catalog.loggedDistances[editIndex];
                int oldTime = this.catalog.loggedTimes[editIndex];
                // Negative activity ids get no MET lookup, so they record 0 calories.
                if (activityType >= 0) {
                    rawCalories = this.calculateCalories(this.catalog.getMetsValue(activityType, groupIndex), duration);
                }

                // Totals are computed before updateActivity changes the stored entry, from both
                // the old and new values, so the day's totals reflect the edit as a difference.
                totals = this.activityLog.getEditedTotals(rawCalories, duration, distanceKm, oldCalories, oldDuration, oldDistance);
                this.activityLog.updateActivity(rawCalories, duration, distanceKm, secondsPastMidnight, activityType,
                        groupIndex, oldCalories, oldDuration, oldDistance, oldTime);
                itemName = catalog.editedItemName;
            } else {
                if (this.catalog.itemIds[this.catalog.selectedIndex] >= 0) {
                    rawCalories = this.calculateCalories(this.catalog.itemMets[this.catalog.selectedIndex], duration);
                }

                totals = this.activityLog.getNewTotals(rawCalories, duration, distanceKm, epochSeconds);
                groupIndex = this.catalog.getItemGroupId(this.catalog.selectedIndex);
                activityType = this.catalog.itemIds[this.catalog.selectedIndex];
                this.activityLog.addActivity(rawCalories, duration, distanceKm, secondsPastMidnight, activityType,
                        groupIndex, epochSeconds);
                itemName = catalog.itemNames[catalog.selectedIndex];
            }

            // The last-entry fields feed checkLimits, which compares lastEntryDay with today. For
            // edits, epochSeconds is 0, so the day is taken from 0.
            catalog.lastItemName = itemName;
            catalog.lastItemId = activityType;
            catalog.lastGroupId = groupIndex;
            catalog.lastEntryDay = AccountStore.getDayNumber(epochSeconds);
            catalog.lastTotals = totals;
            if (addActivity) {
                this.activityLog.addToMyItems(activityType, groupIndex, (byte) 0, 0.0F, (byte) 1, false, true);
            }

            StringBuffer summary = new StringBuffer();
            summary.append(itemName);
            if (addActivity) {
                summary.append("\n\n");
                summary.append("Added to My Activities");
            }

            summary.append("\n\nDuration: ");
            summary.append(this.formatter.format(duration));
            summary.append("mins\nDistance: ");
            summary.append(this.formatter.format(distance));
            summary.append(this.formatter.unitNames[unitIndex]);
            summary.append("\nCals Burned: ");
            summary.append(this.formatter.format(rawCalories));
            summary.append("kcal\nTime: ");
            summary.append(this.formatTime(secondsPastMidnight, true));
            if (!editing) {
                summary.append("\nDate: ");
                summary.append(this.formatDate(epochSeconds, true, false));
            }

            String alertTitle = "Activity Saved";
            if (editing) {
                alertTitle = "Activity Edited";
                // After an edit the day's entries are reloaded, so the list shows the new values.
                this.activityLog.reloadEntries((byte) catalog.selectedDay, (byte) 1, null);
            }

            // Screen 100 is set before the alert, so dismissing it is routed as the post-save
            // screen.
            screenId = 100;
            showAlert(alertTitle, summary.toString(), AlertType.INFO, true, null, false, this);
        }

    }

    /**
     * Spreads the profile's daily calories evenly over 1440 minutes and scales by minutes and
     * METs. For example, 2000 kcal/day for 30 minutes at 8 METs gives 2000/1440 × 30 × 8 ≈ 333.3.
     * A negative result is clamped to 0.
     */
    private float calculateCalories(float mets, float duration) {
        double dailyCalories = profile.computeCalories();
        double minutesPerDay = 1440.0;
        float caloriesBurned = (float) ((dailyCalories / minutesPerDay) * duration * mets);

        if (caloriesBurned < 0.0F)
            caloriesBurned = 0.0F;

        return caloriesBurned;
    }

    /**
     * Lists three fixed entries (Search, My ..., Create New ...) followed by one row per group.
     * handleMenuSelection depends on these first three positions. currentGroupIndex picks the icon
     * style: 1 uses the ball icon, 0 uses the per-group icon ids. Any other value leaves the group
     * rows null.
     */
    private void showActivityChooser(String[] activityGroups, String categoryLabel,
                                     String targetLabel, short chooserScreen, byte currentGroupIndex) {
        String[] menuLabels = new String[]{"Search", "My " + targetLabel, "Create New " + categoryLabel};
        String[] menuIcons = new String[]{"binoc_s.png", "myitem.png", "myitem.png"};

        int groupCount = 0;
        if (activityGroups != null) {
            groupCount = activityGroups.length;
        }
        String[] labels = new String[menuLabels.length + groupCount];
        String[] icons = new String[menuLabels.length + groupCount];

        // The group entries follow the fixed menu entries
        byte position;
        for (position = 0; position < menuLabels.length; ++position) {
            labels[position] = menuLabels[position];
            icons[position] = menuIcons[position];
        }

        int groupIndex;

        if (currentGroupIndex == 1) {
            groupIndex = 0;
            while (groupIndex < groupCount) {
                labels[position] = activityGroups[groupIndex];
                icons[position] = "ball_s.png";
                groupIndex++;
                position++;
            }
        } else {
            if (currentGroupIndex == 0) {
                groupIndex = 0;
                while (groupIndex < groupCount) {
                    labels[position] = activityGroups[groupIndex];
                    icons[position] = catalog.groupIconIds[groupIndex] + ".png";
                    groupIndex++;
                    position++;
                }
            }
        }

        Command[] commands = new Command[]{selectCommand, backCommand};
        this.currentList = createList(categoryLabel, labels, icons, commands, false, false, this);
        this.screenId = chooserScreen;
        this.display.setCurrent(this.currentList);
    }

    /**
     * index is the list row and level selects food (0) or activity (1). Other levels do nothing on
     * rows 1, 2 and above.
     */
    private void handleMenuSelection(byte index, String groupLabel, byte level) {
        // The first entry opens the search form.
        if (index == 0) {
            showSearchForm(level, false, false, false, false, false, false);
            return;
        }

        if (index == 1) {
            pushScreen(currentList);

            if (level == 0) {
                showMyFoods(level, (short) 56);
                return;
            }

            if (level == 1) {
                showMyActivities(level, "My Activities", (short) 57);
                return;
            }

            return;
        }

        if (index == 2) {
            pushScreen(currentList);

            if (level == 0) {
                // Open the create-food form.
                catalog.resetFoodEntry();
                showFoodForm(false, (byte) 0, false);
                return;
            }

            if (level == 1) {
                // Open the create-activity name form.
                showNameForm("Create a new activity", "My Activities", (short) 42, false, (byte) 0, level);
                return;
            }

            return;
        }

        // Dynamic submenu entries are stored after the fixed root options.
        if (index > 2 && index <= currentList.size() - 1) {
            if (level == 0) {
                // Show foods that belong in the selected category.
                showFoodsInGroup(groupLabel);
                return;
            }

            if (level == 1) {
                // Show activities that belong in the selected category.
                showActivitiesInGroup(groupLabel);
            }
        }
    }

    /**
     * The flags choose the screen id that routes the later Search command. Earlier flags take
     * precedence: for food, fromForm comes before limitSearch, then trackerSearch, then
     * myItemsSearch. An unknown level leaves screen id 0 and an empty item kind.
     */
    private void showSearchForm(byte level, boolean fromForm, boolean nutrientLimit, boolean limitSearch,
                                boolean trackerSearch, boolean myItemsSearch, boolean mealPortion) {
        // The form is pushed when coming from a form, or when no list exists yet, so Back has
        // somewhere to return to.
        if (fromForm || currentList == null) pushScreen(currentForm);
        else pushScreen(currentList);

        String itemKind = "";
        int targetScreen = 0;
        String formTitle = "Search";

        if (level == 0) {
            if (fromForm) targetScreen = 72;
            else if (limitSearch) targetScreen = 81;
            else if (trackerSearch) targetScreen = 91;
            else if (myItemsSearch) {
                targetScreen = 104;
                formTitle = "Search My Foods";
            } else {
                targetScreen = 4;
            }
            itemKind = "a food";
        } else if (level == 1) {
            if (limitSearch) targetScreen = 84;
            else if (trackerSearch) targetScreen = 92;
            else if (myItemsSearch) {
                targetScreen = 105;
                formTitle = "Search My Activities";
            } else {
                targetScreen = 19;
            }
            itemKind = "an activity";
        } else if (level == 2) {
            if (nutrientLimit) targetScreen = 62;
            else targetScreen = 60;
            itemKind = "a nutrient";
        } else if (level == 4) {
            if (mealPortion) targetScreen = 109;
            else targetScreen = 65;
            itemKind = "a food";
            formTitle = "Portion Search";
        }

        currentForm = null;
        currentForm = new Form(formTitle);
        currentForm.append("Enter " + itemKind + " name and press Search");

        final TextField textField = new TextField("Search:", "", 50, 0);
        currentForm.append(textField);
        currentForm.addCommand(searchCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        screenId = (short) targetScreen;
        display.setCurrent(currentForm);
    }

    /**
     * Trims the query and refuses an empty one. The result screen decides the data source: 106 and
     * 107 filter the current item list and mark user items (negative ids) with a person icon.
     */
    private void performSearch(String rawQuery, byte searchType, short resultScreen) {
        pushScreen(currentForm);

        String query = rawQuery.trim();
        if (query.equals("")) {
            showAlert("Search", "Enter a search term in the box provided",
                    AlertType.INFO, false, null, true, this);
            return;
        }

        String[] results = null;
        String[] icons = null;

        if (searchType == 0) {
            short count;
            if (resultScreen == 106) {
                results = this.catalog.filterNames(query, this.catalog.itemNames);
                count = (short) this.catalog.searchResultIndices.length;
                icons = new String[count];

                for (short i = 0; i < count; ++i)
                    icons[i] = catalog.itemIds[this.catalog.searchResultIndices[i]] < 0
                            ? "person.png" : "12.png";
            } else {
                results = this.catalog.searchFoods(query);
                // Per-group icons are used only when the result count equals the group count.
                // Otherwise a single icon is used for all rows.
                if (this.catalog.groupIconIds.length == results.length) {
                    count = (short) (this.catalog.groupIconIds.length);
                    icons = new String[count];

                    for (short i = 0; i < count; ++i)
                        icons[i] = this.catalog.groupIconIds[i] + ".png";
                } else {
                    icons = new String[]{"12.png"};
                }
            }
        } else if (searchType == 1) {
            if (resultScreen == 107) {
                results = this.catalog.filterNames(query, this.catalog.itemNames);
                short count = (short) this.catalog.searchResultIndices.length;
                icons = new String[count];

                for (short i = 0; i < count; ++i)
                    icons[i] = this.catalog.itemIds[this.catalog.searchResultIndices[i]] < 0
                            ? "person.png" : "ball_s.png";
            } else {
                results = this.catalog.searchActivities(query);
                icons = new String[]{"ball_s.png"};
            }
        } else if (searchType == 2) {
            results = this.catalog.filterNames(query, this.catalog.nutrientNames);
            icons = new String[]{"14.png"};
        } else if (searchType == 4) {
            results = this.catalog.filterNames(query, this.catalog.portionNames);
            icons = new String[]{"knifefork_s.png"};
        }

        this.showSearchResults("Results", results, icons, resultScreen);
    }

    /**
     * Prepends a "Search Results:" header row when results exist. This shifts every result down by
     * one, and handlePortionSelection and other handlers subtract 1 to allow for it. An empty or
     * null result shows a single "No items found" row with only Back. Screen 109 gets no Select
     * command.
     */
    private void showSearchResults(String title, String[] results, String[] icons, short resultScreen) {
        int noResults = 0;
        Command[] commands = new Command[]{backCommand};
        if (results != null && results.length != 0) {
            if (resultScreen == 109) commands = new Command[]{backCommand};
            else commands = new Command[]{selectCommand, backCommand};
        } else {
            results = new String[]{"No items found"};
            commands = new Command[]{backCommand};
            icons = null;
            noResults = 1;
        }

        this.currentList = this.createList(title, results, icons, commands, true, false, this);
        if (noResults == 0) currentList = this.insertListItem(currentList, 0, "Search Results:", null, true);

        this.display.setCurrent(this.currentList);
        this.screenId = resultScreen;
    }

    /**
     * categoryStart is 1-based; 0 means no category, and the call then only pushes the current
     * list. refreshOnly skips the push so that redrawing the same list does not stack a duplicate
     * Back entry.
     */
    private void showItemList(byte categoryStart, byte type, short resultScreen, String[] subItems, boolean refreshOnly) {
        if (!refreshOnly) pushScreen(currentList);

        if (categoryStart != 0) {
            Command[] commands = new Command[]{backCommand};
            String listTitle = "";
            String[] iconsValues = null;

            if (type == 0) {
                listTitle = "Food";
                iconsValues = null;
                if (resultScreen != 74 && resultScreen != 95) {
                    if (resultScreen == 83) {
                        commands = new Command[]{addToMyFoodsCommand, backCommand};
                    } else {
                        commands = new Command[]{selectCommand, addToMyFoodsCommand, backCommand};
                    }
                } else {
                    commands = new Command[]{selectCommand, backCommand};
                }
            } else if (type == 1) {
                listTitle = "Activity";
                iconsValues = new String[]{"ball_s.png"};
                if (resultScreen == 96) {
                    commands = new Command[]{selectCommand, backCommand};
                } else {
                    commands = new Command[]{selectCommand, addToActivitiesCommand, backCommand};
                }
            }

            byte categoryIndex = (byte) (categoryStart - 1);
            String[] items;
            if (subItems == null) {
                items = this.catalog.getItemsInCategory(categoryIndex, type);
            } else {
                items = subItems;
            }

            if (items == null || items.length == 0) {
                items = new String[]{"No items found"};
                commands = new Command[]{backCommand};
            }

            this.currentList = createList(listTitle, items, iconsValues, commands, true, true, this);
            this.screenId = resultScreen;
            this.display.setCurrent(this.currentList);
        }
    }


    /**
     * Warns only when the last saved entry belongs to today. foodFlow 1 checks activity totals and
     * other values check nutrients. The per-item check applies only when exactly one limit is
     * loaded and it is enabled.
     */
    private void checkLimits(byte foodFlow) {
        int warningActive = 0;
        StringBuffer warnings = new StringBuffer();
        if (this.catalog.lastEntryDay == this.activityLog.getToday()) {
            boolean hasItemLimit;
            // limitIndices, limitEnabled, maxLimits and targetLimits are parallel arrays.
            // limitIndices selects positions in lastTotals and in the name list.
            if ((hasItemLimit = this.activityLog.hasItemLimit((int) this.catalog.lastItemId, foodFlow)) && catalog.limitIndices != null &&
                    catalog.limitIndices.length == 1 && catalog.limitEnabled[0]) {
                float total = this.activityLog.getItemTotal(this.catalog.lastItemId, foodFlow);
                float max = catalog.maxLimits[0];
                float target = catalog.targetLimits[0];

                if (total > max) {
                    warnings.append("Exceeded maximum limit for ");
                    warnings.append(catalog.lastItemName);
                    warnings.append("\n");
                    warningActive = 1;
                }

                if (total > target) {
                    warnings.append("Exceeded target limit for ");
                    warnings.append(catalog.lastItemName);
                    warnings.append("\n");
                    warningActive = 1;
                }
            }

            byte recordKind = 2;
            if (foodFlow == 1) {
                recordKind = 3;
            }

            boolean hasLimits;
            if ((hasLimits = this.activityLog.hasLimits(recordKind)) &&
                    catalog.limitIndices != null) {
                StringBuffer maxExceeded = new StringBuffer();
                StringBuffer targetExceeded = new StringBuffer();
                boolean maxExceededFound = false;
                boolean targetExceededFound = false;
                maxExceeded.append("Exceeded maximum limit for ");
                targetExceeded.append("Exceeded target limit for ");
                String[] limitNames = null;

                if (recordKind == 2) {
                    limitNames = catalog.nutrientNames;
                } else if (recordKind == 3) {
                    limitNames = FoodDatabase.activityTotalNames;
                }

                for (byte i = 0; i < this.catalog.limitIndices.length; ++i) {
                    boolean limitEnabled;
                    if (limitEnabled = catalog.limitEnabled[i]) {
                        short limitIndex = this.catalog.limitIndices[i];
                        float max = catalog.maxLimits[i];
                        float target = catalog.targetLimits[i];
                        float dayValue;
                        if ((dayValue = this.catalog.lastTotals[limitIndex]) > max) {
                            maxExceeded.append(limitNames[limitIndex]);
                            maxExceeded.append(", ");
                            maxExceededFound = true;
                        }

                        if (dayValue > target) {
                            targetExceeded.append(limitNames[limitIndex]);
                            targetExceeded.append(", ");
                            targetExceededFound = true;
                        }
                    }
                }

                // Drop the trailing ", " of each list
                if (targetExceededFound) {
                    String targetText = targetExceeded.toString();
                    warnings.append(targetText.substring(0, targetText.length() - 2));
                    warnings.append("\n");
                    warningActive = 1;
                }

                if (maxExceededFound) {
                    String maxText = maxExceeded.toString();
                    warnings.append(maxText.substring(0, maxText.length() - 2));
                    warnings.append("\n");
                    warningActive = 1;
                }
            }
        }

        // In both cases the stack is unwound with goBack(-1), so the alert returns to the screen
        // goBack gives back.
        if (warningActive != 0) {
            Displayable nextScreen = this.goBack((short) -1);
            showAlert("Limits Warning", warnings.toString(), AlertType.INFO, false, nextScreen, true, this);
        } else {
            this.display.setCurrent(this.goBack((short) -1));
        }

    }
}
