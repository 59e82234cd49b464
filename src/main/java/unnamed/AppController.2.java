package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AppController implements CommandListener, ItemStateListener, ItemCommandListener {
    private Display display;
    private Application app;
    private static Displayable currentScreen;
    public static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
    public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    public static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
    public static final Command confirmSaveCommand = new Command("Save", Command.SCREEN, 1);
    public static final Command addToMyFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
    public static final Command addNewFoodCommand = new Command("Add New Food", Command.SCREEN, 1);
    public static final Command addNewActivityCommand = new Command("Add New Activity", Command.SCREEN, 1);
    public static final Command editCommand = new Command("Edit", Command.ITEM, 1);
    public static final Command continueCommand = new Command("Continue", Command.SCREEN, 1);
    public static final Command deleteCommand2;
    public static final Command cancelCommand2;
    public static final Command previousCommand;
    public static final Command backCommand;
    private MenuCanvas mainMenu;
    public List currentList;
    public Form currentForm;
    public Alert alert;
    public short screenId;
    public short previousScreenId;
    private short previousState;
    public boolean filtered = false;
    private FoodDatabase catalog;
    private AccountStore activityLog;
    private UserProfile profile;
    private UnitConverter formatter;
    public Thread worker;

    private void saveFoodEntry(String name, String food, short portion,
                               int calories, byte unit, float qty, float weight) {
        String accountId = "";
        String accountName = "";

        String[] accountInfo = null;
        accountInfo = activityLog.getAccountInfo();

        if (accountInfo != null) {
            accountName = accountInfo[1];
            accountId = accountInfo[2];
        }

        // Account name and id come from slots 1 and 2 of the stored account info, and stay empty
        // when there is none.
        activityLog.setAccount(name, accountName, accountId, true);
        activityLog.setFoodDetails(calories, unit, (byte) 0, food, portion, "", "", true);
        // The last argument 0 or 1 picks which measurement slot is written: the count goes in slot
        // 0 and the weight in slot 1.
        activityLog.setMeasurement(qty, 0.0F, (short) 0, false);
        activityLog.setMeasurement(weight, 0.0F, (short) 1, false);

        // The changes are committed before the background setup task reads the log.
        activityLog.commit();

        ProgressReporter reporter = new ProgressReporter();
        FoodSetupTask task = new FoodSetupTask(this, activityLog, catalog, reporter);

        // The progress screen is shown before the worker starts, so the task reports to a screen
        // that is already visible.
        display.setCurrent(reporter);
        worker = new Thread(task);
        worker.start();
    }


    public final void saveInformation() {
        screenId = 1;
        mainMenu.startAnimation();

        showAlert("Saved", "Information Saved", AlertType.INFO, false, mainMenu, true, this);

        // A collection is requested after saving, to free memory held by the screens that were
        // left.
        System.gc();
    }

    private void initMainMenu() {
        mainMenu = new MenuCanvas(this);
        screenId = 1;
        mainMenu.addCommand(selectCommand);
        mainMenu.setCommandListener(this);
    }

    /**
     * The menu is a 3x3 grid addressed by row and column. Cells that do not match any branch do
     * nothing.
     */
    public final void handleMenuSelection() {
        pushScreen(mainMenu);
        mainMenu.stopAnimation();

        int row = mainMenu.selectedRow;
        int column = mainMenu.selectedColumn;

        if (row == 0 && column == 0) {
            showSummary();
        } else if (row == 1 && column == 0) {
            showFoodMenu();
        } else if (row == 2 && column == 0) {
            showActivityMenu();
        } else if (row == 0 && column == 1) {
            showAnalysisMenu();
        } else if (row == 1 && column == 1) {
            showChartsMenu();
        } else if (row == 2 && column == 1) {
            showProfileMenu();
        } else if (row == 0 && column == 2) {
            showHelpMenu();
        } else if (row == 1 && column == 2) {
            advance();
        } else if (row == 2 && column == 2) {
            exitApp();
        }
    }

    private void showFoodMenu() {
        Command[] commands = new Command[]{selectCommand, backCommand};

        String[] groupLabels = {"Consume", "Nutrient Limits", "Tracked Foods"};
        String[] imageFiles = {"12.png", "myitem.png", "myitem.png"};

        currentList = createList("Food", groupLabels, imageFiles, commands, false, false, this);

        screenId = 2;
        display.setCurrent(currentList);
    }

    /**
     * Group type 1 and unknown values do nothing, while the screen is still pushed.
     */
    private void handleFoodGroupAction(byte groupType) {
        pushScreen(currentList);

        switch (groupType) {
            case 0:
                showActivityChooser(catalog.getFoodGroups(), "Food", "Foods", (short) 3, (byte) 0);
                break;
            case 1:
            default:
                break;
            case 2:
                createLimitItemScreen((byte) 2, "Nutrient", catalog.nutrientNames, (short) 31);
                break;
            case 3:
                createSelectionScreen((byte) 0, (short) 89);
                break;
        }
    }

    private void showFoodsInGroup(String groupName) {
        pushScreen(currentList);

        String[] foods = catalog.getFoodsInGroup(groupName);

        // An empty or missing group shows a single placeholder row, so the list is never empty.
        if ((foods == null) || (foods.length == 0)) {
            foods = new String[]{"No foods in group"};
        }

        String[] icons = null;
        int nextScreen = 7;

        Command[] commands;

        // When adding to My Foods is allowed, the list leads to screen 6. Otherwise it uses screen
        // 7 with one shared group icon.
        if (catalog.showAddToMyFoods) {
            nextScreen = 6;
            commands = new Command[]{selectCommand, addToMyFoodsCommand, backCommand};
        } else {
            commands = new Command[]{selectCommand, backCommand};
            icons = new String[]{catalog.groupIcons[0] + ".png"};
        }

        currentList = createList("Food", foods, icons, commands, false, false, this);
        screenId = (short) nextScreen;

        display.setCurrent(currentList);
    }


    private void showConsumeForm(byte selectedIndex, boolean editMode, boolean forMyFoods) {
        if ((editMode) && (forMyFoods)) {
            pushScreen(currentForm);
        } else {
            pushScreen(currentList);
        }

        String quantityText = "1";
        String portionText = "100";
        String note = "";
        long timestamp = 0L;
        int labelType = 0;
        boolean isCaffeine = false;

        boolean isGroupHeader = false;

        short foodId;
        short portionCode;
        String formTitle;
        String itemName;

        if ((editMode) && (!forMyFoods)) {
            catalog.editIndex = selectedIndex;

            foodId = catalog.entryFoodIds[selectedIndex];
            portionCode = catalog.entryPortionCodes[selectedIndex];

            formTitle = "Edit Food";

            // Only non-negative ids have nutrient records to load. Negative ids are treated as the
            // caffeine or parts case further down.
            if (catalog.entryFoodIds[selectedIndex] > 0) {
                catalog.loadNutrients(catalog.entryFoodIds[selectedIndex]);
            }

            quantityText = formatter.format(catalog.entryCounts[selectedIndex]);
            portionText = formatter.format(catalog.entryQuantities[selectedIndex]);

            // Entry times are kept in seconds, and DateField expects milliseconds.
            timestamp = catalog.entryTimes[selectedIndex] * 1000;

            itemName = catalog.getFoodName(foodId, portionCode, true, (byte) 0, false);
            labelType = 2;
        } else if ((editMode) && (forMyFoods)) {
            foodId = ((Short) catalog.myFoodIds.elementAt(catalog.selectedIndex)).shortValue();

            if (foodId > 0) {
                catalog.loadNutrients(foodId);
            }

            portionCode = ((Short) catalog.myFoodPortionCodes.elementAt(catalog.selectedIndex)).shortValue();
            portionText = formatter.format(((Float) catalog.myFoodQuantities.elementAt(catalog.selectedIndex)).floatValue());

            itemName = (String) catalog.myFoodNames.elementAt(catalog.selectedIndex);

            formTitle = "Edit Quantity";
        } else {
            foodId = catalog.listedFoodIds[selectedIndex];
            portionCode = catalog.getPortionCode((short) selectedIndex);

            String currentPortionText = formatter.format(activityLog.getUserPortion(foodId, (byte) 0));

            // A code of -1 always shows the user's saved portion. A code of -2 (parts-based) goes
            // through the default-portion logic only when adding to My Foods.
            if (portionCode != -1) {
                if ((portionCode != -2) || ((portionCode == -2) && (forMyFoods))) {
                    String defaultPortionText = "";
                    if (catalog.defaultPortions != null) {
                        defaultPortionText = formatter.format(catalog.defaultPortions[selectedIndex]);
                    }

                    // A stored portion still equal to 100 or to the catalog default counts as
                    // never customised, so the catalog default and its portion name are offered
                    // instead.
                    if ((currentPortionText.equals("100")) || (currentPortionText.equals(defaultPortionText))) {
                        // portionText still holds its initial "100" here, so this test passes
                        // whenever defaultPortionTypes exists and the code is not -2.
                        if ((portionCode != -2) && ((portionText.equals("0")) || (portionText.equals("")) || (portionText.equals("100"))) && (catalog.defaultPortionTypes != null)) {
                            portionText = defaultPortionText;
                            note = "* " + getPortionName(catalog.defaultPortionTypes[selectedIndex]);
                        }
                    } else {
                        portionText = currentPortionText;
                        note = "* User Portion";
                    }
                }
            } else {
                portionText = currentPortionText;
            }

            if (forMyFoods) {
                formTitle = "Add food to my food";
            } else {
                formTitle = "Consume Food";
            }

            // The selection is recorded before the form is built, because the command handlers
            // read currentFoodId, currentPortionCode and selectedIndex from the catalog.
            catalog.selectFood(selectedIndex);

            catalog.selectedIndex = (short) selectedIndex;

            itemName = catalog.listedFoodNames[selectedIndex];
            timestamp = System.currentTimeMillis();
            labelType = 3;
        }

        catalog.currentFoodName = itemName;
        catalog.currentFoodId = foodId;
        catalog.currentPortionCode = portionCode;

        if (foodId < 0) {
            isCaffeine = true;
        }

        if (portionCode == -2) {
            isGroupHeader = true;
        }

        currentForm = null;
        currentForm = new Form(formTitle);

        currentForm.append(itemName + "\n");
        TextField quantityField;

        // Spacers keep the item indexes stable, so count, quantity and date stay at slots 1, 2 and
        // 4 whichever fields are shown.
        if (forMyFoods) {
            currentForm.append(new Spacer(currentForm.getWidth(), 1));
        } else {
            quantityField = new TextField("How Many?", quantityText, 8, TextField.DECIMAL);
            currentForm.append(quantityField);
        }

        // Parts-based foods take two spacers in place of the quantity field and its note, which
        // keeps the date at slot 4.
        if (isGroupHeader) {
            currentForm.append(new Spacer(currentForm.getWidth(), 1));
            currentForm.append(new Spacer(currentForm.getWidth(), 1));
        } else {
            String fieldLabel = "Quantity (g)";
            if (FoodDatabase.isLiquid(portionCode)) {
                fieldLabel = "Quantity (ml)";
            }
            quantityField = new TextField(fieldLabel, portionText, 8, TextField.NUMERIC);
            currentForm.append(quantityField);

            currentForm.append(note + "\n");
        }

        if (!forMyFoods) {
            DateField datePicker = new DateField("Consume Time: ", labelType);
            datePicker.setDate(new Date(timestamp));
            currentForm.append(datePicker);
        }


        if ((!forMyFoods) && (!isGroupHeader) && (!isCaffeine)) {
            if (activityLog.containsItem(foodId, (byte) 0)) {
                currentForm.append("This food is currently in My Foods.\n");
            } else {
                String[] choices = {"Also add to My Foods"};
                ChoiceGroup myFoodOption = new ChoiceGroup("", ChoiceGroup.MULTIPLE, choices, null);
                myFoodOption.setSelectedIndex(0, false);

                currentForm.append(myFoodOption);
            }
        }

        if (isGroupHeader) {
            String fakeDescription = "";

            // Loads the parts of this food into the catalog part arrays before they are listed.
            activityLog.loadItems(fakeDescription, (byte) 0, null, null, null, foodId, true, false, false, false);

            showFoodParts(currentForm);
        }

        if ((!editMode) || (forMyFoods)) {
            if (!isCaffeine) {
                currentForm.addCommand(deleteCommand2);
                currentForm.addCommand(cancelCommand2);
                currentForm.addCommand(previousCommand);
            }
            if (!forMyFoods) {
                currentForm.append(new Spacer(currentForm.getWidth(), 5));
                StringItem consumeButton = new StringItem("", "Consume", Item.BUTTON);

                consumeButton.setDefaultCommand(selectCommand);
                consumeButton.setItemCommandListener(this);
                currentForm.append(consumeButton);
            }
        }

        if (editMode) {
            currentForm.addCommand(confirmSaveCommand);
        }

        if (forMyFoods) {
            screenId = 75;
            if (!editMode) {
                currentForm.addCommand(saveCommand);
            }
        } else {
            screenId = 15;
            if (!editMode) {
                currentForm.addCommand(consumeCommand);
            }
        }

        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);

        // The screen id is remembered so the flow can come back to this form after a detour such
        // as the nutrient view.
        previousState = screenId;
        display.setCurrent(currentForm);
    }

    private void showPortionValues(Form token) {
        pushScreen(currentForm);

        float qty = 0.0F;
        float weight = 0.0F;

        String value = null;

        // On the consume screen, field 1 is the count. On the My Foods screen that slot is a
        // spacer, so the count is fixed at 1.
        if (screenId == 15) {

            TextField quantityField = (TextField) token.get(1);
            value = quantityField.getString();
            if (!value.equals("")) {
                qty = Float.parseFloat(value);
            }
        } else {
            qty = 1.0F;
        }

        TextField weightField = (TextField) token.get(2);
        value = weightField.getString();
        if (!value.equals("")) {
            weight = Float.parseFloat(value);
        }
        float totalWeight = qty * weight;

        // When no positive total can be formed, the values are shown per 100, matching how
        // nutrient data is stored.
        if (totalWeight <= 0.0F) {
            totalWeight = 100.0F;
        }

        String unit = "g";
        if (FoodDatabase.isLiquid(catalog.currentPortionCode)) {
            unit = "ml";
        }

        currentForm = new Form(catalog.currentFoodName);
        appendNutrientValues(currentForm, catalog.currentNutrients, totalWeight, unit, true);

        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);

        display.setCurrent(currentForm);
    }

    private void showFoodParts(Form loadingBar) {
        short dailyCount = 0;
        short modelCount = 0;

        if (catalog.resultIds != null) {
            modelCount = (short) catalog.resultIds.length;
        }
        // The result ids and listed foods are copied out before the part names are looked up,
        // because getFoodName may overwrite these shared catalog arrays; fresh copies are written
        // back at the end.
        short[] backupDaily = new short[modelCount];
        for (short i = 0; i < modelCount; i++) {
            backupDaily[i] = catalog.resultIds[i];
        }

        if (catalog.listedFoodIds != null) {
            dailyCount = (short) catalog.listedFoodIds.length;
        }
        short[] dailyIds = new short[dailyCount];
        String[] dailyNames = new String[dailyCount];

        for (short i = 0; i < dailyCount; i++) {
            dailyIds[i] = catalog.listedFoodIds[i];
            dailyNames[i] = catalog.listedFoodNames[i];
        }

        loadingBar.append(new Spacer(currentForm.getWidth(), 10));
        loadingBar.append(new StringItem("", "Food Parts:\n", 0));

        // Each food part is shown as its weight in grams followed by its name, one line per part.
        for (byte i = 0; i < catalog.partFoodIds.length; i++) {
            String qtyStr = formatter.format(catalog.partWeights[i]) + "g ";
            String nameStr = catalog.getFoodName(catalog.partFoodIds[i], catalog.partPortionCodes[i], false, (byte) 0, true) + "\n";
            loadingBar.append(new StringItem(qtyStr, nameStr, 0));
        }

        // The listed ids and names are restored as new arrays of the saved length, so the list
        // screen the user returns to still matches its indexes.
        catalog.listedFoodIds = new short[dailyCount];
        catalog.listedFoodNames = new String[dailyCount];

        for (short i = 0; i < dailyCount; i++) {
            catalog.listedFoodIds[i] = dailyIds[i];
            catalog.listedFoodNames[i] = dailyNames[i];
        }

        // The result ids are restored the same way. When the saved count is zero, an empty array
        // is left rather than null.
        catalog.resultIds = new short[modelCount];

        for (short i = 0; i < modelCount; i++) {
            catalog.resultIds[i] = backupDaily[i];
        }
    }

    /**
     * Codes 1 to 8 map to portion names. Any other code gives an empty name.
     */
    private static String getPortionName(short portionCode) {
        String result;

        switch (portionCode) {
            case 1:
                result = "Average Tablespoon";
                break;
            case 2:
                result = "Average Portion";
                break;
            case 3:
                result = "Average, Each";
                break;
            case 4:
                result = "Metric Portion";
                break;
            case 5:
                result = "Average Glass";
                break;
            case 6:
                result = "Average Cup";
                break;
            case 7:
                result = "Average Teaspoon";
                break;
            case 8:
                result = "Pint, Each";
                break;
            default:
                result = "";
                break;
        }

        return result;
    }

    private void appendNutrientValues(Form resultForm, float[] values, float qty, String unit, boolean showTotals) {
        StringItem heading = new StringItem("", "\nValues for " + formatter.format(qty) + unit + "\n");
        heading.setFont(Font.getFont(0, 1, 0));
        heading.setLayout(Item.LAYOUT_CENTER);
        resultForm.append(heading);

        String label = null;

        StringBuffer textBuffer = new StringBuffer();
        float amount = 0.0F;

        short total = 0;

        // Filtered mode shows only the key nutrients, reached through their indexes. Otherwise
        // every stored value is shown.
        if (filtered) {
            total = (short) FoodDatabase.keyNutrientIndexes.length;
        } else {
            total = (short) values.length;
        }

        for (short i = 0; i < total; i = (short) (i + 1)) {

            int lookupIndex = i;
            if (filtered) {
                lookupIndex = FoodDatabase.keyNutrientIndexes[i];
            }

            textBuffer.append(catalog.nutrientNames[lookupIndex]);
            textBuffer.append(": ");
            label = textBuffer.toString();
            textBuffer.delete(0, textBuffer.length());

            // -1 and -2 mark trace and unreliable values. These are shown as text and never
            // scaled.
            if (values[lookupIndex] == -1.0F) {
                textBuffer.append("Trace");
            } else if (values[lookupIndex] == -2.0F) {
                textBuffer.append("Unreliable");
            } else {
                amount = values[lookupIndex];

                // With showTotals set, per-100 values are scaled to the given quantity. For
                // example, 4 per 100 at 250 gives 10.
                if (showTotals) {
                    amount = values[lookupIndex] / 100.0F * qty;
                }

                textBuffer.append(formatter.format(amount));
                textBuffer.append(catalog.nutrientUnits[lookupIndex]);
            }

            textBuffer.append("\n");

            StringItem item = new StringItem(label, textBuffer.toString());
            item.setLayout(Item.LAYOUT_LEFT);

            resultForm.append(item);

            textBuffer.delete(0, textBuffer.length());
        }
    }


    private void confirmConsumption(Form form, boolean isEdit) {
        short foodId = 0;
        float previousQty = 0.0F;
        float previousWeight = 0.0F;
        boolean isSpecial = false;
        boolean isCaffeine = false;
        boolean saveToMyFoods = false;

        short portionCode;
        if (isEdit) {
            foodId = catalog.entryFoodIds[catalog.editIndex];
            portionCode = catalog.entryPortionCodes[catalog.editIndex];
        } else {
            foodId = catalog.currentFoodId;
            portionCode = catalog.currentPortionCode;
        }

        if (portionCode == -2) {
            isSpecial = true;
        }
        if (foodId < 0) {
            isCaffeine = true;
            if (isSpecial) {
                for (byte i = 0; i < catalog.partWeights.length; i = (byte) (i + 1)) {
                    previousWeight += catalog.partWeights[i];
                }
            }
        }
        TextField field = (TextField) form.get(1);
        String text = field.getString();
        if (!text.equals("")) {
            previousQty = Float.parseFloat(text);
        }
        if (!isSpecial) {
            field = (TextField) form.get(2);
            text = field.getString();
            if (!text.equals("")) {
                previousWeight = Float.parseFloat(text);
            }
        }

        float quantity = previousQty;
        float qty = previousWeight;
        // The form layout is fixed by showConsumeForm: 0 name, 1 count, 2 quantity, 3 note, 4
        // date. These indexes must change together with that method.
        DateField dateField = (DateField) form.get(4);

        Date date = dateField.getDate();
        long millis = date.getTime();

        Calendar calendar = null;
        int timeSeconds = 0;
        int daySeconds = 0;

        // Slot 5 holds the "Also add to My Foods" choice only when the food was not already in My
        // Foods; otherwise it holds a plain text line, so the type check is needed.
        if ((!isCaffeine) && (form.get(5) instanceof ChoiceGroup)) {
            ChoiceGroup group = (ChoiceGroup) form.get(5);
            saveToMyFoods = group.isSelected(0);
        }

        // An edit stores the picked date-time as absolute seconds. A new entry stores only the
        // time of day in seconds, with the full moment kept separately in daySeconds. For example,
        // 14:30 gives 14*3600 + 30*60 = 52200.
        if (isEdit) {
            timeSeconds = (int) (millis / 1000L);
        } else {
            calendar = Calendar.getInstance();

            calendar.setTime(new Date(millis));
            timeSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60;
            timeSeconds += calendar.get(Calendar.MINUTE) * 60;
            daySeconds = (int) (millis / 1000L);
        }

        boolean hasError = false;
        String fieldName = "";

        if (quantity <= 0.0F) {
            hasError = true;
            fieldName = "How Many";
        }
        // Parts-based foods have no quantity field, so only the count is checked for them. If both
        // values are invalid, the message names the quantity field.
        if ((qty <= 0.0F) && (!isSpecial)) {
            hasError = true;
            fieldName = "Quantity";
        }

        if (hasError) {
            showAlert("Error", "Value for \"" + fieldName + "\" must be greater than 0",
                    AlertType.ERROR, false, null, true, this);
            return;
        }

        float[] values = null;
        float[] totals = null;
        String entryName;

        // An edit replaces the old contribution with the new one. Nutrients for the stored count
        // and quantity are computed alongside the new values so that adjustTotals can take out the
        // difference.
        if (isEdit) {
            short recordId = catalog.editIndex;

            if (isSpecial) {
                float[] additionalValues = computeNutrients(catalog.entryCounts[recordId]);
                values = computeNutrients(quantity);
                if ((additionalValues != null) && (values != null)) {
                    totals = activityLog.adjustTotals(values, additionalValues);
                }
            } else if (!isCaffeine) {
                float[] baseValues = catalog.loadNutrients(foodId);
                values = scaleNutrients(baseValues, quantity, qty);
                float[] additionalValues = scaleNutrients(baseValues, catalog.entryCounts[recordId],
                        catalog.entryQuantities[recordId]);
                totals = activityLog.adjustTotals(values, additionalValues);
            }

            activityLog.updateEntry(quantity, qty, timeSeconds,
                    foodId, portionCode, catalog.entryCounts[recordId],
                    catalog.entryQuantities[recordId], catalog.entryTimes[recordId]);

            entryName = catalog.editedFoodName;
        } else {
            if (isSpecial) {
                values = computeNutrients(quantity);
                if (values != null) {
                    totals = activityLog.addToDayTotals(values, daySeconds);
                }
            } else if (!isCaffeine) {
                values = scaleNutrients(catalog.currentNutrients, quantity, qty);
                totals = activityLog.addToDayTotals(values, daySeconds);
            }

            activityLog.addEntry(quantity, qty, timeSeconds,
                    foodId, portionCode, daySeconds);
            // Parts-based foods are not remembered as a user portion. Every other food stores the
            // entered quantity with its category.
            if (!isSpecial) {
                byte category = activityLog.getCategory(foodId);
                activityLog.storeItem(foodId, portionCode, category, qty, (byte) 0, false, false);
            }
            entryName = catalog.currentFoodName;
        }

        if (saveToMyFoods) {
            activityLog.storeItem(foodId, portionCode, (byte) 4, qty, (byte) 0, false, true);
        }

        // The totals returned by the log replace the current nutrients. They stay null when
        // nothing was computed, for example for negative-id foods.
        catalog.currentNutrients = totals;

        catalog.lastConsumeDay = AccountStore.dayOf(daySeconds);

        StringBuffer textBuffer = new StringBuffer();

        textBuffer.append(entryName);

        if (saveToMyFoods) {
            textBuffer.append("\n\n");
            textBuffer.append("Added to My Foods");
        }
        textBuffer.append("\n\nHow Many: ");
        textBuffer.append(formatter.format(quantity));

        textBuffer.append("\nQuantity: ");
        textBuffer.append(formatter.format(qty));

        String unit = "";
        if (FoodDatabase.isLiquid(portionCode)) {
            unit = "ml";
        } else {
            unit = "g";
        }
        textBuffer.append(unit);

        textBuffer.append("\nTime: ");
        textBuffer.append(formatTime(timeSeconds, true));
        if (!isEdit) {
            textBuffer.append("\nDate: ");
            textBuffer.append(formatDate(daySeconds, true, false));
        }

        if (values != null) {
            textBuffer.append("\n\n");
            textBuffer.append("Nutrients for " + formatter.format(quantity * qty) + unit + ":\n");

            byte[] particles = FoodDatabase.keyNutrientIndexes;

            for (byte i = 0; i < particles.length; i = (byte) (i + 1)) {
                // Each label comes from the nutrient table through the key-index list, so the
                // summary lists only the key nutrients, in the order that list gives.
                textBuffer.append(catalog.nutrientNames[particles[i]]);
                textBuffer.append(": ");
                if (values[i] == -1.0F) {
                    textBuffer.append("Trace");
                } else if (values[i] == -2.0F) {
                    textBuffer.append("Unreliable");
                } else {
                    textBuffer.append(formatter.format(values[particles[i]]));

                    textBuffer.append(catalog.nutrientUnits[particles[i]]);
                }
                textBuffer.append("\n");
            }
        }

        String title = "Consumed";
        if (isEdit) {
            title = "Edited";
        }

        // The edited day is reloaded so the entry arrays match the stored log before the list is
        // shown again.
        if (isEdit) {
            activityLog.reloadDay((byte) catalog.selectedDay, (byte) 0, null);
        }

        // Screen 99 is set before the modal result alert, so command handling knows the alert came
        // from a consume or edit.
        screenId = 99;

        showAlert(title, textBuffer.toString(), AlertType.INFO, true, null, false, this);
    }

    private static float[] scaleNutrients(float[] data, float qtyA, float qtyB) {
        int j = data.length;
        float[] subtotals = new float[data.length];

        for (short i = 0; i < j; i = (short) (i + 1)) {
            // Negative markers such as -1 (trace) and -2 (unreliable) count as zero in totals.
            // This writes into the caller's array, so those markers are lost there too.
            if (data[i] < 0.0F) {
                data[i] = 0.0F;
            }

            // Nutrient data is stored per 100 units. For example, 12.5 per 100 g, 2 servings of
            // 150 g gives 12.5 / 100 * 150 * 2 = 37.5.
            subtotals[i] = (data[i] / 100.0F * qtyB * qtyA);
        }

        return subtotals;
    }


    /**
     * Sums the scaled nutrients of every part with a non-negative id. Returns null when no part
     * qualifies, and callers check for that before adding to totals.
     */
    private float[] computeNutrients(float quantity) {
        float[] totals = null;

        for (byte i = 0; i < catalog.partFoodIds.length; i = (byte) (i + 1)) {
            if (catalog.partFoodIds[i] >= 0) {
                if (totals == null) {
                    totals = new float[catalog.nutrientNames.length];
                }

                float[] serialData = catalog.loadNutrients(catalog.partFoodIds[i]);

                float[] scaled = null;

                scaled = scaleNutrients(serialData, quantity, catalog.partWeights[i]);

                for (short j = 0; j < totals.length; j = (short) (j + 1)) {
                    totals[j] += scaled[j];
                }
            }
        }
        return totals;
    }

    private void showSamplePortions(boolean showItemsScreen) {
        if (showItemsScreen) {
            pushScreen(currentList);
        } else {
            pushScreen(currentForm);
        }
        String[] portions = catalog.getSamplePortions();
        Command[] commands = {selectCommand, backCommand};

        String[] imageFiles = {"knifefork_s.png"};

        currentList = createList("Sample Portions", portions, imageFiles, commands, false, false, this);
        // If the search icon cannot be loaded, the list is shown without the "Search..." row.
        try {
            currentList = insertListItem(currentList, 0, "Search...", Image.createImage("/images/binoc_s.png"), false);
        } catch (IOException e) {
        }

        // The screen id tells the handlers which screen opened the portions list: 108 for the
        // items list, 64 for the form.
        if (showItemsScreen) {
            screenId = 108;
        } else {
            screenId = 64;
        }

        display.setCurrent(currentList);
    }
}
