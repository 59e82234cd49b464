/*
 * Drives every screen of a MIDP food, nutrient and activity diary. It builds the lcdui lists,
 * forms and alerts, receives all their commands, and picks each action from the screenId of the
 * screen being shown. Navigation keeps two parallel stacks: pushScreen fills them and goBack
 * unwinds them, rebuilding list screens whose data may have changed. Screens pass data through
 * shared state, since lists index into catalog arrays such as itemIds, itemNames and
 * searchResultIndices that the last activityLog load or search filled. startApp must run before
 * any screen is shown, because it assigns display.
 */
package unnamed;

import com.wirefile.Application;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Choice;

/**
 * Acts as CommandListener for nearly every screen, as ItemCommandListener for form buttons and the
 * country choice, and as ItemStateListener for forms whose unit choices rebuild their input
 * fields.
 */
public final class AppController implements CommandListener, ItemStateListener, ItemCommandListener {

    /**
     * Stays null from construction until the first startApp, and every setCurrent call in this
     * class depends on it being set by then.
     */
    private Display display;
    private Application app;
    /**
     * Only pauseApp assigns it. On a later startApp that finds display already set, this screen is
     * shown again instead of the menu or welcome form.
     */
    private static Displayable pausedScreen;
    // Core menu commands.
    public static final Command selectCommand = new Command("Select", 1, 1);
    /**
     * The second Command argument is the MIDP command type and the third its priority. OK is
     * shared by alerts, the welcome form and the kcal form, so commandAction tells them apart by
     * whether the displayable is the alert.
     */
    public static final Command okCommand = new Command("OK", 4, 1);
    public static final Command searchCommand = new Command("Search", 1, 1);
    public static final Command saveCommand = new Command("Save", 1, 1);
    
    public static final Command consumeCommand = new Command("Consume", 1, 1);
    /**
     * A separate object with the same Save label. commandAction compares commands by identity, so
     * this one routes to the edit-mode save paths while saveCommand routes to the create paths.
     */
    public static final Command confirmSaveCommand = new Command("Save", 1, 1);
    /**
     * Each of these is matched by identity in commandAction and acts on the row selected in
     * currentList or opens a search form, whatever screen is showing.
     */
    public static final Command addToMyFoodsCommand = new Command("Add to My Foods", 1, 1), 
    addToActivitiesCommand = new Command("Add to My Activities", 1, 1), 
    addNewFoodCommand = new Command("Add New Food", 1, 1), 
    addNewActivityCommand = new Command("Add New Activity", 1, 1), 
    editCommand = new Command("Edit", 8, 1), 
    continueCommand = new Command("Continue", 1, 1);
    /**
     * Declared final and assigned exactly once in the static block below.
     */
    public static final Command addFoodCommand;
    public static final Command deleteCommand;
    public static final Command cancelCommand;
    public static final Command portionSizesCommand;
    public static final Command measurementsCommand;
    public static final Command editItemCommand;
    public static final Command showNutrientsCommand;
    public static final Command backCommand;
    public static final Command exitCommand;
    private MenuCanvas mainMenu;
    /**
     * The list and form most recently built or returned to. Handlers and goBack rely on these
     * rather than on the displayable passed in, so each builder must assign them before showing
     * its screen.
     */
    public javax.microedition.lcdui.List currentList;
    public javax.microedition.lcdui.Form currentForm;
    /**
     * A single Alert reused by showAlert. An OK on it is recognised in commandAction by
     * equals(alert), and screenId then names the pending action.
     */
    public Alert alert;
    // Id of the screen being shown; selects what each command does.
    public short screenId;
    /**
     * screenId of the form that opened the country search. selectCountryResult uses it to return
     * to that form, and performSearch(Form) uses it to choose the results list's listener.
     */
    public short countryFormScreenId;
    /**
     * Holds 15 or 75, whichever showConsumeForm set, so showDetailValue can unwind back to that
     * form after a portion or measurement is picked.
     */
    private short consumeFormScreenId;
    /**
     * When true, nutrient screens show only the keyNutrientIndexes subset and list rows are mapped
     * through it. startApp copies the value from activityLog on a normal start.
     */
    public boolean filtered = false;
    // Earlier screens and their screen ids, pushed and popped in pairs.
    private Stack displayHistory;
    private Stack screenIdHistory;
    /**
     * Holds shared state: most screens read and overwrite its public arrays, so the array a list
     * was built from must still be current when that list's selection is handled.
     */
    private FoodDatabase catalog;
    /**
     * Its calls load and save diary entries, saved items, limits, units and profile data, filling
     * catalog and profile fields that the screens then read.
     */
    private AccountStore activityLog;
    private UserProfile profile;
    private UnitConverter formatter;
    /**
     * Background thread started by saveNewProfile for the first food setup; it is public so other
     * classes can reach it.
     */
    public Thread worker;
    /**
     * Builds the photo, profile upload, password and circle screens reached from the profile and
     * main menus, and can be the listener for country results.
     */
    private VCircleController dispatcher;

    static {
        new Command("Create", 8, 1);
        // Priorities run from 1 for screen actions to 4 for Exit, and a lower number is more
        // important, so devices tend to place Select before Delete, Back and Exit.
        addFoodCommand = new Command("Add Food", 1, 1);
        deleteCommand = new Command("Delete", 8, 2);
        cancelCommand = new Command("Cancel", 6, 2);
        portionSizesCommand = new Command("Portion Sizes", 8, 2);
        measurementsCommand = new Command("Measurements", 8, 2);
        editItemCommand = new Command("Edit Item", 8, 2);
        showNutrientsCommand = new Command("Show Nutrients", 8, 2);
        backCommand = new Command("Back", 2, 3);
        exitCommand = new Command("Exit", 7, 4);
    }

    /**
     * display is not assigned before VCircleController is given it, so that controller receives
     * null until startApp assigns display and hands it on.
     */
    public AppController(Application app) {
        this.app = app;
        // Sets screenId to 1 and creates the main menu canvas, which is the fallback when the
        // history is empty.
        initMainMenu();
        displayHistory = new Stack();
        screenIdHistory = new Stack();
        
        // formatter is built first because catalog and profile take it, and activityLog needs
        // catalog, profile and formatter, so this order cannot be shuffled.
        formatter = new UnitConverter();
        catalog = new FoodDatabase(formatter);
        profile = new UserProfile(formatter);
        activityLog = new AccountStore(catalog, this, profile, formatter);
        dispatcher = new VCircleController(this, display, profile, catalog, activityLog);
    }

    /**
     * Routes every screen command: the command object is matched first, then screenId selects the
     * handler. The displayable is cast to whatever type that screen id was built as, so an id and
     * its screen type must stay paired.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // && binds tighter than ||, so Back always unwinds one step and Cancel does so on every
        // screen except 69.
        if (command == backCommand || command == cancelCommand && screenId != 69) {
        	{
        		goBack((short) -1); // go back
        	}
        } else if (command == selectCommand || command == javax.microedition.lcdui.List.SELECT_COMMAND) {
            // The main menu is a canvas, not a List, so its choice comes from its selected row and
            // column instead of a list index.
            if (displayable == mainMenu) {
                handleMenuSelection(); // go to the selected screen
            } else {
                byte byte0;
                // Screens 64 and 66 read getSelectedIndex themselves as a short below. For every
                // other list the index is cast to a byte, so rows past 127 would wrap to negative
                // numbers.
                if (screenId != 64 && screenId != 66) {
                    byte0 = (byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex();
                } else {
                    byte0 = 0;
                }

                // Each case hands the selected row to the builder of the next screen. Many
                // builders subtract 1 because row 0 of their list is a search entry or a results
                // header.
                switch (screenId) {
                    case 2: // '\002'
                        handleFoodMenu(byte0);
                        break;

                    case 6: // '\006'
                        showConsumeForm(byte0, false, false);
                        break;

                    case 7: // '\007'
                        // The group is chosen by its row text rather than its index, so the text
                        // must match a group name catalog knows.
                        showFoodsInGroup(((javax.microedition.lcdui.List) displayable).getString(byte0));
                        break;

                    case 8: // '\b'
                        // Row r of a food results list opens result category r - 1 with result
                        // screen 6. Row 0 is the header, and showItemList builds nothing for it.
                        showItemList(byte0, (byte) 0, (short) 6, null, false);
                        break;

                    case 9: // '\t'
                        onAnalysisSelected(byte0);
                        break;

                    case 10: // '\n'
                        showDiaryEntries(byte0, true, (byte) 0);
                        break;

                    case 11: // '\013'
                        showNutrientChoice(byte0, false);
                        break;

                    case 12: // '\f'
                        showFoodConsumed((byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex());
                        break;

                    case 16: // '\020'
                        handleActivityMenu(byte0);
                        break;

                    case 3: // '\003'
                        // Screens 3 and 17 are the food and activity choosers. The last argument
                        // is the level, 0 for food and 1 for activity.
                        handleMenuSelection(byte0, ((javax.microedition.lcdui.List) displayable).getString(byte0), (byte) 0);
                        break;

                    case 17: // '\021'
                        handleMenuSelection(byte0, ((javax.microedition.lcdui.List) displayable).getString(byte0), (byte) 1);
                        break;

                    case 18: // '\022'
                        showActivityForm(byte0, false);
                        break;

                    case 20: // '\024'
                        showItemList(byte0, (byte) 1, (short) 18, null, false);
                        break;

                    case 22: // '\026'
                        showDiaryEntries(byte0, true, (byte) 1);
                        break;

                    case 23: // '\027'
                        showActivityDetail((byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex());
                        break;

                    case 24: // '\030'
                        // Activity totals summary: period 3 selects activity totals and daily
                        // false uses stored totals. The last flag false shows a text form, and
                        // true (case 47) shows a chart.
                        showValues((short) byte0, FoodDatabase.activityTotalNames, FoodDatabase.activityTotalLabels, (byte) 3, false, false);
                        break;

                    case 25: // '\031'
                        handleMenuChoice(byte0);
                        break;

                    case 28: // '\034'
                        showMeasurementForm(byte0);
                        break;

                    case 30: // '\036'
                        // Body data rows index profile.shortValues, so daily true makes showValues
                        // map the row to a measurement before loading.
                        showValues((short) byte0, UserProfile.measurementNames, null, (byte) 0, true, false);
                        break;

                    case 31: // '\037'
                        handleListChoice(byte0, (byte) 2);
                        break;

                    case 32: // ' '
                        showLimitForm((short) byte0, false, (byte) 2);
                        break;

                    case 35: // '#'
                        handleListChoice(byte0, (byte) 3);
                        break;

                    case 37: // '%'
                        showLimitForm((short) byte0, false, (byte) 3);
                        break;

                    case 45: // '-'
                        onChartSelected(byte0);
                        break;

                    case 46: // '.'
                        showNutrientChoice(byte0, true);
                        break;

                    case 47: // '/'
                        showValues((short) byte0, FoodDatabase.activityTotalNames, FoodDatabase.activityTotalLabels, (byte) 3, false, true);
                        break;

                    case 48: // '0'
                        showValues((short) byte0, UserProfile.measurementNames, null, (byte) 0, true, true);
                        break;

                    case 49: // '1'
                        // The list size is passed so showUnitChoice can treat the last row, the
                        // Distance row appended by showUnitsSettings, differently from measurement
                        // rows.
                        showUnitChoice(((javax.microedition.lcdui.List) displayable).getString(byte0), byte0, (byte) ((javax.microedition.lcdui.List) displayable).size());
                        break;

                    case 51: // '3'
                        break;

                    case 56: // '8'
                        handleSearchAction(byte0, (byte) 0);
                        break;

                    case 57: // '9'
                        handleSearchAction(byte0, (byte) 1);
                        break;

                    case 4: // '\004'
                    case 5: // '\005'
                    case 13: // '\r'
                    case 14: // '\016'
                    case 15: // '\017'
                    case 19: // '\023'
                    case 21: // '\025'
                    case 27: // '\033'
                    case 29: // '\035'
                    case 33: // '!'
                    case 34: // '"'
                    case 36: // '$'
                    case 38: // '&'
                    case 39: // '\''
                    case 40: // '('
                    case 41: // ')'
                    case 42: // '*'
                    case 43: // '+'
                    case 44: // ','
                    case 50: // '2'
                    case 52: // '4'
                    case 53: // '5'
                    case 54: // '6'
                    case 55: // '7'
                    case 58: // ':'
                    case 59: // ';'
                    case 60: // '<'
                    case 62: // '>'
                    case 69: // 'E'
                    case 70: // 'F'
                    case 71: // 'G'
                    case 72: // 'H'
                    case 75: // 'K'
                    case 76: // 'L'
                    case 77: // 'M'
                    case 78: // 'N'
                    case 79: // 'O'
                    case 80: // 'P'
                    case 81: // 'Q'
                    case 84: // 'T'
                    case 91: // '['
                    case 92: // '\\'
                    case 97: // 'a'
                    case 98: // 'b'
                    case 99: // 'c'
                    case 100: // 'd'
                    case 101: // 'e'
                    case 102: // 'f'
                    case 103: // 'g'
                    case 104: // 'h'
                    case 105: // 'i'
                    case 110: // 'n'
                    case 111: // 'o'
                    case 113: // 'q'
                    case 114: // 'r'
                    // These ids are forms, alerts or lists whose Select needs no action here, so a
                    // Select on them is ignored.
                    default:
                        break;

                    case 63: // '?'
                        showNutrientSearchChoice(byte0, true);
                        break;

                    case 61: // '='
                        showNutrientSearchChoice(byte0, false);
                        break;

                    case 64: // '@'
                        // The short cast keeps the full index for portion lists, which can hold
                        // more rows than a byte covers.
                        handlePortionSelection((short) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), false, false);
                        break;

                    case 66: // 'B'
                        handlePortionSelection((short) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), true, false);
                        break;

                    case 67: // 'C'
                        showMeasurementGroup(byte0);
                        break;

                    case 68: // 'D'
                        showMeasurementDetail(byte0);
                        break;

                    case 73: // 'I'
                        showItemList(byte0, (byte) 0, (short) 74, null, false);
                        break;

                    case 74: // 'J'
                        showConsumeForm(byte0, false, true);
                        break;

                    case 82: // 'R'
                        showItemList(byte0, (byte) 0, (short) 83, null, false);
                        break;

                    case 83: // 'S'
                        addItemToLog(byte0, (byte) 0);
                        break;

                    case 85: // 'U'
                        showItemList(byte0, (byte) 1, (short) 86, null, false);
                        break;

                    case 86: // 'V'
                        addItemToLog(byte0, (byte) 1);
                        break;

                    case 87: // 'W'
                        handleHelpMenu(byte0);
                        break;

                    case 88: // 'X'
                        showNutrientInfo(byte0);
                        break;

                    case 89: // 'Y'
                        handleListChoice(byte0, (byte) 0);
                        break;

                    case 90: // 'Z'
                        handleListChoice(byte0, (byte) 1);
                        break;

                    case 93: // ']'
                        showItemList(byte0, (byte) 0, (short) 95, null, false);
                        break;

                    case 94: // '^'
                        showItemList(byte0, (byte) 1, (short) 96, null, false);
                        break;

                    case 95: // '_'
                        showLimitForm((short) byte0, false, (byte) 0);
                        break;

                    case 96: // '`'
                        showLimitForm((short) byte0, false, (byte) 1);
                        break;

                    case 106: // 'j'
                        handleDetailAction(byte0, (byte) 0);
                        break;

                    case 107: // 'k'
                        handleDetailAction(byte0, (byte) 1);
                        break;

                    case 108: // 'l'
                        handlePortionSelection((short) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), false, true);
                        break;

                    case 112: // 'p'
                        showConsumeForm(byte0, false, false);
                        break;

                    case 115: // 's'
                        showDetailForm(byte0, ((javax.microedition.lcdui.List) displayable).getString(byte0), (byte) 0);
                        break;

                    case 116: // 't'
                        showDetailForm(byte0, ((javax.microedition.lcdui.List) displayable).getString(byte0), (byte) 1);
                        break;

                    case 133: 
                        // Screen 133 is the country results list built by performSearch(Form) with
                        // this controller as listener.
                        selectCountryResult((short) ((javax.microedition.lcdui.List) displayable).getSelectedIndex());
                        break;
                }
            }
        } else if (command == searchCommand) {
            // Every search form appends its prompt first and the TextField second, so the query is
            // item 1.
            String s = ((TextField) ((Form) displayable).get(1)).getString();
            // The search screen id fixes the search type (0 food, 1 activity, 2 nutrient, 4
            // portion) and the results screen id, which later picks the Select handler.
            switch (screenId) {
                case 4: // '\004'
                    performSearch(s, (byte) 0, (short) 8);
                    break;

                case 72: // 'H'
                    performSearch(s, (byte) 0, (short) 73);
                    break;

                case 19: // '\023'
                    performSearch(s, (byte) 1, (short) 20);
                    break;

                case 84: // 'T'
                    performSearch(s, (byte) 1, (short) 85);
                    break;

                case 81: // 'Q'
                    performSearch(s, (byte) 0, (short) 82);
                    break;

                case 92: // '\\'
                    performSearch(s, (byte) 1, (short) 94);
                    break;

                case 91: // '['
                    performSearch(s, (byte) 0, (short) 93);
                    break;

                case 109: // 'm'
                    // Meal portion search shows its results under the same id 109. The results
                    // list for 109 carries only Back.
                    performSearch(s, (byte) 4, (short) 109);
                    break;

                case 60: // '<'
                    performSearch(s, (byte) 2, (short) 61);
                    break;

                case 62: // '>'
                    performSearch(s, (byte) 2, (short) 63);
                    break;

                case 65: // 'A'
                    performSearch(s, (byte) 4, (short) 66);
                    break;

                case 104: // 'h'
                    performSearch(s, (byte) 0, (short) 106);
                    break;

                case 132: 
                	// The country search form is passed whole, since that search reads the form
                	// itself rather than just the text.
                	performSearch((javax.microedition.lcdui.Form) displayable);
                	break; 
                
                case 105: // 'i'
                    performSearch(s, (byte) 1, (short) 107);
                    break;
            }
        } else if (command == editCommand) {
            // Edit acts on the selected row. 106 and 107 are search results shifted by one header
            // row, and 112 and 57 are the My Foods group and My Activities lists.
            switch (screenId) {
                case 12: // '\f'
                    showConsumeForm((byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), true, false);
                    break;

                case 106: // 'j'
                    editItem((byte) 0, (byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), true);
                    break;

                case 107: // 'k'
                    editItem((byte) 1, (byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), true);
                    break;

                case 112: // 'p'
                    editItem((byte) 0, (byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), false);
                    break;

                case 57: // '9'
                    editItem((byte) 1, (byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), false);
                    break;

                case 23: // '\027'
                    showActivityForm((byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), true);
                    break;
            }
        } else if (command == deleteCommand) {
            // Delete from a list. On the food form (screen 41) Delete arrives as an item command
            // instead, so the displayable here is a List.
            confirmDelete((byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex());
        } else if (command == consumeCommand) {
            // Only the new-entry consume form carries consumeCommand; the food-part form (75)
            // saves through saveCommand.
            if (screenId == 15) {
                confirmConsumption((Form) displayable, false);
            }
        } else if (command == saveCommand) {
            // Each form id pairs with its save routine, which reads fields by fixed positions, so
            // a form's layout and its routine must change together.
            switch (screenId) {
                case 21: // '\025'
                    saveActivityForm((Form) displayable, false);
                    break;

                case 33: // '!'
                    saveLimits((Form) displayable, (byte) 2);
                    break;

                case 36: // '$'
                    saveLimits((Form) displayable, (byte) 3);
                    break;

                case 41: // ')'
                    saveFood((Form) displayable, false);
                    break;

                case 55: // '7'
                    saveProfile((Form) displayable, false);
                    break;

                case 26: // '\032'
                    // About Me (26) uses the one-argument saveProfile, which reads a different
                    // field layout from the new-profile and kcal forms.
                    saveProfile((Form) displayable);
                    break;

                case 42: // '*'
                    saveName((Form) displayable, (byte) 1, false);
                    break;

                case 79: // 'O'
                    saveName((Form) displayable, (byte) 0, false);
                    break;

                case 29: // '\035'
                    saveBodyData((Form) displayable);
                    break;

                case 97: // 'a'
                    saveLimits((Form) displayable, (byte) 0);
                    break;

                case 98: // 'b'
                    saveLimits((Form) displayable, (byte) 1);
                    break;

                case 113: // 'q'
                    confirmAddFood((Form) displayable, false);
                    break;

                case 114: // 'r'
                    confirmAddFood((Form) displayable, true);
                    break;

                case 50: // '2'
                    saveDisplayUnit((Form) displayable);
                    break;

                case 75: // 'K'
                    saveFoodPart((Form) displayable, false);
                    break;

                default:
                	break;
              
            }
        } else if (command == confirmSaveCommand) {
            // These are the edit variants of the same forms as the save cases, flagged as edits so
            // existing records are updated instead of added.
            switch (screenId) {
                case 41: // ')'
                    saveFood((Form) displayable, true);
                    break;

                case 77: // 'M'
                    saveName((Form) displayable, (byte) 1, true);
                    break;

                case 80: // 'P'
                    saveName((Form) displayable, (byte) 0, true);
                    break;

                case 75: // 'K'
                    saveFoodPart((Form) displayable, true);
                    break;

                case 15: // '\017'
                    confirmConsumption((Form) displayable, true);
                    break;

                case 21: // '\025'
                    saveActivityForm((Form) displayable, true);
                    break;
            }
        } else if (command == okCommand) {
            // An OK on the shared alert. The code that showed the alert first moved screenId to
            // the action to run, for example 99 after a consumption and 103 after the reset
            // prompt.
            if (displayable.equals(alert)) {
                if (screenId == 76) {
                    // The food-part label was parked in catalog.selectedName when Delete was
                    // chosen on screen 41.
                    deleteFoodPart(catalog.selectedName);
                } else if (screenId == 99) {
                    checkLimits((byte) 0);
                } else if (screenId == 100) {
                    checkLimits((byte) 1);
                } else if (screenId == 103) {
                    resetData();
                } else {
                    // The remaining ids delete the row still selected in currentList; with no
                    // list, row 0 is used.
                    byte byte1 = 0;
                    if (currentList != null) {
                        byte1 = (byte) currentList.getSelectedIndex();
                    }

                    switch (screenId) {
                        case 34: // '"'
                            deleteLimit(byte1, (byte) 2);
                            break;

                        case 101: // 'e'
                            deleteLimit(byte1, (byte) 0);
                            break;

                        case 59: // ';'
                            deleteItem(byte1, (byte) 1);
                            break;

                        case 102: // 'f'
                            deleteLimit(byte1, (byte) 1);
                            break;

                        case 14: // '\016'
                            deleteFoodEntry(byte1);
                            break;

                        case 38: // '&'
                            deleteLimit(byte1, (byte) 3);
                            break;

                        case 54: // '6'
                            deleteActivityEntry(byte1);
                            break;

                        case 58: // ':'
                            deleteItem(byte1, (byte) 0);
                            break;
                    }
                }
            } else if (screenId == 53) {
                showProfileForm();
            } else if (screenId == 110) {
                saveProfile((Form) displayable, true);
            }
        } else if (command == continueCommand) {
            if (screenId == 27) {
                applyGenderChoice((Form) displayable, true);
            }
        } else if (command == addToMyFoodsCommand) {
            // Uses currentList rather than the displayable, so it acts on the list most recently
            // built or returned to.
            addItemToLog((byte) currentList.getSelectedIndex(), (byte)0);
        } else if (command == addNewFoodCommand) {
            showSearchForm((byte) 0, false, false, true, false, false, false);
        } else if (command == addToActivitiesCommand) {
            addItemToLog((byte) currentList.getSelectedIndex(), (byte)1);
        } else if (command == addNewActivityCommand) {
            showSearchForm((byte) 1, false, false, true, false, false, false);
        } else if (command == portionSizesCommand) {
            showSamplePortions(false);
        } else if (command == measurementsCommand) {
            showCommonMeasurements();
        } else if (command == showNutrientsCommand) {
            // Available on the consume and food-part forms; the form is passed so its amounts can
            // be read.
            showPortionValues((Form) displayable);
        } else if (command == exitCommand) {
            exitApp();
        }
    }

    /**
     * Handles commands attached to single form items, such as buttons given a default command.
     * Commands whose screen id does not match are ignored.
     */
    public final void commandAction(Command command, Item item) {
        if (command == addFoodCommand) {
            showSearchForm((byte) 0, true, false, false, false, false, false);
        } else if (command == deleteCommand) {
            // Part buttons on the food form are labelled like "3:". The label is parked in
            // catalog.selectedName because the OK that confirms the delete arrives later through
            // commandAction.
            if (screenId == 41) {
                catalog.selectedName = item.getLabel();
                confirmDelete((byte) 0);
            }
        } else if (command == editItemCommand) {
            if (screenId == 41) {
                choosePartToEdit(item.getLabel());
            }
        } else if (command == selectCommand) {
            // The Consume button sends the same data through confirmConsumption as the Consume
            // command, using the form kept in currentForm.
            if (screenId == 15 || screenId == 75) {
                confirmConsumption(currentForm, false);
            }
        } else if (command == searchCommand) {
            // This Search command hangs on the country ChoiceGroup of the profile forms.
            showCountrySearch();
        }
    }

    /**
     * Keeps unit-dependent fields in step with unit choices and mirrors the food name typed on the
     * food form. It fires on any item change, so each branch checks both the screen id and the
     * item type.
     */
    public final void itemStateChanged(Item item) {
        String s = null;
        // On the measurement form, profile.currentShort names the measurement: 0 is weight with
        // its target fields, 1 is height, and the others have a single length field.
        if (screenId == 29 && (item instanceof ChoiceGroup)) {
            int i = ((ChoiceGroup) item).getSelectedIndex();
            if (profile.currentShort == 0) {
                // Weight fields start at item 1 with the target two slots on, so the unit choice
                // sits at 3. When both weight and target are split into a label and two fields, it
                // sits at 7.
                int fieldIndex = updateUnitFields(currentForm, 1, "Weight", profile.weightUnits, (byte) 12, (byte) 2);
                // Once weight is rebuilt, a split target group (label, two fields, unit choice)
                // begins four items from the end, as at 4 of 8 items; otherwise the target field
                // sits two from the end.
                int j = fieldIndex - 4;
                if (!(currentForm.get(j) instanceof StringItem)) {
                    j = fieldIndex - 2;
                }
                updateUnitFields(currentForm, j, "Weight Target", profile.weightUnits, (byte) 12, (byte) 1);
            } 
        		else if(profile.currentShort != 1) {
        			// Other measurements only relabel their one field with the chosen length unit,
        			// found by indexing lengthUnits with the choice position.
        			s = formatLabeledValue(UserProfile.measurementNames[profile.currentShort], formatter.unitNames[profile.lengthUnits[i]]);
            	((TextField) currentForm.get(1)).setLabel(s);
            } else {
                // Height splits into Ft and In for unit 11. With progress 1, its choice sits at 2
                // when the field is single or at 4 when split.
                updateUnitFields(currentForm, 1, "Height", profile.heightUnits, (byte) 11, (byte) 1);
            }
        } else if (screenId == 21 && (item instanceof ChoiceGroup)) {
            // Relabels the distance field (item 2) with the chosen unit. A choice with a single
            // unit cannot change, so it is skipped.
            if (((ChoiceGroup) item).size() > 1) {
                int k = ((ChoiceGroup) item).getSelectedIndex();
                s = formatLabeledValue("Distance", formatter.unitNames[catalog.distanceUnits[k]]);
                ((TextField) currentForm.get(2)).setLabel(s);
            }
        } else if ((screenId == 55 || screenId == 110) && (item instanceof ChoiceGroup)) {
            // The Weight Units choice is item 8 on screen 55 (after Username, Town and Country)
            // and item 6 on screen 110 (after Activity Level).
            byte byte2 = screenId != 110 ? (byte) 8 : (byte) 6;
            currentForm.size();
            // On profile forms the unit choice comes before its field, so the simple variant takes
            // the choice position and edits the items after it.
            int fieldIndex = updateUnitFieldsSimple(currentForm, byte2, "Weight", profile.weightUnits, (byte) 12);
            // The height choice is two from the end when its field is single, as at 8 of 10 items.
            // If that slot is a TextField, the height is split and the choice is four from the
            // end.
            int i1 = fieldIndex - 2;
            if (currentForm.get(i1) instanceof TextField) {
                i1 = fieldIndex - 4;
            }
            updateUnitFieldsSimple(currentForm, i1, "Height", profile.heightUnits, (byte) 11);
        } else if (screenId == 41 && (item instanceof TextField)) {
            // The typed name is kept in catalog.draftName because showFoodForm rebuilds this form
            // after parts are added and refills the name from it.
            catalog.draftName = ((TextField) item).getString();
        }
    }
    /**
     * Builds a field label: for example "Weight" and "kg" give "Weight (kg):".
     */
    private static String formatLabeledValue(String s, String s1) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(s).append(" (").append(s1).append("):");
        return stringbuffer.toString();
    }

    /**
     * Shows a delete confirmation and moves screenId to the id whose OK case in commandAction
     * performs the delete. A Cancel on the alert reaches the Cancel branch, which goes back to the
     * screen pushed here.
     */
    private void confirmDelete(byte byte0) {
        String s = "Warning";
        String s1 = "Are you sure you want to delete this item?";
        // On screen 41 the food form is pushed, so Cancel returns to it, and the id becomes 76.
        if (screenId == 41) {
            pushScreen(currentForm);
            showAlert(s, s1, AlertType.WARNING, true, null, true, this);
            screenId = 76;
            return;
        }
        // Limit and tracked lists keep a title at row 0 and a blank at row 1, and the My Foods and
        // My Activities lists keep a search row at 0. Those rows hold no item, so a hint is shown
        // instead.
        if ((screenId == 31 || screenId == 35 || screenId == 89 || screenId == 90) && byte0 <= 1 || (screenId == 56 || screenId == 57) && byte0 < 1) {
            showAlert("Select an item", "Please select an item to delete", AlertType.WARNING, false, null, true, this);
        } else {
            // The list is pushed with its own id before screenId changes, so Cancel or the goBack
            // after a delete returns to this list.
            pushScreen(currentList);
            showAlert(s, s1, AlertType.WARNING, true, null, true, this); //show alert to confirm deletion
            // state that the OK command of the alert acts on
            switch (screenId) {
                case 12: // '\f'
                    screenId = 14;
                    break;

                case 23: // '\027'
                    screenId = 54;
                    break;

                case 89: // 'Y'
                    screenId = 101;
                    break;

                case 31: // '\037'
                    screenId = 34;
                    break;

                case 90: // 'Z'
                    screenId = 102;
                    break;

                case 57: // '9'
                    screenId = 59;
                    break;

                case 35: // '#'
                    screenId = 38;
                    break;

                case 112: // 'p'
                    screenId = 58;
                    break;
            }
        }
    }

    /**
     * Unwinds the history to screen short0, or one step for -1, stopping early at the main menu
     * (1). Each pop takes a pair from displayHistory and screenIdHistory, so both stacks always
     * shrink together.
     */
    public final Displayable goBack(short short0) {
        short screenId2 = screenId;
        Displayable displayable;
        if (!displayHistory.empty()) {
        	// At least one pair is popped. The target must be on the stack or have the main menu
        	// beneath it, because popping an empty Stack throws EmptyStackException.
        	do {
                displayable = (Displayable) displayHistory.pop();
                screenId = ((Short) screenIdHistory.pop()).shortValue();
            } while (short0 != -1 && screenId != short0 && screenId != 1);
            // Diary, limit, tracked, saved-item and body data lists are rebuilt rather than
            // reshown, so entries changed since they were pushed appear. The builders show the new
            // screen themselves.
            if (screenId == 10) {
                displayable = showDiaryList((byte) 0);
            } else if (screenId == 12 && (screenId2 == 15 || screenId2 == 99)) {
                displayable = showDiaryEntries((byte) catalog.selectedDay, false, (byte) 0);
            } else if (screenId == 22) {
                displayable = showDiaryList((byte) 1);
            } else if (screenId == 23 && (screenId2 == 21 || screenId2 == 100)) {
                displayable = showDiaryEntries((byte) catalog.selectedDay, false, (byte) 1);
            } else if (screenId == 28) {
                displayable = showBodyData();
            } else if (screenId == 31) {
                displayable = createLimitItemScreen((byte) 2, "Nutrient", catalog.nutrientNames, (short) 31);
            } else if (screenId == 35) {
                displayable = createLimitItemScreen((byte) 3, "Activity Totals", FoodDatabase.activityTotalNames, (short) 35);
            } else if (screenId == 89) {
                displayable = createSelectionScreen((byte) 0, (short) 89);
            } else if (screenId == 90) {
                displayable = createSelectionScreen((byte) 1, (short) 90);
            } else if (screenId == 56 && (screenId2 == 41 || screenId2 == 58 || screenId2 == 114)) {
                displayable = showMyFoods((byte) 0, (short) 56);
            } else if (screenId == 57) {
                displayable = showMyActivities((byte) 1, "My Activities", (short) 57);
            } else if (screenId == 41) {
                // When returning to the food form, if the screen beneath it is the food chooser
                // (3) the form is rebuilt as a new food, otherwise as an edit. Passing use as true
                // keeps the draft name and parts.
                if (((Short) screenIdHistory.peek()).shortValue() != 3) {
                	displayable = showFoodForm(true, (byte) 0, true);
                } else {
                	displayable = showFoodForm(false, (byte) 0, true);
                }
            } else if (screenId == 1) {
                mainMenu.startAnimation();
                display.setCurrent(displayable);
                System.out.println("Main Menu");
            } else {
                display.setCurrent(displayable);
            }
        } else {
            // With no history left, the main menu is the fallback.
            displayable = mainMenu;
            mainMenu.startAnimation();
            display.setCurrent(mainMenu);
        }
        // Reaching the main menu clears per-task catalog state.
        if (screenId == 1) {
            catalog.resetState();
        }
        // Records the shown screen so later handlers read the right list or form. A builder that
        // returned null leaves both fields unchanged.
        if (displayable instanceof javax.microedition.lcdui.List) {
            currentList = (javax.microedition.lcdui.List) displayable;
        } else if (displayable instanceof Form) {
            currentForm = (Form) displayable;
        }
        return displayable;
    }

    /**
     * Shown on first start and after a reset. Its OK (screen 53) opens the new-profile form, and
     * Exit leaves the app.
     */
    private Displayable buildWelcomeForm() {
        currentForm = new Form("Welcome");
        currentForm.append((new StringBuffer()).append("Welcome to ").append(getAppTitle()).append(". Please ensure the date and time are set correctly on your phone.").toString());
        long l = java.lang.System.currentTimeMillis();
        // formatDate and formatTime take seconds, hence the division. formatTime's false flag
        // treats the value as absolute rather than as a time of day.
        String date = formatDate(l / 1000L, true, false);
        String time = formatTime(l / 1000L, false);
        Item stringitem = new StringItem("Phone time/date:", (new StringBuffer()).append(time).append(" ").append(date).toString());
        currentForm.append(new Spacer(currentForm.getWidth(), 10));
        currentForm.append(stringitem);
        currentForm.append(new Spacer(currentForm.getWidth(), 10));
        currentForm.append((new StringBuffer()).append("By moving to the next screen, you accept the End User Licence Agreement available at ").append(getInfoUrl()).toString());
        currentForm.addCommand(okCommand);
        currentForm.addCommand(exitCommand);
        currentForm.setCommandListener(this);
        screenId = 53;
        return currentForm;
    }

    /**
     * Starts from the shared profile form and adds Username, Town and Country. The three inserts
     * at index 1 run in reverse order, leaving them at 1, 2 and 3 where saveProfile(Form, boolean)
     * reads them.
     */
    private void showProfileForm() {
        currentForm = (Form) createProfileForm("V-Circles Profile", 0, (byte) 0);
        Item tfName = new TextField("Username:", "", 30, 0);
        Item tfTown = new TextField("Town:", "", 30, 0);
        // Type 4 is POPUP. The Search command on it lets long country lists be filtered through
        // showCountrySearch.
        ChoiceGroup cgCountry = new ChoiceGroup("Country:", 4, catalog.countryNames, null);
        // Row 0 starts selected, and saveProfile refuses country 0, so the user must choose
        // another.
        cgCountry.setSelectedIndex(0, true);
        cgCountry.addCommand(searchCommand);
        cgCountry.setItemCommandListener(this);
        currentForm.insert(1, cgCountry);
        currentForm.insert(1, tfTown); 
        currentForm.insert(1, tfName);     
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(exitCommand);
        currentForm.setCommandListener(this);
        currentForm.setItemStateListener(this);
        screenId = 55;
        display.setCurrent(currentForm);
        
    }

    /**
     * Writes the first profile, then starts the background food setup behind a progress screen. It
     * is reached only from the new-profile form after validation.
     */
    private void saveNewProfile(String username, String town, short country,
                               int birthTime, byte gender, float weight, float height) {
        String circle = "";
        String password = "";

        String[] credentials = activityLog.getCredentials();

        if (credentials != null) {
            password = credentials[1];
            circle = credentials[2];
        }

        // The password and circle come from slots 1 and 2 of the stored credentials, and stay
        // empty when there are none.
        activityLog.storeCredentials(username, password, circle, true);
        // Hair 0, an empty mobile number and e-mail, and contact details hidden are stored as the
        // first defaults.
        activityLog.saveProfileData(birthTime, gender, (byte) 0, town, country, "", "", true);
        // The third argument picks the measurement written: 0 the weight, 1 the height.
        activityLog.setMeasurement(weight, 0.0F, (short) 0, false);
        activityLog.setMeasurement(height, 0.0F, (short) 1, false);

        // commit runs before the worker starts, so the setup thread begins after the profile has
        // been written.
        activityLog.commit();

        // The reporter is shown while the task runs, and the task is given this controller,
        // activityLog, catalog and the reporter.
        ProgressReporter reporter = new ProgressReporter();
        FoodSetupTask task = new FoodSetupTask(this, activityLog, catalog, reporter);

        display.setCurrent(reporter);
        worker = new Thread(task);
        worker.start();
    }


    /**
     * Public entry that returns to the main menu with an Information Saved alert. screenId is set
     * to 1 first so commands on the menu route correctly.
     */
    public final void saveInformation() {
        screenId = 1;
        mainMenu.startAnimation();

        showAlert("Saved", "Information Saved", AlertType.INFO, false, mainMenu, true, this);

        System.gc();
    }

    /**
     * The canvas gets only Select, and every other main menu action comes from the grid cell
     * chosen.
     */
    private void initMainMenu() {
        mainMenu = new MenuCanvas(this);
        screenId = 1;
        mainMenu.addCommand(selectCommand);
        mainMenu.setCommandListener(this);
    }

    /**
     * Pushes the menu before opening a section, so Back from any section returns to it. The 3x3
     * grid maps column 0 to Summary, Food and Activity, column 1 to Analysis, Charts and Profile,
     * and column 2 to Help, Circles and Exit.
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
            showCircles();
        } else if (row == 2 && column == 2) {
            exitApp();
        }
    }

    /**
     * Not pushed here, because handleMenuSelection already pushed the main menu. Select on screen
     * 2 passes the row to handleFoodMenu.
     */
    private void showFoodMenu() {
        Command[] commands = new Command[]{selectCommand, backCommand};

        String[] groupLabels = {"Consume", "Nutrient Limits", "Tracked Foods"};
        String[] imageFiles = {"12.png", "myitem.png", "myitem.png"};

        currentList = createList("Food", groupLabels, imageFiles, commands, false, false, this);

        screenId = 2;
        display.setCurrent(currentList);
    }

    /**
     * Unknown values do nothing, while the screen is still pushed.
     */
    private void handleFoodMenu(byte choice) {
        pushScreen(currentList);

        switch (choice) {
            case 0:
                // Row 0 opens the food chooser (screen 3) with search, My Foods, create and group
                // rows.
                showActivityChooser(catalog.getFoodGroups(), "Food", "Foods", (short) 3, (byte) 0);
                break;
            default:
                break;
            case 1:
                // Row 1 lists nutrient limits (type 2) under screen 31.
                createLimitItemScreen((byte) 2, "Nutrient", catalog.nutrientNames, (short) 31);
                break;
            case 2:
                // Row 2 lists tracked foods (type 0) under screen 89.
                createSelectionScreen((byte) 0, (short) 89);
                break;
        }
    }

    /**
     * A missing or empty group yields a single placeholder row.
     */
    private void showFoodsInGroup(String groupName) {
        pushScreen(currentList);

        String[] foods = catalog.getFoodsInGroup(groupName);

        if ((foods == null) || (foods.length == 0)) {
            foods = new String[]{"No foods in group"};
        }

        String[] icons = null;
        int nextScreen = 7;

        Command[] commands;

        // With showAddToMyFoods, the rows are foods: screen 6, where Select opens the consume
        // form. Otherwise they are treated as group names again (screen 7) and share one icon
        // built from groupIcons[0].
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


    /**
     * Builds one of three forms: editing a diary entry (editMode alone), editing a part of a
     * combined food (both flags), or a new consume entry or new part (forMyFoods alone).
     * confirmConsumption and saveFoodPart read its items by position.
     */
    private void showConsumeForm(byte selectedIndex, boolean editMode, boolean forMyFoods) {
        if ((editMode) && (forMyFoods)) {
            // Part editing starts from the food form, so that form is pushed; every other mode
            // starts from a list.
            pushScreen(currentForm);
        } else {
            pushScreen(currentList);
        }

        String quantityText = "1";
        String portionText = "100";
        String note = "";
        long timestamp = 0L;
        int labelType = 0;
        boolean isOwnFood = false;

        boolean isMadeOfParts = false;

        short foodId;
        short portionCode;
        String formTitle;
        String itemName;

        if ((editMode) && (!forMyFoods)) {
            // editIndex ties this form to the entry, so confirmConsumption edits the same record.
            catalog.editIndex = selectedIndex;

            foodId = catalog.entryIds[selectedIndex];
            portionCode = catalog.entryKinds[selectedIndex];

            formTitle = "Edit Food";

            // Only non-negative ids have nutrient records to load. Negative ids are the user's own
            // foods, treated further down.
            if (catalog.entryIds[selectedIndex] >= 0) {
                catalog.loadNutrients(catalog.entryIds[selectedIndex]);
            }

            // entryAmounts hold the How Many count, and entryQuantities the grams or millilitres
            // per item.
            quantityText = formatter.format(catalog.entryAmounts[selectedIndex]);
            portionText = formatter.format(catalog.entryQuantities[selectedIndex]);

            // Entries keep time of day in seconds, so the product stays below 86,400,000 ms.
            // labelType 2 is DateField.TIME, so only the time can be changed.
            timestamp = catalog.entryTimes[selectedIndex] * 1000;

            itemName = catalog.getItemName(foodId, portionCode, true, (byte) 0, false);
            labelType = 2;
        } else if ((editMode) && (forMyFoods)) {
            // Parts are Vectors indexed by catalog.selectedIndex, which choosePartToEdit set.
            foodId = ((Short) catalog.partIds.elementAt(catalog.selectedIndex)).shortValue();

            if (foodId >= 0) {
                catalog.loadNutrients(foodId);
            }

            portionCode = ((Short) catalog.partCodes.elementAt(catalog.selectedIndex)).shortValue();
            portionText = formatter.format(((Float) catalog.partGrams.elementAt(catalog.selectedIndex)).floatValue());

            itemName = (String) catalog.partNames.elementAt(catalog.selectedIndex);

            formTitle = "Edit Quantity";
        } else {
            // A new entry takes the food from the list just shown, whose rows match the catalog
            // item arrays.
            foodId = catalog.itemIds[selectedIndex];
            portionCode = catalog.getItemSubId((short) selectedIndex);

            String currentPortionText = formatter.format(activityLog.getUserPortion(foodId, (byte) 0));

            // Portion rule: code -1 always shows the user portion. Otherwise, a saved user portion
            // of 100 or equal to the default offers the default portion with a note naming its
            // kind, and any other user portion shows with "* User Portion". For example, default
            // 30 with user 100 shows 30, and user 45 shows 45. Combined foods (-2) follow this
            // path only on the part form.
            if (portionCode != -1) {
                if ((portionCode != -2) || ((portionCode == -2) && (forMyFoods))) {
                    String defaultPortionText = "";
                    if (catalog.defaultPortions != null) {
                        defaultPortionText = formatter.format(catalog.defaultPortions[selectedIndex]);
                    }

                    if ((currentPortionText.equals("100")) || (currentPortionText.equals(defaultPortionText))) {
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

            catalog.selectFood(selectedIndex);

            // selectedIndex is kept for saveFoodPart, which names a new part from itemNames at
            // that index.
            catalog.selectedIndex = (short) selectedIndex;

            itemName = catalog.itemNames[selectedIndex];
            timestamp = System.currentTimeMillis();
            labelType = 3;
        }

        // confirmConsumption, showPortionValues and saveFoodPart read the food from these fields,
        // not from the form.
        catalog.currentFoodName = itemName;
        catalog.currentFoodId = foodId;
        catalog.currentPortionCode = portionCode;

        if (foodId < 0) {
            isOwnFood = true;
        }

        if (portionCode == -2) {
            isMadeOfParts = true;
        }

        currentForm = null;
        currentForm = new Form(formTitle);

        // Layout read back by position: 0 name, 1 How Many (a spacer on the part form), 2 grams, 3
        // note, 4 DateField, 5 My Foods option or message.
        currentForm.append(itemName + "\n");
        TextField quantityField;

        if (forMyFoods) {
            currentForm.append(new Spacer(currentForm.getWidth(), 1));
        } else {
            // How Many accepts decimals. The grams field below is NUMERIC, so it takes whole
            // numbers only.
            quantityField = new TextField("How Many?", quantityText, 8, TextField.DECIMAL);
            currentForm.append(quantityField);
        }

        if (isMadeOfParts) {
            // Combined foods have no single weight, so two spacers stand in for the grams field
            // and note, keeping the DateField at item 4.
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


        // The My Foods option appears only for catalog foods with their own weight that are not
        // saved yet. Otherwise item 5 is a message or absent, which confirmConsumption checks with
        // instanceof.
        if ((!forMyFoods) && (!isMadeOfParts) && (!isOwnFood)) {
            if (activityLog.containsItem(foodId, (byte) 0)) {
                currentForm.append("This food is currently in My Foods.\n");
            } else {
                String[] choices = {"Also add to My Foods"};
                ChoiceGroup myFoodOption = new ChoiceGroup("", ChoiceGroup.MULTIPLE, choices, null);
                myFoodOption.setSelectedIndex(0, false);

                currentForm.append(myFoodOption);
            }
        }

        if (isMadeOfParts) {
            String fakeDescription = "";

            // Loads the parts of this combined food so appendFoodParts can list them.
            activityLog.queryItems(fakeDescription, (byte) 0, null, null, null, foodId, true, false, false, false);

            appendFoodParts(currentForm);
        }

        // Portion, measurement and nutrient views are offered only when adding an entry or part or
        // editing a part, and never for the user's own foods, which load no nutrient values.
        if ((!editMode) || (forMyFoods)) {
            if (!isOwnFood) {
                currentForm.addCommand(portionSizesCommand);
                currentForm.addCommand(measurementsCommand);
                currentForm.addCommand(showNutrientsCommand);
            }
            if (!forMyFoods) {
                currentForm.append(new Spacer(currentForm.getWidth(), 5));
                // The button's default command reaches commandAction(Command, Item), which runs
                // the same consumption as the Consume command.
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

        // Remembered so that a picked portion or measurement can goBack to exactly this form.
        consumeFormScreenId = screenId;
        display.setCurrent(currentForm);
    }

    /**
     * Shows nutrients for the total amount on the form, How Many × grams: for example 2 × 30 g
     * gives 60 g. A zero or blank total falls back to 100.
     */
    private void showPortionValues(Form token) {
        pushScreen(currentForm);

        float qty = 0.0F;
        float weight = 0.0F;

        String value = null;

        // Only the consume form (15) has How Many at item 1. On the part form that slot is a
        // spacer, so one item is assumed.
        if (screenId == 15) {

            TextField quantityField = (TextField) token.get(1);
            value = quantityField.getString();
            if (!value.equals("")) {
                qty = parseNumber(value);
            }
        } else {
            qty = 1.0F;
        }

        TextField weightField = (TextField) token.get(2);
        value = weightField.getString();
        if (!value.equals("")) {
            weight = parseNumber(value);
        }
        float totalWeight = qty * weight;

        if (totalWeight <= 0.0F) {
            totalWeight = 100.0F;
        }

        String unit = "g";
        if (FoodDatabase.isLiquid(catalog.currentPortionCode)) {
            unit = "ml";
        }

        // currentForm is replaced, but the consume form was pushed above, so Back returns to it.
        currentForm = new Form(catalog.currentFoodName);
        appendNutrientValues(currentForm, catalog.currentNutrients, totalWeight, unit, true);

        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);

        display.setCurrent(currentForm);
    }

    /**
     * Appends a "Food Parts:" heading and one row per part, labelled with its weight, for example
     * "30g ", followed by the part's name.
     */
    private void appendFoodParts(Form form) {
        short itemCount = 0;
        short subIdCount = 0;

        if (catalog.itemSubIds != null) {
            subIdCount = (short) catalog.itemSubIds.length;
        }
        // The result ids and listed foods are copied out before the part names are looked up,
        // because getItemName may overwrite these shared catalog arrays; fresh copies are written
        // back at the end.
        short[] savedSubIds = new short[subIdCount];
        for (short i = 0; i < subIdCount; i++) {
            savedSubIds[i] = catalog.itemSubIds[i];
        }

        if (catalog.itemIds != null) {
            itemCount = (short) catalog.itemIds.length;
        }
        short[] savedItemIds = new short[itemCount];
        String[] savedItemNames = new String[itemCount];

        for (short i = 0; i < itemCount; i++) {
            savedItemIds[i] = catalog.itemIds[i];
            savedItemNames[i] = catalog.itemNames[i];
        }

        form.append(new Spacer(currentForm.getWidth(), 10));
        form.append(new StringItem("", "Food Parts:\n", 0));

        // partFoodIds and partWeights must be filled first, as the queryItems call before each use
        // does.
        for (byte i = 0; i < catalog.partFoodIds.length; i++) {
            String qtyStr = formatter.format(catalog.partWeights[i]) + "g ";
            String nameStr = catalog.getItemName(catalog.partFoodIds[i], catalog.partPortionCodes[i], false, (byte) 0, true) + "\n";
            form.append(new StringItem(qtyStr, nameStr, 0));
        }

        catalog.itemIds = new short[itemCount];
        catalog.itemNames = new String[itemCount];

        for (short i = 0; i < itemCount; i++) {
            catalog.itemIds[i] = savedItemIds[i];
            catalog.itemNames[i] = savedItemNames[i];
        }

        catalog.itemSubIds = new short[subIdCount];

        for (short i = 0; i < subIdCount; i++) {
            catalog.itemSubIds[i] = savedSubIds[i];
        }
    }

    /**
     * Maps a default portion code to the label shown in the consume form note. Codes outside 1 to
     * 8 give an empty name, which leaves the note as "* ".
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

    /**
     * Appends one row per nutrient. With showTotals, values are treated as per 100 units and
     * scaled to qty: 12 per 100 g at 60 g shows 7.2. With false, values are shown as stored.
     */
    private void appendNutrientValues(Form resultForm, float[] values, float qty, String unit, boolean showTotals) {
        StringItem heading = new StringItem("", "\nValues for " + formatter.format(qty) + unit + "\n");
        // Font.getFont(0, 1, 0) is the system face in bold at medium size.
        heading.setFont(Font.getFont(0, 1, 0));
        heading.setLayout(Item.LAYOUT_CENTER);
        resultForm.append(heading);

        String label = null;

        StringBuffer textBuffer = new StringBuffer();
        float amount = 0.0F;

        short total = 0;

        // In filtered mode only the key nutrients are shown, and i is mapped to the real nutrient
        // index.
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

            // -1 and -2 are sentinel values for trace and unreliable amounts and are never scaled.
            if (values[lookupIndex] == -1.0F) {
                textBuffer.append("Trace");
            } else if (values[lookupIndex] == -2.0F) {
                textBuffer.append("Unreliable");
            } else {
                amount = values[lookupIndex];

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


    /**
     * Reads the consume form, validates it, writes a new or edited diary entry and its nutrient
     * totals, then shows a summary alert whose OK (screen 99) runs checkLimits for foods.
     */
    private void confirmConsumption(Form form, boolean isEdit) {
        short foodId = 0;
        float previousQty = 0.0F;
        float previousWeight = 0.0F;
        boolean isMadeOfParts = false;
        boolean isOwnFood = false;
        boolean saveToMyFoods = false;

        short portionCode;
        if (isEdit) {
            foodId = catalog.entryIds[catalog.editIndex];
            portionCode = catalog.entryKinds[catalog.editIndex];
        } else {
            foodId = catalog.currentFoodId;
            portionCode = catalog.currentPortionCode;
        }

        if (portionCode == -2) {
            isMadeOfParts = true;
        }
        // The user's combined foods take their weight from the sum of their parts: parts of 100 g
        // and 50 g give 150 g.
        if (foodId < 0) {
            isOwnFood = true;
            if (isMadeOfParts) {
                for (byte i = 0; i < catalog.partWeights.length; i = (byte) (i + 1)) {
                    previousWeight += catalog.partWeights[i];
                }
            }
        }
        TextField field = (TextField) form.get(1);
        String text = field.getString();
        if (!text.equals("")) {
            previousQty = parseNumber(text);
        }
        // Other foods read grams from item 2, where combined foods have spacers.
        if (!isMadeOfParts) {
            field = (TextField) form.get(2);
            text = field.getString();
            if (!text.equals("")) {
                previousWeight = parseNumber(text);
            }
        }

        float quantity = previousQty;
        float qty = previousWeight;
        DateField dateField = (DateField) form.get(4);

        Date date = dateField.getDate();
        long millis = date.getTime();

        Calendar calendar = null;
        int timeSeconds = 0;
        int daySeconds = 0;

        // Item 5 is the My Foods option only when it was built; otherwise it is a message and is
        // ignored.
        if ((!isOwnFood) && (form.get(5) instanceof ChoiceGroup)) {
            ChoiceGroup group = (ChoiceGroup) form.get(5);
            saveToMyFoods = group.isSelected(0);
        }

        // An edit's DateField shows only the time, so its seconds are already a time of day. A new
        // entry splits into time of day from hour and minute (14:35 gives 52500, seconds dropped)
        // and absolute seconds for the day.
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

        // Both checks run, so when both fail the alert names Quantity, the later one.
        if (quantity <= 0.0F) {
            hasError = true;
            fieldName = "How Many";
        }
        if ((qty <= 0.0F) && (!isMadeOfParts)) {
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

        // For an edit, nutrients are computed for the new amounts and for the entry's old amounts,
        // and both go to adjustTotals.
        if (isEdit) {
            short recordId = catalog.editIndex;

            if (isMadeOfParts) {
                float[] additionalValues = computeNutrients(catalog.entryAmounts[recordId]);
                values = computeNutrients(quantity);
                if ((additionalValues != null) && (values != null)) {
                    totals = activityLog.adjustTotals(values, additionalValues);
                }
            } else if (!isOwnFood) {
                // loadNutrients gives values per 100 g, which scaleNutrients multiplies by grams
                // and count.
                float[] baseValues = catalog.loadNutrients(foodId);
                values = scaleNutrients(baseValues, quantity, qty);
                float[] additionalValues = scaleNutrients(baseValues, catalog.entryAmounts[recordId],
                        catalog.entryQuantities[recordId]);
                totals = activityLog.adjustTotals(values, additionalValues);
            }

            // updateEntry gets the new values together with the entry's old count, grams and time.
            activityLog.updateEntry(quantity, qty, timeSeconds,
                    foodId, portionCode, catalog.entryAmounts[recordId],
                    catalog.entryQuantities[recordId], catalog.entryTimes[recordId]);

            entryName = catalog.editedItemName;
        } else {
            if (isMadeOfParts) {
                values = computeNutrients(quantity);
                if (values != null) {
                    totals = activityLog.addToDayTotals(values, daySeconds);
                }
            } else if (!isOwnFood) {
                values = scaleNutrients(catalog.currentNutrients, quantity, qty);
                totals = activityLog.addToDayTotals(values, daySeconds);
            }

            activityLog.addEntry(quantity, qty, timeSeconds,
                    foodId, portionCode, daySeconds);
            // Non-combined new entries are also passed to storeItem with their category and grams.
            if (!isMadeOfParts) {
                byte category = activityLog.getCategory(foodId);
                activityLog.storeItem(foodId, portionCode, category, qty, (byte) 0, false, false);
            }
            entryName = catalog.currentFoodName;
        }

        // The My Foods option stores the food in meal group 4, the same default the meal picker
        // preselects, with the grams entered.
        if (saveToMyFoods) {
            activityLog.storeItem(foodId, portionCode, (byte) 4, qty, (byte) 0, false, true);
        }

        // currentNutrients and lastTotals both take the returned day totals. They stay null for
        // the user's own foods without parts.
        catalog.currentNutrients = totals;

        // The last* fields are read by checkLimits when the alert's OK arrives.
        catalog.lastTotals = totals;
        catalog.lastItemId = foodId;
        catalog.lastItemName = entryName;
        catalog.lastEntryDay = AccountStore.dayOf(isEdit ? timeSeconds : daySeconds);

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
            // The header shows the total amount: How Many 2 at 30 g gives "Nutrients for 60g:".
            textBuffer.append("Nutrients for " + formatter.format(quantity * qty) + unit + ":\n");

            byte[] particles = FoodDatabase.keyNutrientIndexes;

            for (byte i = 0; i < particles.length; i = (byte) (i + 1)) {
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

        if (isEdit) {
            // Refreshes the entry arrays of the day being viewed, so the diary list that goBack
            // rebuilds shows the edit.
            activityLog.loadDiaryEntries((byte) catalog.selectedDay, (byte) 0, null);
        }

        // OK on the alert then runs checkLimits(0) in commandAction.
        screenId = 99;

        // isConfirmation true attaches this listener, and keepCancel false removes Cancel, leaving
        // OK as the only way on.
        showAlert(title, textBuffer.toString(), AlertType.INFO, true, null, false, this);
    }

    /**
     * Scales per-100 values as data[i] / 100 × qtyB × qtyA: 20 per 100 g at 150 g and 2 items
     * gives 60. Negative entries, the sentinels, are set to 0 in the passed array itself, so
     * callers' arrays change too.
     */
    private static float[] scaleNutrients(float[] data, float qtyA, float qtyB) {
        int j = data.length;
        float[] subtotals = new float[data.length];

        for (short i = 0; i < j; i = (short) (i + 1)) {
            if (data[i] < 0.0F) {
                data[i] = 0.0F;
            }

            subtotals[i] = (data[i] / 100.0F * qtyB * qtyA);
        }

        return subtotals;
    }


    /**
     * Sums the scaled nutrients of every part with a catalog id (0 or above). Parts with negative
     * ids add nothing, and null is returned when no part has a catalog id.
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

    /**
     * From the help menu (true) the list gets screen 108. From a consume form (false) it gets 64,
     * whose Select fills the grams field.
     */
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
        try {
            // Search... is inserted at row 0, which is why handlePortionSelection subtracts 1. If
            // its icon fails to load, the row is left out.
            currentList = insertListItem(currentList, 0, "Search...", Image.createImage("/images/binoc_s.png"), false);
        } catch (IOException e) {
        }

        if (showItemsScreen) {
            screenId = 108;
        } else {
            screenId = 64;
        }

        display.setCurrent(currentList);
    }

    private void handlePortionSelection(short index, boolean fromResults, boolean mealPortion) {
        // Row 0 is either the search entry or the results header
        if (index == 0 && !fromResults) {
            showSearchForm((byte) 4, false, false, false, false, false, mealPortion);
            return;
        }
        // Meal portion searches fill nothing. Other rows map to portionAmounts, through
        // searchResultIndices when they come from results: row 3 of the sample list gives
        // portionAmounts[2].
        if (index > 0 && !mealPortion) {
            short portion = (short) (index - 1);
            if (fromResults) {
                portion = this.catalog.searchResultIndices[portion];
            }
            showDetailValue(this.catalog.portionAmounts[portion]);
        }
    }

    /**
     * Opened from the consume form: the group list (67) leads to a group's entries (68), whose
     * value then goes back into the grams field.
     */
    private void showCommonMeasurements() {
        pushScreen(currentForm);
        String[] groups = this.catalog.getMeasurementGroups();

        Command[] commands = new Command[]{selectCommand, backCommand};
        this.currentList = createList("Common Measurements", groups,
                new String[] {"knifefork_s.png"}, commands, false, false, this);
        this.screenId = 67;
        this.display.setCurrent(this.currentList);
    }

    private void showMeasurementGroup(byte groupIndex) {
        pushScreen(currentList);
        String[] measurements = this.catalog.getMeasurements(groupIndex);

        Command[] commands = new Command[]{selectCommand, backCommand};
        this.currentList = createList(this.catalog.measurementGroupNames[groupIndex], measurements,
                new String[] {"knifefork_s.png"}, commands, false, false, this);
        this.screenId = 68;
        this.display.setCurrent(this.currentList);
    }

    private void showMeasurementDetail(byte listIndex) {
        pushScreen(currentList);

        // measurementIndices holds the chosen group's row at slot 0 and the entries after it, so
        // list row r reads slot r + 1.
        String value = this.catalog.measurementValues[this.catalog.measurementIndices[0]][this.catalog.measurementIndices[listIndex + 1]];
        showDetailValue(value);
    }

    /**
     * Returns to the screen saved in consumeFormScreenId and then writes into item 2 of the form that is
     * current after the return. It relies on goBack making that form currentForm, and on item 2
     * being a TextField.
     */
    private void showDetailValue(String val) {
        goBack(this.consumeFormScreenId);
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
     * Pushes the menu, then opens the activity chooser (17), activity limits (35) or tracked
     * activities (90). Other rows do nothing after the push.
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
     * Rows on screen 18 open the activity form, and Add to My Activities stores the selected one.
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
     * Builds the activity form for a new or edited entry. saveActivityForm reads 1 duration, 2
     * distance, 3 unit choice, 4 DateField and 5 the My Activities option.
     */
    private void showActivityForm(byte index, boolean editing) {
        this.pushScreen(this.currentList);

        String duration = "0";
        String distance = "0";
        // getUnit(10) gives the saved distance unit, or -1 when none is saved, which falls back to
        // the catalog default.
        byte unit = this.activityLog.getUnit(10);
        if (unit == -1) {
            unit = this.catalog.defaultDistanceUnit;
        }

        short activityId;
        String title;
        long timestamp;
        String itemName;
        float met;
        int interval;
        if (editing) {
            this.catalog.editIndex = (short) index;
            activityId = this.catalog.entryIds[index];
            title = "Edit Activity";
            duration = this.formatter.format(this.catalog.entryQuantities[index]);
            // Stored distances are converted to the display unit with true, and saving converts
            // back with false.
            float convertedDistance = UnitConverter.convert(this.catalog.entryDistances[index], unit, true);
            distance = this.formatter.format(convertedDistance);
            timestamp = this.catalog.entryTimes[index] * 1000;
            itemName = this.catalog.getItemName(activityId, this.catalog.entryKinds[index], true, (byte) 1, false);
            met = this.catalog.getMetsValue(activityId, this.catalog.entryKinds[index]);
            // DateField mode 2 is TIME for edits (time of day only), and 3 is DATE_TIME for new
            // entries.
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
        if (this.activityLog.containsItem(activityId, (byte) 1)) {
            this.currentForm.append("This activity is currently in My Activities.\n");
        } else {
            ChoiceGroup addGroup;
            (addGroup = new ChoiceGroup("", 2, new String[]{"Also add to My Activities"}, null)).setSelectedIndex(0, false);
            this.currentForm.append(addGroup);
        }

        // The MET value is shown for reference; saving recomputes calories from it.
        this.currentForm.append("\nMets Value: " + this.formatter.format(met));
        if (editing) this.currentForm.addCommand(confirmSaveCommand);
        else this.currentForm.addCommand(saveCommand);

        this.currentForm.addCommand(backCommand);
        this.currentForm.setCommandListener(this);
        this.currentForm.setItemStateListener(this);
        // New and edited activities share id 21, and the save command object decides which path
        // runs.
        this.screenId = (short) 21;
        this.display.setCurrent(this.currentForm);
    }

    /**
     * Reads the activity form, validates it, stores a new or edited entry, and shows a summary
     * alert. An empty or non-numeric duration or distance field counts as 0.
     */
    private void saveActivityForm(Form form, boolean editing) {
        String durationText = ((TextField) form.get(1)).getString();
        float duration = 0.0F;
        float distance = 0.0F;
        boolean addActivity = false;
        if (!durationText.equals("")) duration = parseNumber(durationText);

        String distanceText;
        if (!(distanceText = ((TextField) form.get(2)).getString()).equals("")) distance = parseNumber(distanceText);

        // The choice position maps back through the same distanceUnits array that built the
        // choice.
        byte unitIndex = this.catalog.distanceUnits[(byte) ((ChoiceGroup) form.get(3)).getSelectedIndex()];
        long time = ((DateField) form.get(4)).getDate().getTime();
        // The My Activities option is read only for catalog activities; for user activities item 5
        // may be a message.
        if (this.catalog.itemIds[this.catalog.selectedIndex] >= 0 && form.get(5) instanceof ChoiceGroup) {
            ChoiceGroup toggleGroup = (ChoiceGroup) form.get(5);
            addActivity = toggleGroup.isSelected(0);
        }

        int epochSeconds = 0;
        int secondsPastMidnight;
        // Same time split as confirmConsumption: edits keep time of day from a TIME field, and new
        // entries split hours and minutes from absolute seconds.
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
        if (duration <= 0.0F) {
            hasError = true;
            fieldName = "Duration";
        }

        // Distance may be 0 and only a negative value is refused, while duration must be above 0.
        if (distance < 0.0F) {
            hasError = true;
            fieldName = "Distance";
        }

        if (hasError) {
            String message = "Value for \"" + fieldName + "\" must be great than 0";
            showAlert("Error", message, AlertType.ERROR, false, null, true, this);
        } else {
            // Converted to the stored unit, the reverse of the display conversion in
            // showActivityForm.
            float distanceKm = UnitConverter.convert(distance, unitIndex, false);
            float rawCalories = 0.0F;

            short activityType;
            short groupIndex;
            float[] totals;
            String itemName;
            if (editing) {
                short editIndex = this.catalog.editIndex;
                activityType = this.catalog.entryIds[editIndex];
                groupIndex = this.catalog.entryKinds[editIndex];
                float oldCalories = this.catalog.entryAmounts[editIndex];
                float oldDuration = this.catalog.entryQuantities[editIndex];
                float oldDistance = this.catalog.entryDistances[editIndex];
                int oldTime = this.catalog.entryTimes[editIndex];
                // Only catalog activities have a MET value, so user activities record 0 kcal.
                if (activityType >= 0) {
                    rawCalories = this.calculateCalories(this.catalog.getMetsValue(activityType, groupIndex), duration);
                }

                // getEditedTotals and updateActivity take both the new and the old values of the
                // entry.
                totals = this.activityLog.getEditedTotals(rawCalories, duration, distanceKm, oldCalories, oldDuration, oldDistance);
                this.activityLog.updateActivity(rawCalories, duration, distanceKm, secondsPastMidnight, activityType,
                        groupIndex, oldCalories, oldDuration, oldDistance, oldTime);
                itemName = catalog.editedItemName;
            } else {
                if (this.catalog.itemIds[this.catalog.selectedIndex] >= 0) {
                    rawCalories = this.calculateCalories(this.catalog.itemMets[this.catalog.selectedIndex], duration);
                }

                totals = this.activityLog.getNewTotals(rawCalories, duration, distanceKm, epochSeconds);
                groupIndex = this.catalog.getItemSubId(this.catalog.selectedIndex);
                activityType = this.catalog.itemIds[this.catalog.selectedIndex];
                this.activityLog.addActivity(rawCalories, duration, distanceKm, secondsPastMidnight, activityType,
                        groupIndex, epochSeconds);
                itemName = catalog.itemNames[catalog.selectedIndex];
            }

            // These last* fields feed checkLimits once the OK on screen 100 is pressed.
            catalog.lastItemName = itemName;
            catalog.lastItemId = activityType;
            catalog.lastGroupId = groupIndex;
            catalog.lastEntryDay = AccountStore.dayOf(epochSeconds);
            catalog.lastTotals = totals;
            if (addActivity) {
                this.activityLog.storeItem(activityType, groupIndex, (byte) 0, 0.0F, (byte) 1, false, true);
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
                this.activityLog.loadDiaryEntries((byte) catalog.selectedDay, (byte) 1, null);
            }

            screenId = 100;
            showAlert(alertTitle, summary.toString(), AlertType.INFO, true, null, false, this);
        }

    }

    /**
     * kcal burned = daily calories / 1440 minutes × duration × METs: 2000 kcal a day, 30 min and 8
     * METs give about 333. Negative results become 0.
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
     * Builds a chooser with Search, My items and Create New rows first, then one row per group;
     * handleMenuSelection treats rows from 3 on as groups. Activity groups share one icon, while
     * food groups use groupIconIds by position.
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
     * Handles a chooser row: 0 is search, 1 My Foods or My Activities, 2 create, and 3 and up a
     * group. Level 0 is food and 1 is activity.
     */
    private void handleMenuSelection(byte index, String groupLabel, byte level) {
        // The first entry opens the search form.
        if (index == 0) {
            showSearchForm(level, false, false, false, false, false, false);
            return;
        }

        if (index == 1) {
            // The search form pushes the chooser on its own, while the other rows push it here.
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
     * Shows a search form and sets a screen id whose Search case in commandAction picks the search
     * type and results screen; a plain food search becomes 4 with results on 8. The flags are
     * tested in the order fromForm, limitSearch, trackerSearch, myItemsSearch.
     */
    private void showSearchForm(byte level, boolean fromForm, boolean nutrientLimit, boolean limitSearch,
                                boolean trackerSearch, boolean myItemsSearch, boolean mealPortion) {
        // From a form, or when there is no list, the form is pushed; otherwise the list is.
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
            // nutrientLimit true, which the chart path passes, gives 62, whose results (63) open a
            // chart. Otherwise 60 leads to results on 61 and a text form.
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
     * Runs a typed search and lists the matches. An empty or blank query shows a hint and pushes
     * nothing, so Back still works.
     */
    private void performSearch(String rawQuery, byte searchType, short resultScreen) {
        String query = rawQuery.trim();
        if (query.equals("")) {
            showAlert("Search", "Enter a search term in the box provided",
                    AlertType.INFO, false, null, true, this);
            return;
        }
        pushScreen(currentForm);

        String[] results = null;
        String[] icons = null;

        if (searchType == 0) {
            short count;
            if (resultScreen == 106) {
                // My Foods search loads saved foods first, then filters their names; user foods
                // (negative ids) get a person icon.
                activityLog.loadFoods((byte) 0);
                // filterNames leaves the source position of each match in searchResultIndices,
                // which is read right after and again when a result is picked.
                results = this.catalog.filterNames(query, this.catalog.listSavedItems((byte) 0));
                count = (short) this.catalog.searchResultIndices.length;
                icons = new String[count];

                for (short i = 0; i < count; ++i)
                    icons[i] = catalog.itemIds[this.catalog.searchResultIndices[i]] < 0
                            ? "person.png" : "12.png";
            } else {
                results = this.catalog.searchFoods(query);
                // Per-row group icons are used only when there is one per result; otherwise every
                // row shares one icon.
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
                // My Activities search filters catalog.itemNames as last set by showMyActivities,
                // so its indices match catalog.itemIds.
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
     * Shows results with a "Search Results:" header at row 0, so handlers subtract 1. With no
     * results, a single row with no header, no icons and only Back is shown. Results for screen
     * 109 get only Back.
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
     * Opens the items of category categoryStart - 1 (row 0 is a header) or the given subItems. The
     * result screen decides the commands: 83 adds to My Foods without Select.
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

            // fit wraps long names, and small sets the small font on every row.
            this.currentList = createList(listTitle, items, iconsValues, commands, true, true, this);
            this.screenId = resultScreen;
            this.display.setCurrent(this.currentList);
        }
    }


    /**
     * After a saved entry, warns when today's totals pass their limits: the item's own limit
     * first, then the nutrient (2) or activity-total (3) limits. Entries for other days are not
     * checked. It always unwinds one step and shows any warning over that screen.
     */
    private void checkLimits(byte foodFlow) {
        int warningActive = 0;
        StringBuffer warnings = new StringBuffer();
        if (this.catalog.lastEntryDay == this.activityLog.getToday()) {
            boolean hasItemLimit;
            // The item's own limit is checked only when hasItemLimit is true and catalog holds
            // exactly one limit row with its alert flag on; the item's total is then compared to
            // its max and target.
            if ((hasItemLimit = this.activityLog.hasItemLimit((int) this.catalog.lastItemId, foodFlow)) && catalog.limitItemIds != null &&
                    catalog.limitItemIds.length == 1 && catalog.limitAlerts[0]) {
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

            // Food entries check nutrient limits (2) and activity entries check activity-total
            // limits (3), the same types createLimitItemScreen uses.
            byte recordKind = 2;
            if (foodFlow == 1) {
                recordKind = 3;
            }

            boolean hasLimits;
            if ((hasLimits = this.activityLog.loadLimits(recordKind)) &&
                    catalog.limitItemIds != null) {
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

                for (byte i = 0; i < this.catalog.limitItemIds.length; ++i) {
                    boolean limitEnabled;
                    if (limitEnabled = catalog.limitAlerts[i]) {
                        short limitIndex = this.catalog.limitItemIds[i];
                        float max = catalog.maxLimits[i];
                        float target = catalog.targetLimits[i];
                        float dayValue;
                        // lastTotals is indexed by the limited item's id: a max of 2000 on item 0
                        // with a day total of 2100 adds that name to the max list.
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

        if (warningActive != 0) {
            // goBack runs first so the alert can be shown over the screen it returns.
            Displayable nextScreen = this.goBack((short) -1);
            showAlert("Limits Warning", warnings.toString(), AlertType.INFO, false, nextScreen, true, this);
        } else {
            this.display.setCurrent(this.goBack((short) -1));
        }

    }
	
	/**
	 * Lists tracked foods (0) or activities (1) from their limits, naming each row with
	 * getItemName.
	 */
	private Displayable createSelectionScreen(byte itemType, short parentScreen)
	{
		String title = "";
		String entity = "";
		if (itemType == 0)
		{
			title = "Choose food...";
			entity = "Tracked Food";
		}
		else if (itemType == 1)
		{
			title = "Choose Activity...";
			entity = "Tracked Activity";
		}
		// loadLimits fills the limitItemIds and limitSubIds read just after.
		boolean success = activityLog.loadLimits(itemType);
		short[] keys = catalog.limitItemIds;
		short[] subKeys = catalog.limitSubIds;
		String[] options = null;
		if (success && keys != null)
		{
			byte length = (byte)keys.length;
			options = new String[length];
			for (byte a = 0; a < length; a++)
			{
				options[a] = catalog.getItemName(keys[a], subKeys[a], false, itemType, false);
			}
		}
		return showList(entity, title, success, options, parentScreen);
	}
	
	/**
	 * Lists nutrient (2) or activity-total (3) limits, naming each by indexing itemNames with its
	 * id.
	 */
	private Displayable createLimitItemScreen(byte limitType, String itemType, String[] itemNames, short parentScreen)
	{
		String entityName = itemType + " Limits";
		String title = "";
		if (limitType == 2)
		{
			title = "Choose Nutrient...";
		}
		else if (limitType == 3)
		{
			title = "Choose Activity Item...";
		}
		boolean success = activityLog.loadLimits(limitType);
		short[] keys = catalog.limitItemIds;
		String[] options = null;
		if (success && keys != null)
		{
			byte length = (byte)keys.length;
			options = new String[length];
			for (byte a = 0; a < length; a++)
			{
				options[a] = itemNames[keys[a]];
			}
		}
		return showList(entityName, title, success, options, parentScreen);
	}
	
	/**
	 * Layout: row 0 is the title, which starts an add, row 1 is a blank, then "1. name" rows
	 * follow. Protein and Fat give the title, " ", "1. Protein" and "2. Fat". Delete appears only
	 * when rows exist.
	 */
	private Displayable showList(String entityName, String title, boolean success, String[] options, short parentScreen)
	{
		int optionsLength = 0;
		if (success)
		{
			optionsLength = options.length;
		}
		String[] labels;
		Command[] commands;
		if (optionsLength > 0)
		{
			// catalog.itemNames is replaced so showLimitForm can name the limit of the row picked.
			catalog.itemNames = options;
			labels = new String[optionsLength + 2];
			labels[1] = " ";
			commands = new Command[3];
			commands[0] = AppController.selectCommand;
			commands[1] = AppController.backCommand;
			commands[2] = AppController.deleteCommand;
		}
		else
		{
			labels = new String[1];
			commands = new Command[2];
			commands[0] = AppController.selectCommand;
			commands[1] = AppController.backCommand;
		}
		labels[0] = title;
		for (byte a = 0; a < optionsLength; a++)
		{
			labels[a + 2] = (a + 1) + ". " + options[a];
		}
		currentList = createList(entityName, labels, null, commands, false, false, this);
		this.screenId = parentScreen;
		display.setCurrent(currentList);
		return currentList;
	}
	
	/**
	 * Row 0 adds, row 1 (the blank) does nothing and is not pushed, and row r opens limit r - 2
	 * for editing. option is the limit type.
	 */
	private void handleListChoice(byte itemId, byte option)
	{
		if (itemId != 1)
		{
			pushScreen(currentList);
		}
		if (itemId == 0)
		{
			if (option == 2 || option == 3)
			{
				showLimitChooser(option);	
			}
			else
			{
				tryAddTracked(option);
			}
			return;
		}
		if (itemId <= 1)
		{
			return;
		}
		showLimitForm((short)(itemId - 2), true, option);
	}
	
	/**
	 * Caps nutrient limits at 10 and activity-total limits at 3, counting limitItemIds from the
	 * list just shown.
	 */
	private void showLimitChooser(byte chooserId)
	{
		int maxLimit = 0;
		int nextScreen = 0;
		String title = "";
		String[] options = null;

		if (chooserId == 2)
		{
			maxLimit = 10;
			title = "Choose Nutrient";
			if (filtered)
			{
				options = catalog.getFilteredNutrientNames();
			}
			else
			{
				options = catalog.nutrientNames;
			}
			nextScreen = 32;
		}
		else if (chooserId == 3)
		{
			maxLimit = 3;
			title = "Choose an item";
			options = FoodDatabase.activityTotalNames;
			nextScreen = 37;
		}
		int length = 0;
		if (catalog.limitItemIds != null)
		{
			length = catalog.limitItemIds.length;
		}
		if (length >= maxLimit)
		{
			showAlert("Warning", "Only up to " + maxLimit + " limits can be saved, please delete an item to proceed", AlertType.WARNING, false, null, true, this);
			return;
		}
		currentList = createList(title, options, null, new Command[] {AppController.selectCommand, AppController.backCommand}, false, false, this);
		screenId = (short)nextScreen;
		display.setCurrent(currentList);
	}
	
	/**
	 * Caps tracked items at 5 for both types, then opens the tracker search (91 or 92).
	 */
	private void tryAddTracked(byte trackType)
	{
		int maxTracked = 0;
		if (trackType == 0)
		{
			maxTracked = 5;
		}
		else if (trackType == 1)
		{
			maxTracked = 5;
		}
		int length = 0;
		if (catalog.limitItemIds != null)
		{
			length = catalog.limitItemIds.length;
		}
		if (length >= maxTracked)
		{
			showAlert("Warning", "Only up to " + maxTracked + " tracked items can be saved, please delete an item to proceed", AlertType.WARNING, false, null, true, this);
			return;
		}
		showSearchForm(trackType, false, false, false, true, false, false);
	}
	
	/**
	 * Shows the limit form. delete true means selectedItem is a row of existing limits whose
	 * values prefill it; false means a new item. Fields 1 to 4 are min, max, target and the alert
	 * choice, which saveLimits reads, and screenId becomes 33, 36, 97 or 98.
	 */
	private void showLimitForm(short selectedItem, boolean delete, byte limitType)
	{
		pushScreen(currentList);
		String minLimit = "0";
		String maxLimit = "0";
		String targetLimit = "0";
		boolean alert = false;
		short nutrientId = selectedItem;
		short subId = 0;
		// A row of the filtered nutrient list maps to its real nutrient; for existing limits the
		// id is then replaced by the stored one.
		if (filtered && limitType == 2)
		{
			nutrientId = (short)FoodDatabase.keyNutrientIndexes[nutrientId];
		}
		if (delete)
		{
			nutrientId = catalog.limitItemIds[selectedItem];
			if (limitType == 0 || limitType == 1)
			{
				subId = catalog.limitSubIds[selectedItem];
			}
			minLimit = formatter.format(catalog.minLimits[selectedItem]);
			maxLimit = formatter.format(catalog.maxLimits[selectedItem]);
			targetLimit = formatter.format(catalog.targetLimits[selectedItem]);
			alert = catalog.limitAlerts[selectedItem];
		}
		// selectedLimitItem carries the id to saveLimits for nutrient and activity-total limits.
		catalog.selectedLimitItem = nutrientId;
		String nutrientName = "";
		String symbol = "";
		int helpId = 0;

		if (limitType == 2)
		{
			nutrientName = catalog.nutrientNames[nutrientId];
			symbol = " (" + catalog.nutrientUnits[nutrientId] + ")";
			helpId = 33;
		}
		else if (limitType == 3)
		{
			nutrientName = FoodDatabase.activityTotalNames[nutrientId];
			symbol = " (" + FoodDatabase.activityTotalLabels[nutrientId] + ")";
			helpId = 36;
		}
		else if (limitType == 0 || limitType == 1)
		{
			if (delete)
			{
				nutrientName = catalog.itemNames[selectedItem];
				catalog.selectedItemName = nutrientName;
				catalog.selectedItemId = nutrientId;
				catalog.selectedSubId = subId;
			}
			else
			{
				// A new tracked item comes from the item list just shown, so its id and sub id
				// come from catalog.itemIds and getItemSubId.
				nutrientName = catalog.itemNames[nutrientId];
				catalog.selectedItemName = nutrientName;
				catalog.selectedItemId = catalog.itemIds[nutrientId];
				catalog.selectedSubId = catalog.getItemSubId(nutrientId);
			}
			if (limitType == 0)
			{
				helpId = 97;
			}
			else
			{
				helpId = 98;
			}
		}
		currentForm = new javax.microedition.lcdui.Form("Set Limits");
		currentForm.append("Set min/max and target limits for \"" + nutrientName + "\".");
		TextField minLimitItem = new TextField("Min Limit" + symbol + ": ", minLimit, 8, TextField.DECIMAL);
		currentForm.append(minLimitItem);
		TextField maxLimitItem = new TextField("Max Limit" + symbol + ": ", maxLimit, 8, TextField.DECIMAL);
		currentForm.append(maxLimitItem);
		TextField targetLimitItem = new TextField("Target Limit" + symbol + ": ", targetLimit, 8, TextField.DECIMAL);
		currentForm.append(targetLimitItem);
		ChoiceGroup choiceGroup = new ChoiceGroup("", javax.microedition.lcdui.Choice.MULTIPLE, new String[] {"Alert when outside limit bounds"}, null);
		choiceGroup.setSelectedIndex(0, alert);
		currentForm.append(choiceGroup);
		currentForm.addCommand(AppController.saveCommand);
		currentForm.addCommand(AppController.backCommand);
		currentForm.setCommandListener(this);
		screenId = (short)helpId;
		display.setCurrent(currentForm);
	}
	
	/**
	 * Blank fields count as 0. A negative field is refused first (the last one found is named),
	 * then max below min, then all three zero; min 50 with max 40 gives "Max limit is less than
	 * min limit". A valid limit is saved and the limit list is rebuilt by goBack.
	 */
	private void saveLimits (Form form, byte limitType)
	{
		String message = "";
		TextField field;
		float minLimit = 0;
		float maxLimit = 0;
		float targetLimit = 0;
		boolean alert = false;
		String minLimitText;
		String maxLimitText;
		String targetLimitText;
		field = (TextField)form.get(1);
		minLimitText = field.getString();
		if (!minLimitText.equals(""))
		{
			minLimit = parseNumber(minLimitText);
		}
		field = (TextField)form.get(2);
		maxLimitText = field.getString();
		if (!maxLimitText.equals(""))
		{
			maxLimit = parseNumber(maxLimitText);
		}
		field = (TextField)form.get(3);
		targetLimitText = field.getString();
		if (!targetLimitText.equals(""))
		{
			targetLimit = parseNumber(targetLimitText);
		}
		ChoiceGroup choiceGroup = (ChoiceGroup)form.get(4);
		alert = choiceGroup.isSelected(0);
		int failure = 0;
		String failItem = "";
		if (minLimit < 0)
		{
			failItem = "Min Limit";
			failure = 1;
		}
		if (maxLimit < 0)
		{
			failItem = "Max Limit";
			failure = 1;
		}
		if (targetLimit < 0)
		{
			failItem = "Target Limit";
			failure = 1;
		}
		if (failure != 0)
		{
			message = "Value for \"" + failItem + "\" must be greater than 0";
		}
		if (failure == 0 && maxLimit < minLimit)
		{
			message = "Max limit is less than min limit";
			failure = 1;
		}
		if (failure == 0 && minLimit == 0 && maxLimit == 0 && targetLimit == 0)
		{
			failure = 1;
			message = "Min, Max and Target limits are all zero";
		}
		if (failure != 0)
		{
			showAlert("Error", message, AlertType.ERROR, false, null, true, this);
			return;
		}
		int nextScreen = 0;
		int itemId = 0;
		short subId = 0;
		
		if (limitType == 2)
		{
			nextScreen = 31;
			itemId = catalog.selectedLimitItem;
		}
		else if (limitType == 3)
		{
			nextScreen = 35;
			itemId = catalog.selectedLimitItem;
		}
		else if (limitType == 0)
		{
			nextScreen = 89;
			itemId = catalog.selectedItemId;
			subId = catalog.selectedSubId;
		}
		else if (limitType == 1)
		{
			nextScreen = 90;
			itemId = catalog.selectedItemId;
			subId = catalog.selectedSubId;
		}
		// Tracked items pass their sub id, and nutrient and activity-total limits pass 0.
		activityLog.saveLimit(itemId, subId, minLimit, maxLimit, targetLimit, alert, false, limitType);
		Displayable goTo = goBack((short)nextScreen);
		showAlert("Limits Saved", "Limits Saved", AlertType.INFO, false, goTo, true, this);
	}
	
	/**
	 * Removes the limit on list row itemId (limit rows start at 2) by saving it with the delete
	 * flag, then goBack rebuilds the list.
	 */
	private void deleteLimit (byte itemId, byte itemType)
	{
		activityLog.saveLimit(catalog.limitItemIds[itemId - 2], (short)0, 0, 0, 0, false, true, itemType);
		int previousScreen = 0;
		if (itemType == 2)
		{
			previousScreen = 31;
		}
		else if (itemType == 3)
		{
			previousScreen = 35;
		}
		else if (itemType == 0)
		{
			previousScreen = 89;
		}
		else if (itemType == 1)
		{
			previousScreen = 90;
		}
		goBack((short)previousScreen);
	}
	
	private void showDetailForm(byte row, String screenTitle, byte planType)
	{
		pushScreen(currentList);
		currentForm = new javax.microedition.lcdui.Form("");
		// An info screen is shown only for row 0 when the validity period holds exactly two
		// dates, a start and an end. Otherwise details are looked up with row - 1.
		if (row == 0 && catalog.validityPeriod != null && catalog.validityPeriod.length == 2)
		{
			currentForm.setTitle("Info");
			StringItem titleItem = new StringItem("Title", catalog.infoTitle);
			currentForm.append(titleItem);
			currentForm.append("\n");
			String dateString1 = formatDate(catalog.validityPeriod[0], true, true);
			String dateString2 = formatDate(catalog.validityPeriod[1], true, true);
			StringItem validityItem = new StringItem("Validity Period", dateString1 + " - " + dateString2);
			currentForm.append(validityItem);
		}
		else
		{
			currentForm.setTitle(screenTitle);
			String detailString = activityLog.getDetails((byte)(row - 1), planType);
			currentForm.append(detailString);
		}
		currentForm.addCommand(AppController.backCommand);
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}
	
	/**
	 * Lists saved activities after a search row and returns the list, or shows a form and returns
	 * null when none are saved. catalog.itemNames, itemIds, itemSubIds and itemMets are replaced
	 * so that row r indexes them at r - 1.
	 */
	private Displayable showMyActivities(byte activityType, String screenTitle, short previousScreen)
	{
		boolean success = activityLog.loadFoods(activityType);
		String message = null;
		Displayable goTo;
		if (success && catalog.savedItemIds != null)
		{
			int length = catalog.savedItemIds.length;
			String[] options = new String[length + 1];
			options[0] = "Search My Activities...";
			float[] values = new float[length];
			String[] labels = new String[length];
			for (short a = 0; a < length; a++)
			{
				options[a + 1] = catalog.getItemName(catalog.savedItemIds[a], catalog.savedSubIds[a], false, activityType, true);
				labels[a] = options[a + 1];
				// A single MET value left in itemMets after getItemName is copied into this row's
				// slot.
				if (catalog.itemMets != null && catalog.itemMets.length == 1)
				{
					values[a] = catalog.itemMets[0];
				}
			}
			catalog.itemNames = labels;
			catalog.itemIds = catalog.savedItemIds;
			catalog.itemSubIds = catalog.savedSubIds;
			catalog.itemMets = values;
			String[] icons = new String[length + 1];
			icons[0] = "binoc_s.png";
			for (short a = 0; a < length; a++)
			{
				if (catalog.itemIds[a] < 0)
				{
					icons[a + 1] = "person.png";
				}
				else
				{
					icons[a + 1] = "ball_s.png";
				}
			}
			
			currentList = createList(screenTitle, options, icons, new Command[] {AppController.selectCommand,
				AppController.backCommand, AppController.deleteCommand,
				AppController.addNewActivityCommand, AppController.editCommand}, false, false, this);
			goTo = currentList;
		}
		else
		{
			currentList = null;
			message = "No Activities Saved";
			currentForm = new javax.microedition.lcdui.Form(screenTitle);
			currentForm.append(message);
			currentForm.addCommand(AppController.backCommand);
			currentForm.addCommand(addNewActivityCommand);
			currentForm.setCommandListener(this);
			goTo = currentForm;
		}
		this.screenId = previousScreen;
		display.setCurrent(goTo);
		return currentList;
	}
	
	/**
	 * Shows the meal groups of My Foods with a search row at 0; Select on screen 56 goes to
	 * handleSearchAction.
	 */
	private Displayable showMyFoods(byte foodTypeId, short previousScreen)
	{
		activityLog.loadFoods(foodTypeId);
		byte length = (byte)FoodDatabase.mealGroups.length;
		String[] labels = new String[length + 1];
		labels[0] = "Search My Foods";
		String[] icons = new String[length + 1];
		icons[0] = "binoc_s.png";
		for (short a = 0; a < length; a++)
		{
			labels[a + 1] = FoodDatabase.mealGroups[a];
			icons[a + 1] = "12.png";
		}
		currentList = createList("", labels, icons, new Command[] {AppController.selectCommand,
		AppController.backCommand}, false, false, this);
		Displayable goTo = currentList;
		this.screenId = previousScreen;
		display.setCurrent(goTo);
		return currentList;
	}
	
	/**
	 * Lists the saved foods in one meal group, sorted by name, and reorders catalog.itemNames,
	 * itemIds, itemSubIds, itemServingIds and itemServingCounts to match, so a row indexes them
	 * directly.
	 */
	private Displayable searchItems(byte foodTypeId, String searchText)
	{
		// A non-empty text is a meal group name to reload without pushing; an empty one means the
		// caller already chose the group.
		if (!searchText.equals(""))
		{
			for (byte a = 0; a < FoodDatabase.mealGroups.length; a++)
			{
				if (FoodDatabase.mealGroups[a].equals(searchText))
				{
					foodTypeId = a;
					break;
				}
			}
			activityLog.loadFoods((byte)0);
		}
		else
		{
			pushScreen(currentList);
		}
		
		byte length = 0;
		// Byte counters hold because addItemToLog caps saved items at 60.
		byte fullLength = (byte)catalog.savedMealGroups.length;
		byte[] filteredIndices = new byte[fullLength];
		for (byte b = 0; b < fullLength; b++)
		{
			if (catalog.savedMealGroups[b] == foodTypeId)
			{
				filteredIndices[length] = b;
				length++;
			}
		}
		short[] servingIds = new short[length];
		short[] servingCounts = new short[length];
		short[] recentDBs = new short[length];
		short[] recentRowIds = new short[length];
		String[] functions = new String[length];
		String[] foods = new String[length];
		String[] labels = new String[length];
		byte[] sortIndices = new byte[length];
		for (byte b = 0; b < length; b++)
		{
			recentDBs[b] = catalog.savedItemIds[filteredIndices[b]];
			recentRowIds[b] = catalog.savedSubIds[filteredIndices[b]];
			// Unnamed rows take their name from getItemName. Named rows clear itemServingIds, so a
			// previous row's serving is not copied into this one.
			if (catalog.savedNames[filteredIndices[b]].equals(""))
			{
				foods[b] = catalog.getItemName(catalog.savedItemIds[filteredIndices[b]], catalog.savedSubIds[filteredIndices[b]], false, (byte)0, true);
			}
			else
			{
				foods[b] = catalog.savedNames[filteredIndices[b]];
				catalog.itemServingIds = null;
			}
			// Lowercase keys make the sort case-insensitive.
			functions[b] = foods[b].toLowerCase();
			sortIndices[b] = b;
			labels[b] = "12.png";
			if (catalog.itemServingIds != null && catalog.itemServingIds.length == 1)
			{
				servingIds[b] = catalog.itemServingIds[0];
				servingCounts[b] = catalog.itemServingCounts[0];
			}
		}
		
		try
		{
			// With no rows the bounds are 0 and -1, so sortIndices returns at once.
			byte[] sortedIndices = sortIndices(functions, sortIndices, (short)0, (short)(length - 1));
			catalog.itemNames = new String[length];
			catalog.itemIds = new short[length];
			catalog.itemSubIds = new short[length];
			catalog.itemServingIds = new short[length];
			catalog.itemServingCounts = new short[length];
			for (byte c = 0; c < length; c++)
			{
				catalog.itemNames[c] = foods[sortedIndices[c]];
				catalog.itemIds[c] = recentDBs[sortedIndices[c]];
				catalog.itemSubIds[c] = recentRowIds[sortedIndices[c]];
				catalog.itemServingIds[c] = servingIds[sortedIndices[c]];
				catalog.itemServingCounts[c] = servingCounts[sortedIndices[c]];
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catalog.selectedMealGroup = foodTypeId;
		Command[] commands_ = new Command[4];
		commands_[0] = AppController.selectCommand;
		commands_[1] = AppController.backCommand;
		commands_[2] = AppController.deleteCommand;
		commands_[3] = AppController.editCommand;
		
		currentList = createList(FoodDatabase.mealGroups[foodTypeId], catalog.itemNames, labels,
		commands_, false, false, this);
		Displayable goTo = currentList;
		screenId = 112;
		display.setCurrent(goTo);
		return currentList;
	}
	
	// Quicksort of items between both bounds; indices receives the same swaps.
	private byte[] sortIndices(String[] items, byte[] indices, short leftBound, short rightBound) throws Exception
	{
		// Sorts items in place and returns indices permuted the same way: items b, a, c with
		// indices 0, 1, 2 end as a, b, c with indices 1, 0, 2.
		short i = leftBound;
		short j = rightBound;
		
		if (i >= j)
			return indices;
		
		// Two elements are swapped directly if they are out of order.
		if (i == j - 1)
		{
			if (items[i].compareTo(items[j]) > 0)
			{
				String localName = items[i];
				items[i] = items[j];
				items[j] = localName;
				byte localIndex = indices[i];
				indices[i] = indices[j];
				indices[j] = localIndex;
			}
			return indices;
		}
		// The middle element is the pivot and is parked at the right end during partitioning.
		String middleItem = items[(i + j) / 2];
		items[(i + j) / 2] = items[j];
		items[j] = middleItem;
		byte middleIndex = indices[(i + j) / 2];
		indices[(i + j) / 2] = indices[j];
		indices[j] = middleIndex;
		
		// i moves right past items not above the pivot and j moves left past items not below it,
		// then the pair is swapped; the loop ends with i equal to j.
		while (i < j)
		{
			while (items[i].compareTo(middleItem) <= 0 && i < j)
			{
				i++;
			}
			while (middleItem.compareTo(items[j]) <= 0 && i < j)
			{
				j--;
			}
			if (i < j)
			{
				String localName = items[i];
				items[i] = items[j];
				items[j] = localName;
				byte localIndex = indices[i];
				indices[i] = indices[j];
				indices[j] = localIndex;
			}
		}
		// The pivot moves to position j, and both halves are then sorted without it.
		items[rightBound] = items[j];
		items[j] = middleItem;
		indices[rightBound] = indices[j];
		indices[j] = middleIndex;
		
		indices = sortIndices(items, indices, leftBound, (short)(i - 1));
		indices = sortIndices(items, indices, (short)(j + 1), rightBound);
		return indices;
	}
	
	/**
	 * Row 0 opens the My Foods or My Activities search. For foods, the other rows are meal groups
	 * (row - 1); for activities, they are saved activities opened directly.
	 */
	private void handleSearchAction(byte row, byte itemType)
	{
		if (row == 0)
		{
			showSearchForm(itemType, false, false, false, false, true, false);
			return;
		}
		byte favType = (byte)(row - 1);
		if (itemType == 0)
		{
			searchItems(favType, "");
		}
		else if (itemType == 1)
			showActivityForm(favType, false);
	}
	
	/**
	 * Search results in My Foods (106) or My Activities (107): row r maps through
	 * searchResultIndices[r - 1], and row 0, the header, does nothing.
	 */
	private void handleDetailAction(byte row, byte itemType)
	{
		if (row > 0)
		{
			byte itemIndex = (byte)catalog.searchResultIndices[row - 1];
			if (itemType == 0)
			{
				showConsumeForm(itemIndex, false, false);
			}
			else if (itemType == 1)
			{
				showActivityForm(itemIndex, false);
			}
		}
	}
	
	/**
	 * Adds the list item to My Foods (0) or My Activities (1). Items already saved are ignored and
	 * at most 60 can be saved; foods first get a meal group, while activities are stored at once.
	 */
	private void addItemToLog(byte itemId, byte addTo)
	{
		short localId = catalog.itemIds[itemId];
		short asOf = catalog.getItemSubId(itemId);
		StringBuffer buffer = new StringBuffer();
		buffer.append(catalog.itemNames[itemId]);
		if (activityLog.containsItem(localId, addTo))
		{
			return;
		}
		boolean success = false;
		if (addTo == 0)
		{
			success = activityLog.loadFoods(addTo);
		}
		else if (addTo == 1)
		{
			success = activityLog.loadFoods(addTo);
		}
		int length = 0;
		if (success && catalog.savedItemIds != null)
		{
			length = catalog.savedItemIds.length;
		}
		if (length != 0 && length >= 60)
		{
			String listName = "My Activities";
			if (addTo == 0)
			{
				listName = "My Foods";
			}
			String warningMessage = "Only up to " + 60 + " items can be saved, please delete an item from " + listName + " to proceed";
			showAlert("Warning", warningMessage, AlertType.WARNING, false, null, true, this);
			return;
		}
		
		if (addTo == 0)
		{
			// The food is stored only after a meal group is chosen on the picker (113).
			showMealGroupPicker(itemId, false);
			return;
		}
		if (addTo == 1)
		{
			activityLog.storeItem(localId, asOf, (byte)0, 100, addTo, false, true);
			buffer.append(" has been added to My Activities.");
			showAlert("Added", buffer.toString(), AlertType.INFO, false, null, true, this);
		}
	}
	
	/**
	 * Picks a meal group for a food. New foods start at group 4 and edits at the current group,
	 * and confirmAddFood reads the choice at item 1.
	 */
	private void showMealGroupPicker(byte selectedItem, boolean edit)
	{
		pushScreen(currentList);
		catalog.selectedItemIndex = (short)selectedItem;
		currentForm = new Form("Select Meal");
		byte defaultSelection = 4;
		if (edit)
		{
			defaultSelection = catalog.selectedMealGroup;
		}
		currentForm.append("Select a meal group for '" + catalog.itemNames[selectedItem] + "'." );
		ChoiceGroup choiceGroup = new ChoiceGroup("Meal:", ChoiceGroup.EXCLUSIVE, FoodDatabase.mealGroups, null);
		choiceGroup.setSelectedIndex(defaultSelection, true);
		currentForm.append(choiceGroup);
		currentForm.addCommand(AppController.backCommand);
		currentForm.addCommand(AppController.saveCommand);
		currentForm.setCommandListener(this);
		if (edit)
		{
			screenId = 114;
		}
		else
		{
			screenId = 113;
		}
		display.setCurrent(currentForm);
	}
	
	/**
	 * Stores the food in the chosen group. An edit returns to the My Foods groups (56), and a new
	 * add unwinds one step.
	 */
	private void confirmAddFood(Form form, boolean edit)
	{
		ChoiceGroup choiceGroup = (ChoiceGroup)form.get(1);
		byte mealGroupIndex = (byte)choiceGroup.getSelectedIndex();
		short localId = catalog.itemIds[catalog.selectedItemIndex];
		short asOf = catalog.getItemSubId(catalog.selectedItemIndex);
		activityLog.storeItem(localId, asOf, mealGroupIndex, 100, (byte)0, false, true);
		String message = catalog.itemNames[catalog.selectedItemIndex] + " has been added to the " + FoodDatabase.mealGroups[mealGroupIndex] + " group in My Foods.";
		String title = "Added";
		Displayable goTo = null;
		if (edit)
		{
			goTo = goBack((short)56);
		}
		else
		{
			goTo = goBack((short)-1);
		}
		showAlert(title, message, AlertType.INFO, false, goTo, true, this);
	}

	/**
	 * Deletes the row the user picked. For activities (itemType 1), list row 0 is not an item, so
	 * the row is shifted down by one and row 0 does nothing. For foods, row 0 is item 0.
	 */
	private void deleteItem(byte row, byte itemType) {
		if (row > 0 || itemType == 0) {
			if (itemType == 1)
				row--;

			boolean usage = false;
			// user created items (negative ids) can only be removed while no diary refers to them
			if (catalog.itemIds[row] < 0) {
				boolean tryMeal = false;
				if (catalog.itemSubIds[row] == -2)
					tryMeal = true;

				if (!activityLog.isSaved(catalog.itemIds[row], itemType)) {
					activityLog.removeEntry(catalog.itemIds[row], itemType, tryMeal);
				} else {
					usage = true;
				}
			} else {
				// Catalog items are removed by storeItem with its sixth argument true, where
				// additions pass false.
				activityLog.storeItem(catalog.itemIds[row], (short) 0, (byte) 0, 0.0F, itemType, true, true);
			}

			Displayable d = null;

			// confirmDelete left screenId at 58 or 59. goBack rebuilds My Foods after 58, and
			// always rebuilds My Activities.
			if (itemType == 0) {
				d = goBack((short) 56);
			} else if (itemType == 1) {
				d = goBack((short) 57);
			}

			if (usage) {
				StringBuffer msg = new StringBuffer();
				msg.append(catalog.itemNames[row]).append(" has been saved in a Diary and cannot be deleted.");

				showAlert("Warning", msg.toString(), AlertType.WARNING, false, d, true, this);
			}
		}
	}

	/**
	 * fromSearchResults set means the row is a position in the search results, so after the
	 * one-row shift it is mapped through searchResultIndices to the real item index. Otherwise row 0
	 * is an item only on the food screen (itemType 0).
	 */
	private void editItem(byte itemType, byte row, boolean fromSearchResults) {
		if (row > 0 || (itemType == 0 && !fromSearchResults)) {
			if (itemType == 1 || fromSearchResults)
				row--;

			if (fromSearchResults) {
				row = (byte) catalog.searchResultIndices[row];
			}

			// Catalog items have positive ids: foods can only change meal group, and activities
			// cannot be edited. Other ids are user items, which are blocked once a diary uses
			// them.
			if (catalog.itemIds[row] > 0) {
				if (itemType == 0) {
					showMealGroupPicker(row, true);
				} else if (itemType == 1) {
					showAlert("Warning", "Only user created activities can be edited", AlertType.INFO, false, null, true, this);
					return;
				}
			} else {
				if (activityLog.isSaved(catalog.itemIds[row], itemType)) {
					StringBuffer msg = new StringBuffer();
					msg.append("\"").append(catalog.itemNames[row]).append("\" has been saved in a Diary and cannot be edited.");
					showAlert("Warning", msg.toString(), AlertType.WARNING, false, null, true, this);
					return;
				}

				pushScreen(currentList);

				if (itemType == 0) {
					// Only combined foods (-2) have a form to edit here.
					if (catalog.itemSubIds[row] == -2) {
						showFoodForm(true, row, false);
					}
				} else if (itemType == 1) {
					showNameForm("Edit Activity", "My Activities", (short) 77, true, row, itemType);
				}
			}
		}
	}

	/**
	 * Shows a name form for creating or editing a user item. When editing, the name is prefilled
	 * and its id kept in catalog.selectedItem for saveName. The name field is item 1.
	 */
	private void showNameForm(String title, String previousScreenTitle, short formScreenId, boolean edit, byte itemIndex, byte itemType) {
		String text = "";

		if (edit) {
			text = catalog.itemNames[itemIndex];
			catalog.selectedItem = catalog.itemIds[itemIndex];
		}

		byte itemsToAdd = 0;
		if (catalog.itemIds != null) {
			itemsToAdd = (byte) catalog.itemIds.length;
		}

		// Caps at 60, counting catalog.itemIds from the list last shown.
		if (itemsToAdd == 0 || itemsToAdd < 60) {
			currentForm = new Form(title);

			String itemKind = "";

			if (itemType == 0) {
				itemKind = "food";
			} else if (itemType == 1) {
				itemKind = "activity";
			}

			StringBuffer msg = new StringBuffer();
			msg.append("Enter a ").append(itemKind).append(" name and click save. The saved ").append(itemKind).append(" can be accessed from the \"").append(previousScreenTitle).append("\" screen.\n\n");

			currentForm.append(msg.toString());
			TextField name = new TextField("Name: ", text, 30, TextField.INITIAL_CAPS_SENTENCE);
			currentForm.append(name);

			this.screenId = formScreenId;

			currentForm.addCommand(backCommand);

			if (edit) {
				currentForm.addCommand(confirmSaveCommand);
			} else {
				currentForm.addCommand(saveCommand);
			}
			currentForm.setCommandListener(this);
			display.setCurrent(currentForm);
		} else {
			showAlert("Warning", new StringBuffer().append("Only up to ").append(60).append(" items can be saved, please delete an item to proceed").toString(), AlertType.WARNING, false, null, true, this);
		}
	}

	/**
	 * An empty name is refused. A new item uses index 0 and an edit uses the kept id, then goBack
	 * unwinds one step with an alert over it.
	 */
	private void saveName(Form form, byte itemType, boolean edit) {
		TextField name = (TextField) form.get(1);
		String value = name.getString();

		if (value.equals("")) {
			showAlert("Error", "Enter a name", AlertType.ERROR, false, null, true, this);
		} else {
			short index = 0;
			String title = "Saved";
			String text = new StringBuffer().append("\"").append(value).append("\" saved.").toString();

			if (edit) {
				title = "Edited";
				text = new StringBuffer().append("\"").append(value).append("\" edited.").toString();
				index = catalog.selectedItem;
			}

			activityLog.saveEntry(value, index, itemType, edit, false, false);

			Displayable d = goBack((short) -1);
			showAlert(title, text, AlertType.INFO, false, d, true, this);
		}
	}

	/**
	 * Builds the create or edit food form: 0 name, 1 meal group, 2 Add Food Parts button, then
	 * spacers, a heading and one button per part labelled "1:", "2:" and so on. saveFood reads
	 * items 0 and 1.
	 */
	private Displayable showFoodForm(boolean edit, byte type, boolean use) {
		activityLog.queryItems("", (byte) 0, null, null, null, (short) 0, false, true, false, false);

		byte itemsToAdd = 0;
		if (catalog.entryIds != null) {
			itemsToAdd = (byte) catalog.entryIds.length;
		}

		// queryItems runs first, and its count in catalog.entryIds limits combined foods to 50.
		if (itemsToAdd >= 50) {
			showAlert("Warning", new StringBuffer().append("Only up to ").append(50).append(" combined items can be saved, please delete a combined item from My Foods to proceed").toString(), AlertType.WARNING, false, null, true, this);
		} else {
			String textValue = null;
			// Meal group 4 is preselected unless an edit loads mealIndex.
			byte mId = 4;

			String title = "Create New Food";

			if (edit) {
				title = "Edit food";
				// use false loads the food being edited into the draft; use true rebuilds the form
				// keeping the current draft name and parts.
				if (!use) {
					textValue = catalog.itemNames[type];
					catalog.selectedId = catalog.itemIds[type];
					catalog.selectItem(catalog.itemIds[type]);
					catalog.draftName = textValue;
					mId = catalog.mealIndex;
				}
			}

			currentForm = new Form(title);

			TextField name = new TextField("Name: ", catalog.draftName, 30, TextField.INITIAL_CAPS_SENTENCE);
			currentForm.append(name);

			ChoiceGroup choice = new ChoiceGroup("Meal:", Choice.EXCLUSIVE, FoodDatabase.mealGroups, null);
			choice.setSelectedIndex(mId, true);
			currentForm.append(choice);

			StringItem addFood = new StringItem("", "Add Food Parts...\n", Item.BUTTON);
			addFood.setDefaultCommand(addFoodCommand);
			addFood.setItemCommandListener(this);
			currentForm.append(addFood);

			Spacer spacer = new Spacer(currentForm.getWidth(), 10);
			currentForm.append(spacer);

			StringItem foodsHeading = new StringItem("", "Food Parts:", Item.PLAIN);
			currentForm.append(foodsHeading);

			spacer = new Spacer(currentForm.getWidth(), 2);
			currentForm.append(spacer);

			if (catalog.partNames == null || catalog.partNames.size() == 0) {
				currentForm.append("No foods have been added.");
			} else {
				String detail = null;
				String name2 = null;

				short length = (short) catalog.partNames.size();

				for (short i = 0; i < length; i++) {
					// Each part shows as, for example, "(30g) Rice" under label "1:", which
					// parseItemIndex reads back.
					detail = new StringBuffer().append("(").append(formatter.format(((Float) catalog.partGrams.elementAt(i)).floatValue())).append("g) ").toString();

					name2 = new StringBuffer().append(detail).append((String) catalog.partNames.elementAt(i)).toString();

					StringItem foodPart = new StringItem(new StringBuffer().append(i + 1).append(":").toString(), name2, Item.BUTTON);
					foodPart.setDefaultCommand(editItemCommand);
					foodPart.addCommand(deleteCommand);
					foodPart.setItemCommandListener(this);
					currentForm.append(foodPart);
					spacer = new Spacer(currentForm.getWidth(), 1);
					currentForm.append(spacer);
				}

			}

			screenId = 41;

			currentForm.addCommand(backCommand);

			if (edit) {
				currentForm.addCommand(confirmSaveCommand);
			} else {
				currentForm.addCommand(saveCommand);
			}

			currentForm.setCommandListener(this);
			currentForm.setItemStateListener(this);
			display.setCurrent(currentForm);
		}
		return currentForm;
	}

	/**
	 * Reads grams from item 2 of the part form and refuses zero or blank. An edit updates part
	 * selectedIndex, while a new part takes its name from itemNames[selectedIndex]; goBack(41)
	 * then rebuilds the food form.
	 */
	private void saveFoodPart(Form form, boolean edit) {
		TextField amount = (TextField) form.get(2);
		String value = amount.getString();

		float newValue = 0.0F;

		if (!value.equals(""))
			newValue = parseNumber(value);

		if (newValue <= 0.0F) {
			showAlert("Error", "Quantity must be greater than 0", AlertType.ERROR, false, null, true, this);
		} else {
			short id = catalog.currentFoodId;
			short flag = catalog.currentPortionCode;
			if (edit) {
				String name = (String) catalog.partNames.elementAt(catalog.selectedIndex);

				catalog.updatePart(catalog.selectedIndex, name, newValue, id, flag);
			} else {
				String name = catalog.itemNames[catalog.selectedIndex];

				catalog.addPart(name, newValue, id, flag);
			}

			goBack((short) 41);
		}
	}

	/**
	 * A label such as "3:" removes part 2, then the food form is rebuilt.
	 */
	private void deleteFoodPart(String label) {
		byte selectedIndex = -1;

		if (label != "") {
			selectedIndex = parseItemIndex(label);
			catalog.removePart(selectedIndex);

			goBack((short) 41);
		}
	}

	/**
	 * Pushes the food form, then opens part editing if the label's index is in range; the form is
	 * not pushed twice because pushScreen skips screens already on the stack.
	 */
	private void choosePartToEdit(String label) {
		pushScreen(currentForm);
		if (label != "") {
			byte selectedIndex = parseItemIndex(label);
			catalog.selectedIndex = selectedIndex;

			if (selectedIndex >= 0 && selectedIndex < catalog.partNames.size()) {
				showConsumeForm((byte) 0, true, true);
			}
		}
	}

	// labels look like "3:"; returns the zero based index, or -1
	private static byte parseItemIndex(String label) {
		byte selectedIndex = -1;
		if (label != "") {
			// Reads the text before the first colon, so "12:" gives 11. A label with no colon
			// makes substring throw.
			String no = label.substring(0, label.indexOf(":"));
			try {
				selectedIndex = (byte) (Byte.parseByte(no) - 1);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		return selectedIndex;
	}

	// A number field may hold text that is no number, such as a lone "-": it counts as 0, as a
	// blank field does.
	private static float parseNumber(String text) {
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException nfe) {
			return 0.0F;
		}
	}

	/**
	 * Refuses an empty name or a food with no parts. New parts without an id are saved first, then
	 * queryItems writes the combined food from the part Vectors. An edit returns to My Foods (56),
	 * and a new food returns to the chooser (3).
	 */
	private void saveFood(Form form, boolean edit) {
		TextField name = (TextField) form.get(0);
		String foodName = name.getString();

		ChoiceGroup choice = (ChoiceGroup) form.get(1);
		byte mealIndex = (byte) choice.getSelectedIndex();

		int length = 0;
		if (catalog.partNames != null) {
			length = catalog.partNames.size();
		}

		if (foodName.equals("")) {
			showAlert("Error", "Enter a food name.", AlertType.ERROR, false, null, true, this);
		} else if (length == 0) {
			showAlert("Error", "No items have been added to this food.", AlertType.ERROR, false, null, true, this);
		} else {
			int partId = 0;
			int partCode = 0;
			String partName = null;
			for (byte i = 0; i < length; i++) {
				partId = ((Short) catalog.partIds.elementAt(i)).shortValue();
				partCode = ((Short) catalog.partCodes.elementAt(i)).shortValue();
				partName = (String) catalog.partNames.elementAt(i);

				// parts without a stored id are saved first so the combined food can refer to them
				if (partId <= 0 && partCode == 0) {
					short id = activityLog.saveEntry(partName, (short) 0, (byte) 0, false, false, false);
					catalog.partIds.setElementAt(new Short(id), i);
				}
			}

			short selId = 0;

			// An edit passes the id being edited; 0 creates a new food.
			if (edit) {
				selId = catalog.selectedId;
			}

			activityLog.queryItems(foodName, mealIndex, catalog.partIds, catalog.partCodes, catalog.partGrams, selId, false, false, false, edit);

			Displayable d = null;
			String title = "Saved";
			String text = new StringBuffer().append("\"").append(foodName).append("\" saved and can be consumed from \"My Foods\".").toString();

			if (edit) {
				title = "Edited";
				text = new StringBuffer().append("\"").append(foodName).append("\" edited and can be consumed from \"My Foods\".").toString();
				d = goBack((short) 56);
			} else {
				d = goBack((short) 3);
			}

			showAlert(title, text, AlertType.INFO, false, d, true, this);
		}
	}

	/**
	 * The seven rows go to handleMenuChoice via screen 25, and rows 2 to 4 are handled by the
	 * dispatcher.
	 */
	private void showProfileMenu() {
		String[] names = { "About Me", "Body Data", "Upload My Photo", "Upload Profile", "Edit Password", "Units Settings", "Reset Application" };
		String[] images = { "house.png", "person.png", "up.png", "up.png", "myitem.png", "spanner_s.png", "myitem.png" };

		currentList = createList("Profile", names, images, new Command[] { selectCommand, backCommand }, false, false, this);
		screenId = 25;
		display.setCurrent(currentList);
	}

	private void handleMenuChoice(byte index) {
		int itemIndex = index;
		pushScreen(currentList);
		switch (itemIndex) {
		case 0:
			showAboutMe();
			break;
		case 1:
			showBodyData();
			break;
		case 2:
			dispatcher.showPhotoCapture();
			break;
		case 3:
			dispatcher.uploadProfile();
			break;
		case 4:
			dispatcher.showLoginForm();
			break;
		case 5:
			showUnitsSettings();
			break;
		case 6:
			confirmReset();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows the stored profile: refresh runs, the profile fields are copied, then profile.reset()
	 * runs. Items are 0 username, 1 date of birth, 2 gender, 3 hair, 4 town, 5 country, 6 hidden
	 * flag, 7 mobile and 8 e-mail, the positions saveProfile(Form) reads.
	 */
	private void showAboutMe() {
		currentForm = new Form("About Me");

		activityLog.refresh();
		int birthTime = profile.birthTime;
		byte gIndex = profile.gender;
		String town = profile.town;
		short countryIndex = profile.countryIndex;
		byte hairColour = profile.hairColour;
		String mobile = profile.mobile;
		String email = profile.email;
		boolean hidden = profile.contactDetailsHidden;

		String username = "";
		String[] credentials = activityLog.getCredentials();

		if (credentials != null) {
			username = credentials[0];
		}

		profile.reset();

		TextField unField = new TextField("Username:", username, 50, TextField.ANY);
		currentForm.append(unField);

		DateField dob = new DateField("Date of birth: ", DateField.DATE);
		// A zero birth time leaves the date empty, so saving gives birth time 0.
		if (birthTime != 0)
			dob.setDate(new Date(birthTime * 1000L));

		currentForm.append(dob);

		ChoiceGroup gender = new ChoiceGroup("Gender:", Choice.EXCLUSIVE, UserProfile.genderNames, null);
		// Any gender other than 0 selects row 1.
		if (gIndex == 0) {
			gender.setSelectedIndex(0, true);
		} else {
			gender.setSelectedIndex(1, true);
		}

		currentForm.append(gender);
		ChoiceGroup choice = new ChoiceGroup("Hair:", Choice.POPUP, UserProfile.hairColourNames, null);
		choice.setSelectedIndex(hairColour, true);

		currentForm.append(choice);

		TextField city = new TextField("Town/City:", town, 50, TextField.ANY);
		currentForm.append(city);

		ChoiceGroup countryGroup = new ChoiceGroup("Country:", Choice.POPUP, catalog.countryNames, null);

		Item item = countryGroup;
		countryGroup.setSelectedIndex(countryIndex, true);
		item.addCommand(searchCommand);
		item.setItemCommandListener(this);
		currentForm.append(item);

		ChoiceGroup hiddenGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[] { "Contact details hidden online" }, null);
		hiddenGroup.setSelectedIndex(0, hidden);
		currentForm.append(hiddenGroup);
		TextField mobileField = new TextField("My Mobile", mobile, 50, TextField.NUMERIC);
		currentForm.append(mobileField);
		TextField emailField = new TextField("My E-mail", email, 50, TextField.EMAILADDR);
		currentForm.append(emailField);

		currentForm.addCommand(saveCommand);
		currentForm.addCommand(backCommand);

		currentForm.setCommandListener(this);

		screenId = 26;
		display.setCurrent(currentForm);
	}

	/**
	 * Saves About Me. The username must be ASCII letters and digits (an empty one passes the
	 * check), and a country other than row 0 must be chosen. The stored password and id slots are
	 * kept.
	 */
	private void saveProfile(Form form) {
		TextField uname = (TextField) form.get(0);
		String un = uname.getString();

		DateField dob = (DateField) form.get(1);
		Date dobDate = dob.getDate();

		int birthTime = 0;
		if (dobDate != null)
			birthTime = (int) (dobDate.getTime() / 1000L);

		ChoiceGroup gender = (ChoiceGroup) form.get(2);
		byte gIndex = (byte) gender.getSelectedIndex();

		int genderFlag = 0;
		if (gIndex == 1)
			genderFlag = 1;

		ChoiceGroup choice = (ChoiceGroup) form.get(3);
		byte hair = (byte) choice.getSelectedIndex();

		TextField city = (TextField) form.get(4);
		String cityText = city.getString();

		ChoiceGroup countries = (ChoiceGroup) form.get(5);
		short countryIndex = (short) countries.getSelectedIndex();

		ChoiceGroup hidden = (ChoiceGroup) form.get(6);
		boolean contactHidden = hidden.isSelected(0);

		TextField mobile = (TextField) form.get(7);
		String mobileText = mobile.getString();

		TextField emailField = (TextField) form.get(8);
		String email = emailField.getString();

		if (!isAlphanumeric(un, false)) {
			showAlert("Error", "Usernames can only contain alpha-numeric characters.", AlertType.ERROR, false, null, true, this);
		} else if (countryIndex == 0 || countryIndex == -1) {
			showAlert("Error", "Choose a country.", AlertType.ERROR, false, null, true, this);
		} else {
			String pass = "";
			String userId = "";
			String[] credentials = activityLog.getCredentials();

			if (credentials != null) {
				pass = credentials[1];
				userId = credentials[2];
			}

			System.out.println(new StringBuffer().append("user: ").append(un).toString());
			System.out.println(new StringBuffer().append("user: ").append(userId).toString());

			activityLog.storeCredentials(un, pass, userId, true);

			activityLog.saveProfileData(birthTime, (byte) genderFlag, hair, cityText, countryIndex, mobileText, email, contactHidden);

			Displayable d = goBack((short) -1);
			showAlert("Saved", "Information Saved", AlertType.INFO, false, d, true, this);
		}
	}

	/**
	 * Shows body measurements as a list. gender is read before profile.reset(). When no profile is
	 * stored, the gender prompt is shown instead and null is returned.
	 */
	private Displayable showBodyData() {
		boolean noProfile = activityLog.refresh();
		byte gender = profile.gender;

		profile.reset();

		if (noProfile) {
			showGenderPrompt();
			return null;
		}

		// Runs with its last argument true before profile.measurements is read below.
		activityLog.setMeasurement(0.0F, 0.0F, (short) 0, true);

		// a measurement applies to both genders (2) or only to the one given
		byte subsetLength = 0;
		for (byte i = 0; i < UserProfile.measurementGenders.length; i++) {
			if (UserProfile.measurementGenders[i] == 2 || UserProfile.measurementGenders[i] == gender) {
				subsetLength++;
			}
		}

		String[] subset = new String[subsetLength];
		profile.shortValues = new short[subsetLength];

		StringBuffer currentText = new StringBuffer();
		boolean isFilterPassed = false;
		byte index = 0;

		// Uses the same gender filter as the count above, so the rows fill subset exactly, and
		// shortValues keeps each row's measurement index.
		for (byte i = 0; i < UserProfile.measurementNames.length; i++) {
			byte measurementGender = UserProfile.measurementGenders[i];

			if (measurementGender == 2) {
				isFilterPassed = true;
			} else if (measurementGender == 0 && gender == 0) {
				isFilterPassed = true;
			} else if (measurementGender == 1 && gender == 1) {
				isFilterPassed = true;
			}

			if (isFilterPassed) {
				byte unit2 = activityLog.getUnit(i);

				if (unit2 == -1)
					unit2 = profile.defaultUnits[i];

				profile.shortValues[index] = (short) i;

				currentText.append(UserProfile.measurementNames[i]).append(": ");

				// units 11 and 12 are written from all converted parts
				float[] amounts = formatter.toUnitValues(profile.measurements[i + 1], unit2);
				if (unit2 != 12 && unit2 != 11) {
					currentText.append(formatter.format(amounts[0])).append(formatter.unitSymbols[unit2]);
				} else {
					currentText.append(formatter.formatParts(amounts, unit2));
				}

				// Measurement 0 also shows its target, kept at measurements[0], so its row reads
				// the value, then "  target: " and the target.
				if (i == 0) {
					float[] amounts2 = formatter.toUnitValues(profile.measurements[0], unit2);
					currentText.append("  target: ");
					if (unit2 != 12 && unit2 != 11)
						currentText.append(formatter.format(amounts2[0])).append(formatter.unitSymbols[unit2]);
					else
						currentText.append(formatter.formatParts(amounts2, unit2));
				}

				subset[(index++)] = currentText.toString();
				currentText.delete(0, currentText.length());

				isFilterPassed = false;
			}
		}
		Command[] commands = { selectCommand, backCommand };

		currentList = createList("Body Data", subset, new String[] { "person.png" }, commands, false, false, this);

		display.setCurrent(currentList);

		screenId = 28;

		return currentList;
	}

	/**
	 * Builds the edit form for one measurement. saveBodyData and itemStateChanged depend on its
	 * layout: 0 prompt, then the value as one field or as a label and two fields, then for item 0
	 * the target in the same way, then the unit choice (none for item 6).
	 */
	private void showMeasurementForm(byte select) {
		Form form = null;
		String displayValue = "";
		String displayValue2 = "";
		String displayValue3 = "";
		this.pushScreen(this.currentList);
		// lookupShort maps the list row to a measurement index.
		short item = this.profile.lookupShort((short) select);
		byte unit = this.activityLog.getUnit(item);
		this.formatter.getClass();
		if (unit == -1) {
			this.formatter.getClass();
			unit = this.profile.defaultUnits[item];
		}
		// toUnitValues returns the value in the chosen unit, with a second part for units 11 and
		// 12, shown below as In or Lb.
		float[] converted = this.formatter.toUnitValues(this.profile.measurements[item + 1], unit);
		String value1Str = this.formatter.format(converted[0]);
		this.formatter.getClass();
		if (unit != 11) {
			this.formatter.getClass();
			if (unit == 12) {
				displayValue = this.formatter.format(converted[1]);
			}
		} else {
			displayValue = this.formatter.format(converted[1]);
		}
		if (item == 0) {
			float[] convertedTarget = this.formatter.toUnitValues(this.profile.measurements[0], unit);
			displayValue2 = this.formatter.format(convertedTarget[0]);
			this.formatter.getClass();
			if (unit != 11) {
				this.formatter.getClass();
				if (unit == 12) {
					displayValue3 = this.formatter.format(convertedTarget[1]);
				}
			} else {
				displayValue3 = this.formatter.format(convertedTarget[1]);
			}
		}
		this.currentForm = new Form(UserProfile.measurementNames[item]);
		form = this.currentForm;
		form.append("Enter a measurement value:\n");
		StringBuffer sb = new StringBuffer();
		sb.append(UserProfile.measurementNames[item]);
		sb.append(" (");
		sb.append(this.formatter.unitLabels[unit]);
		sb.append("):");
		this.formatter.getClass();
		if (unit == 11 || unit == 12) {
			String hasPoint = "Ft:";
			String partialWeight = "In:";
			this.formatter.getClass();
			if (unit == 12) {
				hasPoint = "St:";
				partialWeight = "Lb:";
			}
			StringItem label = new StringItem("", sb.toString() + "\n");
			label.setFont(javax.microedition.lcdui.Font.getFont(0, 1, 0));
			this.currentForm.append(label);
			// Constraint 5 is DECIMAL.
			this.currentForm.append(new TextField(hasPoint, value1Str, 10, 5));
			this.currentForm.append(new TextField(partialWeight, displayValue, 10, 5));
		} else {
			TextField txtMeasurement = new TextField(sb.toString(), value1Str, 20, 5);
			this.currentForm.append(txtMeasurement);
		}
		if (item == 0) {
			sb.delete(0, sb.length());
			sb.append("Weight Target");
			sb.append(" (");
			sb.append(this.formatter.unitLabels[unit]);
			sb.append("):");
			this.formatter.getClass();
			if (unit == 11 || unit == 12) {
				String hasPoint = "Ft:";
				String partialWeight = "In:";
				this.formatter.getClass();
				if (unit == 12) {
					hasPoint = "St:";
					partialWeight = "Lb:";
				}
				StringItem label = new StringItem("", sb.toString() + "\n");
				label.setFont(javax.microedition.lcdui.Font.getFont(0, 1, 0));
				this.currentForm.append(label);
				this.currentForm.append(new TextField(hasPoint, displayValue2, 10, 5));
				this.currentForm.append(new TextField(partialWeight, displayValue3, 10, 5));
			} else {
				TextField txtWeight = new TextField(sb.toString(), displayValue2, 10, 5);
				this.currentForm.append(txtWeight);
			}
			// Item 0 picks from weightUnits, item 1 from heightUnits, all others but 6 from
			// lengthUnits. saveBodyData must map the index back through the same array.
			this.currentForm.append(this.createUnitChoice((UserProfile.measurementNames[item]), this.profile.weightUnits, unit));

		} else if (item == 1) {
			this.currentForm.append(this.createUnitChoice((UserProfile.measurementNames[item]), this.profile.heightUnits, unit));
		} else if (item != 6) {
			this.currentForm.append(this.createUnitChoice((UserProfile.measurementNames[item]), this.profile.lengthUnits, unit));
		}
		this.currentForm.addCommand(saveCommand);
		this.currentForm.addCommand(backCommand);
		this.currentForm.setItemStateListener(this);
		this.currentForm.setCommandListener(this);
		this.screenId = 29;
		this.display.setCurrent(this.currentForm);

	}

	/**
	 * Lists unitNames for the given units and preselects selectedUnit, or the first unit if it is
	 * absent. Type 1 is EXCLUSIVE.
	 */
	private ChoiceGroup createUnitChoice(String label, byte[] units, byte selectedUnit) {
		String[] items = new String[units.length];
		byte selected = 0;
		for (byte i = 0; i < units.length; ++i) {
			items[i] = this.formatter.unitNames[units[i]];
			if (units[i] == selectedUnit) {
				selected = i;
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append(label);
		sb.append(" Units:");
		ChoiceGroup choice = new ChoiceGroup(sb.toString(), 1, items, null);
		choice.setSelectedIndex(selected, true);
		return choice;
	}

	/**
	 * Walks the form by position. A StringItem at 1 means two fields follow, otherwise one; for
	 * weight the target is read the same way. With a split unit throughout, the fields are at 2,
	 * 3, 5 and 6 and the choice at 7.
	 */
	private void saveBodyData(Form form) {
		short item = this.profile.currentShort;
		int index = 1;
		float value1 = (float) 0;
		float value2 = (float) 0;
		float value1Target = (float) 0;
		float value2Target = (float) 0;
		String value = "";
		if (form.get(1) instanceof StringItem) {
			++index;
			// Blank fields stay 0.
			value = (((TextField) form.get(index++)).getString());
			if (!value.equals("")) {
				value1 = parseNumber(value);
			}
			value = (((TextField) form.get(index++)).getString());
			if (!value.equals("")) {
				value2 = parseNumber(value);
			}
		} else {
			value = (((TextField) form.get(index++)).getString());
			if (!value.equals("")) {
				value1 = parseNumber(value);
			}
		}
		if (item == 0) {
			if (form.get(index) instanceof StringItem) {
				++index;
				value = (((TextField) form.get(index++)).getString());
				if (!value.equals("")) {
					value1Target = parseNumber(value);
				}
				value = (((TextField) form.get(index++)).getString());
				if (!value.equals("")) {
					value2Target = parseNumber(value);
				}
			} else {
				value = (((TextField) form.get(index++)).getString());
				if (!value.equals("")) {
					value1Target = parseNumber(value);
				}
			}

		}
		byte unit;
		// Measurement 6 has no unit choice and is stored with unit 10.
		if (item == 6) {
			this.formatter.getClass();
			unit = 10;
		} else if (item == 0) {
			unit = this.profile.weightUnits[(byte) ((ChoiceGroup) form.get(index)).getSelectedIndex()];
		} else if (item == 1) {
			unit = this.profile.heightUnits[(byte) ((ChoiceGroup) form.get(index)).getSelectedIndex()];
		} else {
			unit = this.profile.lengthUnits[(byte) ((ChoiceGroup) form.get(index)).getSelectedIndex()];
		}
		// combineValues merges the two parts in that unit into one stored value.
		value1 = this.formatter.combineValues(value1, value2, unit);
		value1Target = this.formatter.combineValues(value1Target, value2Target, unit);
		this.activityLog.setMeasurement(value1, value1Target, item, false);
		Displayable screen = this.goBack((short) -1);
		this.showAlert("Body Data Saved", "Information Saved", javax.microedition.lcdui.AlertType.INFO, false, screen, true, this);
	}

	/**
	 * Asks for gender when no profile is stored. Continue on screen 27 reads the choice at item 1.
	 */
	private void showGenderPrompt() {
		Form form = null;
		this.currentForm = new Form("Gender not saved");
		form = this.currentForm;
		form.append("Please enter your gender before continuing:\n");
		ChoiceGroup choice = new ChoiceGroup("Gender:", 1, UserProfile.genderNames, null);
		this.currentForm.append(choice);
		this.currentForm.addCommand(continueCommand);
		this.currentForm.addCommand(backCommand);
		this.currentForm.setCommandListener(this);
		this.screenId = 27;
		this.display.setCurrent(this.currentForm);
	}

	private void applyGenderChoice(Form form, boolean saveToStore) {
		this.profile.gender = (byte) ((ChoiceGroup) form.get(1)).getSelectedIndex();
		if (saveToStore) {
			// The prompt shows only while no profile is stored, so one is saved with the gender.
			this.activityLog.saveProfileData(this.profile.birthTime, this.profile.gender, this.profile.hairColour, this.profile.town, this.profile.countryIndex, this.profile.mobile, this.profile.email, this.profile.contactDetailsHidden);
			// Then rebuilds the body data list.
			this.showBodyData();
		}
	}

	/**
	 * Lists measurement units (cc true hides item 6 for gender 1) and appends a Distance row last,
	 * which showUnitChoice treats as distance.
	 */
	private void showUnitsSettings() {
		try {
			String[] items = { "Distance" };
			this.showSelector("Units Settings", (short) 49, true, true, false);
			this.currentList.append(items[0], Image.createImage("/images/spanner_s.png"));
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Shows the unit choice for a measurement, or for distance (currentShort 10) on the last row,
	 * preselecting the saved unit or the default. The choice is item 2, where saveDisplayUnit
	 * reads it.
	 */
	private void showUnitChoice(String screenName, byte choice, byte numItems) {
		byte[] unitList = null;
		byte selected = 0;
		this.pushScreen(this.currentList);
		this.currentForm = new Form("Choose Unit");
		if (choice == numItems - 1) {
			unitList = this.catalog.distanceUnits;
			this.catalog.getClass();
			this.profile.currentShort = 10;
			selected = this.catalog.defaultDistanceUnit;
		} else {
			this.profile.currentShort = this.profile.lookupShort((short) choice);
			if (this.profile.currentShort == 0) {
				unitList = this.profile.weightUnits;
			} else {
				unitList = this.profile.currentShort == 1 ? this.profile.heightUnits : this.profile.lengthUnits;
			}
			selected = this.profile.defaultUnits[this.profile.currentShort];
		}
		byte unit = this.activityLog.getUnit(this.profile.currentShort);
		this.formatter.getClass();
		if (unit == -1) {
			unit = selected;
		}
		this.currentForm.append("Choose a default display unit for " + screenName);
		this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
		String[] items = new String[unitList.length];
		selected = 0;
		for (byte i = 0; i < unitList.length; ++i) {
			items[i] = this.formatter.unitNames[unitList[i]];
			if (unitList[i] == unit) {
				selected = i;
			}
		}
		ChoiceGroup cg = new ChoiceGroup("Units:", 1, items, null);
		cg.setSelectedIndex(selected, true);
		this.currentForm.append(cg);
		this.screenId = 50;
		this.currentForm.addCommand(saveCommand);
		this.currentForm.addCommand(backCommand);
		this.currentForm.setCommandListener(this);
		this.display.setCurrent(this.currentForm);
	}

	/**
	 * Maps the choice back through the same unit array showUnitChoice used, picked by
	 * currentShort, and saves it.
	 */
	private void saveDisplayUnit(Form form) {
		byte unit;
		short item = this.profile.currentShort;
		int selectedIndex = ((ChoiceGroup) form.get(2)).getSelectedIndex();
		this.catalog.getClass();
		if (item == 10) {
			unit = (byte) this.catalog.distanceUnits[selectedIndex];
		} else if (item == 0) {
			unit = (byte) this.profile.weightUnits[selectedIndex];
		} else if (item == 1) {
			unit = (byte) this.profile.heightUnits[selectedIndex];
		} else {
			unit = (byte) this.profile.lengthUnits[selectedIndex];
		}
		this.activityLog.saveUnit(item, unit);
		this.showAlert("Saved", "Display Unit Saved", javax.microedition.lcdui.AlertType.INFO, false, null, true, this);
	}

	/**
	 * Splits or merges the value fields at offset when the unit choice changes. The compound unit
	 * defaultUnit gets a label and two fields (St/Lb for 12, Ft/In otherwise), and other units get
	 * one field. The choice sits progress items after a single field or 3 × progress after a split
	 * one. Returns the new size.
	 */
	private int updateUnitFields(Form form, int offset, String fieldName, byte[] unitList, byte defaultUnit, byte progress) {
		int unitLocation = offset + progress;
		if (form.get(offset) instanceof StringItem) {
			unitLocation += progress * 2;
		}
		int selectedIndex = ((ChoiceGroup) form.get(unitLocation)).getSelectedIndex();
		String fieldName_2 = formatLabeledValue(fieldName, this.formatter.unitLabels[unitList[selectedIndex]]);
		if (unitList[selectedIndex] == defaultUnit && form.get(offset) instanceof TextField) {
			String hasPoint = "Ft:";
			String partialWeight = "In:";
			this.formatter.getClass();
			if (defaultUnit == 12) {
				hasPoint = "St:";
				partialWeight = "Lb:";
			}
			StringItem label = new StringItem("", fieldName_2 + "\n");
			label.setFont(javax.microedition.lcdui.Font.getFont(0, 1, 0));
			form.set(offset++, label);
			form.insert(offset++, new TextField(hasPoint, "", 10, 5));
			form.insert(offset, new TextField(partialWeight, "", 10, 5));
		} else if (unitList[selectedIndex] != defaultUnit && form.get(offset) instanceof StringItem) {
			form.set(offset++, new TextField(fieldName_2, "", 10, 5));
			form.delete(offset);
			form.delete(offset);
		}
		return form.size();
	}

	/**
	 * Like updateUnitFields, but the choice is at offset and its fields follow it: choosing unit
	 * 12 with the choice at 8 puts a label at 9 and St and Lb at 10 and 11.
	 */
	private int updateUnitFieldsSimple(Form form, int offset, String fieldName, byte[] unitList, byte defaultUnit) {
		int selectedIndex = ((ChoiceGroup) form.get(offset)).getSelectedIndex();
		String fieldName_2 = formatLabeledValue(fieldName, this.formatter.unitLabels[unitList[selectedIndex]]);
		if (unitList[selectedIndex] == defaultUnit && form.get(offset + 1) instanceof TextField) {
			String hasPoint = "Ft:";
			String partialWeight = "In:";
			this.formatter.getClass();
			if (defaultUnit == 12) {
				hasPoint = "St:";
				partialWeight = "Lb:";
			}
			StringItem label = new StringItem("", fieldName_2 + "\n");
			label.setFont(javax.microedition.lcdui.Font.getFont(0, 1, 0));
			form.set(++offset, label);
			form.insert(++offset, new TextField(hasPoint, "", 10, 5));
			form.insert(++offset, new TextField(partialWeight, "", 10, 5));
		} else if (unitList[selectedIndex] != defaultUnit && form.get(offset + 1) instanceof StringItem) {
			form.set(++offset, new TextField(fieldName_2, "", 10, 5));
			form.delete(++offset);
			form.delete(offset);
		}
		return form.size();
	}

	/**
	 * Pushes the profile menu, then screenId 103 makes the alert's OK run resetData.
	 */
	private void confirmReset() {
		this.pushScreen(this.currentList);
		this.showAlert("Reset?", "Are you sure you want to reset? All saved data will be deleted.",
				javax.microedition.lcdui.AlertType.WARNING, true, null, true, this);
		this.screenId = 103;
	}

	/**
	 * Clears all stored data and drops the history, so Back cannot reach screens built from
	 * deleted data.
	 */
	private void resetData() {
		this.activityLog.clearAll();
		this.displayHistory = new Stack();
		this.screenIdHistory = new Stack();
		System.gc();
		this.display.setCurrent(this.buildWelcomeForm());
	}

	/**
	 * Gender and birth time are read before profile.reset(). The activity level choice is inserted
	 * at 1, and OK (110) runs saveProfile(form, true).
	 */
	private void showKcalProjection() {
		this.activityLog.clearCache();
		this.activityLog.setMeasurement(0.0f, 0.0f, (short) 0, true);
		int birthTime = this.profile.birthTime;
		byte gender = this.profile.gender;
		this.profile.reset();
		this.currentForm = (Form) this.createProfileForm("Kcal Projection", birthTime, gender);
		String[] activity = new String[5];
		activity[0] = "Sedentary";
		activity[1] = "Lightly active";
		activity[2] = "Mod. active";
		activity[3] = "Very active";
		activity[4] = "Extremely active";
		ChoiceGroup activityList = new ChoiceGroup("Activity Level:", 1, activity, null);
		this.currentForm.insert(1, activityList);
		this.currentForm.setItemStateListener(this);
		this.currentForm.setCommandListener(this);
		this.currentForm.addCommand(backCommand);
		this.currentForm.addCommand(okCommand);
		this.screenId = 110;
		this.display.setCurrent(this.currentForm);
	}

	/**
	 * Items are 0 prompt, 1 date of birth, 2 spacer, 3 gender, 4 spacer, 5 weight unit, 6 weight,
	 * 7 spacer, 8 height unit and 9 height. The unit choices come before their fields, so
	 * updateUnitFieldsSimple edits them.
	 */
	private Displayable createProfileForm(String formName, int loadYear, byte loadGender) {
		Form form = new Form(formName);
		form.append("Please complete your profile.");
		DateField txtDate = new DateField("Date of birth: ", 1);
		// loadYear is a birth time in seconds; a value of 0 or less shows today.
		if (loadYear > 0) {
			txtDate.setDate(new Date(((long) loadYear) * 1000L));
		} else {
			txtDate.setDate(new Date());
		}
		form.append(txtDate);
		form.append(new Spacer(form.getWidth(), 10));
		ChoiceGroup genderList = new ChoiceGroup("Gender:", 1, UserProfile.genderNames, null);
		if (loadGender == 0) {
			genderList.setSelectedIndex(0, true);
		} else {
			genderList.setSelectedIndex(1, true);
		}
		form.append(genderList);
		form.append(new Spacer(form.getWidth(), 10));
		String weightLabel = formatLabeledValue("Weight", this.formatter.unitLabels[this.profile.defaultUnits[0]]);
		form.append(this.createUnitChoice(UserProfile.measurementNames[0], this.profile.weightUnits, this.profile.defaultUnits[0]));
		form.append(new TextField(weightLabel, "", 10, 5));
		form.append(new Spacer(form.getWidth(), 10));
		String heightLabel = formatLabeledValue("Height", this.formatter.unitLabels[this.profile.defaultUnits[1]]);
		form.append(this.createUnitChoice(UserProfile.measurementNames[1], this.profile.heightUnits, this.profile.defaultUnits[1]));
		form.append(new TextField(heightLabel, "", 10, 5));
		return form;
	}

	/**
	 * Reads the new-profile or kcal form by walking its items, validates the values, then saves
	 * the profile or shows the kcal estimate.
	 */
	private void saveProfile(Form form, boolean isKcalShortcut) {
		// Without the shortcut, items 1–3 are username, town and country, so the DateField
		// is at 4. With the shortcut the activity list at 1 puts it at 2.
		int index = 1;
		int birthTime = 0;
		String username = "";
		String town = "";
		short country = 0;
		float weight = 0.0F;
		float weightPartial = 0.0F;
		float height = 0.0F;
		float partialHeight = 0.0F;
		String param = "";
		if (isKcalShortcut) {
			++index;
		} else {
			++index;
			username = ((TextField) form.get(1)).getString().trim();
			++index;
			town = ((TextField) form.get(2)).getString().trim();
			++index;
			country = (short) ((ChoiceGroup) form.get(3)).getSelectedIndex();
		}
		// Screen 55 reaches this line with index 4, and the kcal form with index 2.
		Date date = ((DateField) form.get(index++)).getDate();
		if (date != null) {
			birthTime = (int) (date.getTime() / 1000L);
		}
		// skip spacer
		++index;
		byte gender = 0;
		if (((ChoiceGroup) form.get(index++)).getSelectedIndex() == 1) {
			gender = 1;
		}
		// skip spacer
		++index;
		// A StringItem after the unit choice means the value is split into two fields.
		byte weightUnit = this.profile.weightUnits[(byte) ((ChoiceGroup) form.get(index++)).getSelectedIndex()];
		if (form.get(index) instanceof StringItem) {
			++index;
			param = (((TextField) form.get(index++)).getString());
			if (!param.equals("")) {
				weight = parseNumber(param);
			}
			param = (((TextField) form.get(index++)).getString());
			if (!param.equals("")) {
				weightPartial = parseNumber(param);
			}
		} else {
			param = (((TextField) form.get(index++)).getString());
			if (!param.equals("")) {
				weight = parseNumber(param);
			}
		}
		// skip spacer
		++index;
		byte heightUnit = this.profile.heightUnits[(byte) ((ChoiceGroup) form.get(index++)).getSelectedIndex()];
		if (form.get(index) instanceof StringItem) {
			++index;
			param = (((TextField) form.get(index++)).getString());
			if (!param.equals("")) {
				height = parseNumber(param);
			}
			param = (((TextField) form.get(index)).getString());
			if (!param.equals("")) {
				partialHeight = parseNumber(param);
			}
		} else {
			param = (((TextField) form.get(index)).getString());
			if (!param.equals("")) {
				height = parseNumber(param);
			}
		}
		// A birth date is always required; the full profile also needs a town and a username.
		if (birthTime == 0 || !isKcalShortcut && (town.equals("") || username.equals(""))) {
			this.showAlert("Error", "Please enter all values", javax.microedition.lcdui.AlertType.ERROR, false, null, true, this);
			return;
		}
		// Weight must be non-zero except for unit 12, where only both parts zero are refused, so 0
		// St 5 Lb passes. Height follows the same rule with unit 11.
		if (weight == (float) 0) {
			this.formatter.getClass();
			if (weightUnit != 12) {
				this.showAlert("Error", "Please enter all values", javax.microedition.lcdui.AlertType.ERROR, false, null, true, this);
				return;
			}
		}
		if (height == 0.0f) {
			this.formatter.getClass();
			if (heightUnit != 11) {
				this.showAlert("Error", "Please enter all values", javax.microedition.lcdui.AlertType.ERROR, false, null, true, this);
				return;
			}
		}
		if (weight == 0.0f && weightPartial == 0.0f) {
			this.formatter.getClass();
			if (weightUnit == 12) {
				this.showAlert("Error", "Please enter all values", javax.microedition.lcdui.AlertType.ERROR, false, null, true, this);
				return;
			}
		}
		if (height == 0.0f && partialHeight == 0.0f) {
			this.formatter.getClass();
			if (heightUnit == 11) {
				this.showAlert("Error", "Please enter all values", javax.microedition.lcdui.AlertType.ERROR, false, null, true, this);
				return;
			}
		}
		if (!isKcalShortcut && !this.isAlphanumeric(username, false)) {
			this.showAlert("Error", "Usernames can only contain alpha-numeric characters.", javax.microedition.lcdui.AlertType.ERROR, false, null,
					true, this);
			return;
		}
		if (!isKcalShortcut && country == 0) {
			this.showAlert("Error", "Choose a country.", javax.microedition.lcdui.AlertType.ERROR, false, null, true, this);
			return;
		}
		// combineValues joins the parts into one value in that unit.
		weight = this.formatter.combineValues(weight, weightPartial, weightUnit);
		height = this.formatter.combineValues(height, partialHeight, heightUnit);
		if (isKcalShortcut) {
			this.formatter.getClass();
			// Height is converted to centimetres for the BMR calculation only on this path.
			// saveNewProfile gets it in metres.
			height = UnitConverter.convert(height, (byte) 0, true);
			// The activity level is item 1 on the kcal form.
			byte activity = (byte) ((ChoiceGroup) form.get(1)).getSelectedIndex();
			this.showKcalResult(birthTime, gender, weight, height, activity);
			return;
		}
		this.saveNewProfile(username, town, country, birthTime, gender, weight, height);
	}

	/**
	 * Multiplies the BMR by the factor of the chosen level 0 to 4: 1500 at level 2 gives 1500 ×
	 * 1.55 = 2325 kcal.
	 */
	private void showKcalResult(int birthTime, byte gender, float weight, float height, byte activity) {
		double bmr = UserProfile.basalMetabolicRate(gender, weight, height, UserProfile.ageFromBirthTime(birthTime));
		double[] activityLevels = { 1.2, 1.375, 1.55, 1.725, 1.9 };
		bmr *= activityLevels[activity];
		String kcals = this.formatter.format(bmr);
		this.showAlert("Kcal Projection", "Your estimated kcal expenditure is " + kcals + "kcal", javax.microedition.lcdui.AlertType.INFO, false,
				null, true, this);
	}

	/**
	 * Saves the caller's screen id, pushes its form and shows a country search (132) whose field
	 * is item 1.
	 */
	public final void showCountrySearch() {
		this.countryFormScreenId = this.screenId;
		this.pushScreen((Displayable) this.currentForm);
		Form searchForm = new Form("Search");
		searchForm.append("Enter a country name and press Search");
		TextField field = new TextField("Search:", "", 50, 0);
		searchForm.append(field);
		searchForm.addCommand(searchCommand);
		searchForm.addCommand(backCommand);
		searchForm.setCommandListener(this);
		this.currentForm = searchForm;
		this.screenId = 132;
		this.display.setCurrent(searchForm);
	}

	/**
	 * Filters the country names; empty text gives a warning without a push. The results list (133)
	 * goes to the dispatcher when the search came from screen 124, and to this controller
	 * otherwise.
	 */
	private void performSearch(Form searchForm) {
		String search = ((TextField) searchForm.get(1)).getString().trim();
		String[] listData = null;
		String[] listImages = null;
		Command[] commands = null;
		if (search.equals("")) {
			this.showAlert("Error", "Please enter a country", javax.microedition.lcdui.AlertType.WARNING, false, null, true, this);
			return;
		}
		this.pushScreen((Displayable) this.currentForm);
		listData = this.catalog.filterNames(search, this.catalog.countryNames);
		if (listData == null || listData.length == 0) {
			listData = new String[1];
			listData[0] = "No items found";
			commands = new Command[1];
			commands[0] = backCommand;
		} else {
			listImages = new String[1];
			listImages[0] = "circle_s.png";
			commands = new Command[2];
			commands[0] = selectCommand;
			commands[1] = backCommand;
		}
		CommandListener listener = this;
		if (this.countryFormScreenId == 124) {
			listener = this.dispatcher;
		}
		this.currentList = this.createList("Results", listData, listImages, commands, false, false, listener);
		this.screenId = 133;
		this.display.setCurrent(this.currentList);
	}

	private void selectCountryResult(short selected) {
		// goBack to the saved id returns the profile form.
		Form form = (Form) this.goBack((short) this.countryFormScreenId);
		// The country ChoiceGroup is at index 5 on most forms and at 3 on screen 55. searchResultIndices
		// maps a result to its position in that group.
		int index = 5;
		if (this.countryFormScreenId == 55) {
			index = 3;
		}
		ChoiceGroup selector = (ChoiceGroup) form.get(index);
		selector.setSelectedIndex((int) this.catalog.searchResultIndices[selected], true);
	}
	
	
/**
 * The six rows go to onAnalysisSelected via screen 9.
 */
private void showAnalysisMenu()
	{
		String[] elements = new String[] { "Food Diary", "Nutrient Intake", "Activity Diary", "Activity Totals", "Body Data", "kCal Projection" };
		String[] icons = new String[] { "12.png", "14.png", "ball_s.png", "ball_s.png", "person.png", "binoc_s.png" };
		Command[] commands = new Command[] { selectCommand, backCommand };
		currentList = createList("Analysis", elements, icons, commands, false, false, this);
		screenId = 9;
		display.setCurrent(currentList);
	}

	/**
	 * Row 4 opens body data with a BMI row added, and row 5 opens the kcal form; indexes past 5
	 * only push.
	 */
	private void onAnalysisSelected(byte index)
	{
		pushScreen(currentList);
		switch(index)
		{
			case 0:
				showDiaryList((byte)0);
				break;
			case 1:
				showSearchableList("Nutrients", (short)11);
				break;
			case 2:
				showDiaryList((byte)1);
				break;
			case 3:
				showActivityList("Activities", (short)24);
				break;
			case 4:
				showSelector("Body Data", (short)30, false, false, true);
				break;
			case 5:
				showKcalProjection();
		}
	}

	/**
	 * Lists diary days as "dd/mm/yyyy (n items)", or a Back-only form when none exist. Food uses
	 * screen 10 and activity 22, and their rows open that day's entries.
	 */
	private Displayable showDiaryList(byte type)
	{
		// loadDiaryDays fills the diaryDates and diaryItemCounts read below.
		boolean ok = activityLog.loadDiaryDays(type, 0);
		Displayable form = null;
		String str = "";
		byte screen = 0;
		if(type == 0)
		{
			str = "Food Diary";
			screen = (byte)10;
		}
		else if(type == 1)
		{
			str = "Activity Diary";
			screen = (byte)22;
		}
		int len = 0;
		if(ok && catalog.diaryDates != null)
			len = catalog.diaryDates.length;
		if(len == 0)
		{
			String text = "";
			if(type == 0)
				text = "No Foods have been saved.";
			else if(type == 1)
				text = "No Activities have been saved.";
			currentForm = null;
			currentForm = new Form(str);
			currentForm.append(text);
			currentForm.addCommand(backCommand);
			currentForm.setCommandListener(this);
			display.setCurrent(currentForm);
			form = currentForm;
		}
		else
		{
			String[] elements = new String[len];
			StringBuffer buffer = new StringBuffer();
			for(short i = 0; i < catalog.diaryDates.length; i++)
			{
				buffer.append(formatDate(catalog.diaryDates[i], true, false));
				buffer.append(" (");
				buffer.append(catalog.diaryItemCounts[i]);
				buffer.append(" items)");
				elements[i] = buffer.toString();
				buffer.delete(0, buffer.length());
			}
			Command[] commands = new Command[] { selectCommand, backCommand };
			currentList = createList(str, elements, null, commands, false, false, this);
			display.setCurrent(currentList);
			screenId = (short)screen;
			form = currentList;
		}
		return form;
	}

	/**
	 * Lists one day's entries. Food rows read "HH:MM name: count (grams)", and activity rows give
	 * kcal, minutes and distance in the display unit.
	 */
	private Displayable showDiaryEntries(byte index, boolean push, byte type)
	{
		if(push)
			pushScreen(currentList);
		byte screen = 0;
		String str = "";
		if(type == 0)
		{
			str = "Food Diary";
			screen = (byte)12;
		}
		else if(type == 1)
		{
			str = "Activity Diary";
			screen = (byte)23;
		}
		boolean ok = activityLog.loadDiaryEntries(index, type, null);
		StringBuffer buffer = new StringBuffer();
		int len = 0;
		// Entries are listed only when loadDiaryEntries returns false.
		if(!ok && catalog.entryTimes != null)
			len = catalog.entryTimes.length;
		Command[] commands = null;
		String[] elements;
		if(len > 0)
		{
			elements = new String[len];
			for(short i = 0; i < catalog.entryTimes.length; i++)
			{
				buffer.append(formatTime(catalog.entryTimes[i], true));
				buffer.append(" ");
				buffer.append(catalog.getItemName(catalog.entryIds[i], catalog.entryKinds[i], false, type, false));
				buffer.append(": ");
				if(type == 0)
				{
					buffer.append(formatter.format(catalog.entryAmounts[i]));
					buffer.append(" (");
					buffer.append(formatter.format(catalog.entryQuantities[i]));
					if(FoodDatabase.isLiquid(catalog.entryKinds[i]))
						buffer.append("ml");
					else
						buffer.append("g");
					buffer.append(")");
				}
				else if(type == 1)
				{
					buffer.append(formatter.format(catalog.entryAmounts[i]));
					buffer.append("kcal ");
					buffer.append(formatter.format(catalog.entryQuantities[i]));
					buffer.append("mins ");
					byte defaultUnit = activityLog.getUnit(10);
					byte unit = defaultUnit;
					if(defaultUnit == -1)
						unit = catalog.defaultDistanceUnit;
					float dist = UnitConverter.convert(catalog.entryDistances[i], unit, true);
					buffer.append(formatter.format(dist));
					buffer.append(formatter.unitLabels[unit]);
					buffer.append(" ");
				}
				elements[i] = buffer.toString();
				buffer.delete(0, buffer.length());
			}
			commands = new Command[] { deleteCommand, editCommand, selectCommand, backCommand };
			screenId = (short)screen;
		}
		else
		{
			elements = new String[] { "No items in diary" };
			commands = new Command[] { backCommand };
			// The placeholder gets id -1, which no Select case handles.
			screenId = -1;
		}
		currentList = this.createList(str, elements, null, commands, false, false, this);
		display.setCurrent(currentList);
		return currentList;
	}

	/**
	 * Shows a food entry: combined foods sum their parts, catalog foods scale their per-100
	 * values, and the user's own foods show no nutrients.
	 */
	private void showFoodConsumed(byte itemIndex)
	{
		pushScreen(currentList);
		currentForm = new Form("Food Consumed");
		String str = catalog.getItemName(catalog.entryIds[itemIndex], catalog.entryKinds[itemIndex], false, (byte)0, false);
		StringItem item = new StringItem("", str + "\n");
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		currentForm.append(item);
		currentForm.append(new Spacer(currentForm.getWidth(), 4));
		item = new StringItem("How Many: ", formatter.format((catalog.entryAmounts[itemIndex])) + "\n");
		currentForm.append(item);
		String unit = "g";
		if(FoodDatabase.isLiquid(catalog.entryKinds[itemIndex]))
			unit = "ml";
		item = new StringItem("Quantity: ", formatter.format(catalog.entryQuantities[itemIndex]) + unit + "\n");
		currentForm.append(item);
		item = new StringItem("Time: ", formatTime(catalog.entryTimes[itemIndex], true) + "\n");
		currentForm.append(item);
		float[] nutrients = null;
		boolean quick = true;
		// Negative ids with kind -2 are composed foods whose parts are loaded first
		if(catalog.entryIds[itemIndex] < 0 && catalog.entryKinds[itemIndex] == -2)
		{
			// loadCustomFood must run before appendFoodParts and computeNutrients, since both read
			// the parts it loads. Swapping the order would show or sum stale parts.
			activityLog.queryItems("", (byte)0, null, null, null, catalog.entryIds[itemIndex], true, false, false, false);
			appendFoodParts(currentForm);
			nutrients = this.computeNutrients(catalog.entryAmounts[itemIndex]);
			quick = false;
		}
		else if(catalog.entryIds[itemIndex] > 0)
		{
			float[] baseNutrients = catalog.loadNutrients(catalog.entryIds[itemIndex]);
			nutrients = this.scaleNutrients(baseNutrients, catalog.entryAmounts[itemIndex], catalog.entryQuantities[itemIndex]);
			quick = false;
		}
		// The totals are already scaled, so quick is false and appendNutrientValues shows them as
		// stored.
		if(nutrients != null)
			appendNutrientValues(currentForm, nutrients, catalog.entryAmounts[itemIndex] * catalog.entryQuantities[itemIndex], unit, quick);
		currentForm.addCommand(backCommand);
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}

	/**
	 * Shows an activity entry, with its distance converted to the display unit.
	 */
	private void showActivityDetail(byte index)
	{
		pushScreen(currentList);
		currentForm = new Form("Activity");
		String str = catalog.getItemName(catalog.entryIds[index], catalog.entryKinds[index], false, (byte)1, false);
		StringItem item = new StringItem("", str + "\n");
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		currentForm.append(item);
		currentForm.append(new Spacer(currentForm.getWidth(), 4));
		byte defaultUnit = activityLog.getUnit(10);
		byte unit = defaultUnit;
		if(defaultUnit == -1)
			unit = catalog.defaultDistanceUnit;
		float dist = UnitConverter.convert(catalog.entryDistances[index], unit, true);
		item = new StringItem("Cals Burned; ", formatter.format(catalog.entryAmounts[index]) + "kcal\n");
		currentForm.append(item);
		item = new StringItem("Duration: ", formatter.format(catalog.entryQuantities[index]) + "min\n");
		currentForm.append(item);
		item = new StringItem("Distance: ", formatter.format(dist) + formatter.unitLabels[unit] + "\n");
		currentForm.append(item);
		item = new StringItem("Time: ", formatTime(catalog.entryTimes[index], true) + "\n");
		currentForm.append(item);
		currentForm.addCommand(backCommand);
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}

	/**
	 * Deletes a food entry. On success it removes the entry's nutrients from the day totals,
	 * reloads the day, drops the row and returns to the entry list (12).
	 */
	private void deleteFoodEntry(byte index)
	{
		boolean ok = activityLog.deleteFoodEntry(catalog.entryAmounts[index], catalog.entryQuantities[index], catalog.entryTimes[index], catalog.entryIds[index], catalog.entryKinds[index]);
		if(ok)
		{
			if(catalog.entryIds[index] > 0)
			{
				float[] baseNutrients = catalog.loadNutrients(catalog.entryIds[index]);
				float[] scaled = this.scaleNutrients(baseNutrients, catalog.entryAmounts[index], catalog.entryQuantities[index]);
				activityLog.removeNutrientTotals(scaled, currentList.size() - 1);
			}
			else if(catalog.entryIds[index] < 0 && catalog.entryKinds[index] == -2)
			{
				activityLog.queryItems("", (byte)0, null, null, null, catalog.entryIds[index], true, false, false, false);
				float[] nutrients = this.computeNutrients(catalog.entryAmounts[index]);
				activityLog.removeNutrientTotals(nutrients, currentList.size() - 1);
			}
			activityLog.loadDiaryEntries((byte)catalog.selectedDay, (byte)0, null);
		}
		if(ok)
			currentList.delete(index);
		// confirmDelete pushed this list, so goBack pops it and the list is shown again.
		goBack((short)-1);
		display.setCurrent(currentList);
		screenId = (short)12;
	}

	/**
	 * Works like deleteFoodEntry, except only catalog activities (id 0 or above) subtract from the
	 * totals.
	 */
	private void deleteActivityEntry(byte index)
	{
		boolean ok = activityLog.deleteActivityEntry(catalog.entryAmounts[index], catalog.entryQuantities[index], catalog.entryDistances[index], catalog.entryTimes[index], catalog.entryIds[index], catalog.entryKinds[index]);
		if(ok)
		{
			if(catalog.entryIds[index] >= 0)
				activityLog.removeActivityTotals(catalog.entryAmounts[index], catalog.entryQuantities[index], catalog.entryDistances[index], currentList.size() - 1);
			activityLog.loadDiaryEntries((byte)catalog.selectedDay, (byte)1, null);
		}
		if(ok)
			currentList.delete(index);
		goBack((short)-1);
		display.setCurrent(currentList);
		screenId = (short)23;
	}

	/**
	 * Builds the summary from body data, today's and average nutrients, then activities. The
	 * balance is intake minus burned: 2100 - 400 gives "+1700kcal".
	 */
	private void showSummary()
	{
		float calsSoFar = 0.0f;
		float calsBurnedSoFar = 0.0f;
		currentForm = new Form("Summary");
		addBodyDataItems(currentForm);
		currentForm.append(new Spacer(currentForm.getWidth(), 10));
		int date = activityLog.getToday();
		calsSoFar = addNutrientItems(currentForm, date);
		currentForm.append(new Spacer(currentForm.getWidth(), 10));
		calsBurnedSoFar = addActivityItems(currentForm, date);
		float balance = calsSoFar - calsBurnedSoFar;
		String balStr = formatter.format(balance) + "kcal\n";
		if(balance > 0)
			balStr = "+" + balStr;
		// Index 3 follows the Body Data heading and the weight and BMI rows.
		currentForm.insert(3, new StringItem("Kcal Balance: ", balStr));
		currentForm.addCommand(backCommand);
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}

	/**
	 * formatMeasurements gives weight at 0 and BMI at 1, and empty strings show "no value".
	 */
	private void addBodyDataItems(Form form)
	{
		String noData = "no value";
		String line = "";
		String[] values = profile.formatMeasurements();
		StringItem item = new StringItem("", "Body Data\n");
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
		form.append(item);
		line = values[0];
		if(line.equals(""))
			line = noData;
		line += "\n";
		item = new StringItem("Current Weight: ", line);
		form.append(item);
		line = values[1];
		if(line.equals(""))
			line = noData;
		line += "\n";
		item = new StringItem("Current BMI: ", line);
		form.append(item);
	}

	/**
	 * Collects the first four nutrients: names, units, averages (zeros when there are none), and
	 * today's totals, found by matching totalDates to sinceDate after each loadMeasurements.
	 */
	private Object[] collectNutrientData(int sinceDate)
	{
		byte[] trackedIds = new byte[] {0, 1, 2, 3};
		byte n = (byte)trackedIds.length;
		float[] totals = new float[n];
		String[] names = new String[n];
		String[] units = new String[n];
		float[] averages = activityLog.getAverages(null, null, true, (byte)2);
		if(averages == null)
			averages = new float[n];
		// A nutrient with no row for today stays 0.
		for(int i = 0; i < n; i++)
		{
			names[i] = catalog.nutrientNames[trackedIds[i]];
			units[i] = catalog.nutrientUnits[trackedIds[i]];
			boolean found = activityLog.loadMeasurements((short)(trackedIds[i]), (byte)2, false);
			if(found)
			{
				for(byte j = 0; j < catalog.totalDates.length; j++)
				{
					if(catalog.totalDates[j] == sinceDate)
					{
						totals[i] = catalog.totalValues[j];
						break;
					}
				}
			}
		}
		Object[] tuple = new Object[] { names, totals, averages, units, trackedIds };
		return tuple;
	}

	private float addNutrientItems(Form form, int sinceDate)
	{
		float caloriesToday = 0.0f;
		Object[] tuple = collectNutrientData(sinceDate);
		String[] names = (String[])tuple[0];
		float[] todayValues = (float[])tuple[1];
		float[] avgValues = (float[])tuple[2];
		String[] units = (String[])tuple[3];
		byte[] ids = (byte[])tuple[4];
		byte n = (byte)names.length;
		StringItem item = new StringItem("", "Nutrients\n");
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
		form.append(item);
		for(int i = 0; i < n; i++)
		{
			item = new StringItem("", names[i] + ":\n");
			item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			form.append(item);
			form.append(new StringItem("", formatLine("Today", todayValues[i], units[i])));
			form.append(new StringItem("", formatLine("Avg", avgValues[i], units[i])));
			// Nutrient 0 today is the intake side of the kcal balance.
			if(ids[i] == 0)
				caloriesToday = todayValues[i];
		}
		return caloriesToday;
	}

	/**
	 * Shows the first two activity totals for today and on average, and returns total 0 for today
	 * as kcal burned.
	 */
	private float addActivityItems(Form form, int sinceDate)
	{
		float caloriesBurnedToday = 0.0f;
		float[] avgActivities = activityLog.getAverages(null, null, true, (byte)3);
		StringItem item = new StringItem("", "Activities\n");
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
		form.append(item);
		float[] activityBurned = new float[2];
		for(int i = 0; i < 2; i++)
		{
			item = new StringItem("", FoodDatabase.activityTotalNames[i] + ":\n");
			item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			form.append(item);
			boolean found = activityLog.loadMeasurements((short)i, (byte)3, false);
			if(found)
			{
				for(byte j = 0; j < catalog.totalDates.length; j++)
				{
					if(catalog.totalDates[j] == sinceDate)
					{
						activityBurned[i] = catalog.totalValues[j];
						break;
					}
				}
			}
			if(i == 0)
				caloriesBurnedToday = activityBurned[0];
			form.append(new StringItem("", formatLine("Today", activityBurned[i], FoodDatabase.activityTotalLabels[i])));
			float val = 0.0f;
			
			if(avgActivities == null)
				val = 0.0f;
			else
				val = avgActivities[i];
			form.append(new StringItem("", formatLine("Avg", val, FoodDatabase.activityTotalLabels[i])));
		}
		return caloriesBurnedToday;
	}

	/**
	 * "Today", 1850 and "kcal" give "Today: 1850kcal".
	 */
	private String formatLine(String label, float value, String units)
	{
		StringBuffer line = new StringBuffer();
		line.append(label);
		line.append(": ");
		line.append(formatter.format(value));
		line.append(units);
		line.append("\n");
		return line.toString();
	}

	/**
	 * The three rows go to onChartSelected via screen 45.
	 */
	private void showChartsMenu()
	{
		String[] elements = new String[] { "Nutrient Intake", "Activity Totals", "Body Data" };
		String[] icons = new String[] { "14.png", "ball_s.png", "person.png" };
		Command[] commands = new Command[] { selectCommand, backCommand };
		currentList = this.createList("Charts", elements, icons, commands, false, false, this);
		screenId = (byte)45;
		display.setCurrent(currentList);
	}

	private void onChartSelected(byte index)
	{
		pushScreen(currentList);
		switch(index)
		{
			case 0:
				showSearchableList("Nutrient Chart", (short)46);
				break;
			case 1:
				showActivityList("Activity Totals Chart", (short)47);
				break;
			case 2:
				showSelector("Body Data Chart", (short)48, false, false, true);
		}
	}

	/**
	 * Shows up to seven values as a chart, oldest first; when showNums is false, no values or
	 * labels are passed. The largest value and goodValue are also formatted, in parts for units 11
	 * and 12, or converted when convert is set.
	 */
	private void showChart(String title, float[] values, int[] dates, String unit, byte mode, float goodValue, boolean showNums, boolean convert)
	{
		short num = 0;
		float[] vals = null;
		String[] labels = null;
		float val3 = 0.0f;
		String val1 = "";
		String val2 = "";
		if(showNums)
		{
			// Reverse into chronological order, then fit into seven slots padded at the front
			float[] values2 = new float[values.length];
			int[] dates2 = new int[values.length];
			num = (short)(values.length - 1);
			for(int i = 0; i < values.length; i++)
			{
				values2[num] = values[i];
				dates2[num] = dates[i];
				num--;
			}
			// Exactly seven values are used as they are.
			if(values2.length == 7)
			{
				vals = values2;
				labels = new String[7];
				for(int i = 0; i < 7; i++)
				{
					labels[i] = formatDate(dates2[i], false, false);
				}
			}
			else
			{
				vals = new float[7];
				labels = new String[7];
				num = 6;
				int count = values2.length;
				// When there are more than seven values, only the last seven after reversal are
				// kept, which are the newest ones. The empty slots at the front show 0 with the
				// label "-".
				if(count > 7)
					count = (byte)7;
				// Fills slots from 6 downward: three values land in slots 4 to 6, and slots 0 to 3
				// get 0 and "-".
				for(int i = values2.length - 1; i >= values2.length - count; i--)
				{
					vals[num] = values2[i];
					labels[num] = formatDate(dates2[i], false, false);
					num--;
				}
				while(num >= 0)
				{
					vals[num] = 0.0f;
					labels[num] = "-";
					num--;
				}
			}
			// val3 is the largest value and starts from 0, so an all-negative chart shows 0 as its
			// top.
			for(int i = 0; i < vals.length; i++)
			{
				if(vals[i] > val3)
					val3 = vals[i];
			}
			float[] floats = null;
			if(mode == 12 || mode == 11)
			{
				floats = formatter.toUnitValues(val3, mode);
				val1 = formatter.formatParts(floats, mode);
				floats = formatter.toUnitValues(goodValue, mode);
				val2 = formatter.formatParts(floats, mode);
			}
			else if(convert)
			{
				float val = UnitConverter.convert(val3, mode, true);
				val1 = formatter.format(val);
				val = UnitConverter.convert(goodValue, mode, true);
				val2 = formatter.format(val);
			}
			else
			{
				val1 = formatter.format(val3);
				val2 = formatter.format(goodValue);
			}
		}
		ChartScreen chartScreen = new ChartScreen(this);
		chartScreen.setChart(title + " (" + unit + ")", vals, labels, goodValue, showNums, unit, val3, val1, val2, this);
		display.setCurrent(chartScreen);
	}

	/**
	 * Lists all nutrients or only the key ones, and Select goes to showNutrientChoice via the
	 * given screen id.
	 */
	private void showSearchableList(String title, short screenId)
	{
		Command[] commands = new Command[] { selectCommand, backCommand };
		String[] nutrients = null;
		if(filtered)
			nutrients = catalog.getFilteredNutrientNames();
		else
			nutrients = catalog.nutrientNames;
		currentList = this.createList(title, nutrients, new String[] { "14.png" }, commands, false, false, this);
		if(!filtered)
		{
			try
			{
				// The unfiltered list has "Search..." inserted at position 0, which shifts every
				// nutrient down by one. That is why showNutrientChoice subtracts 1. If the icon cannot
				// be loaded, the list is shown without the search row.
				currentList = insertListItem(currentList, 0, "Search...", Image.createImage("/images/binoc_s.png"), false);
			}
			catch(IOException ioe)
			{
			}
		}
		display.setCurrent(currentList);
		this.screenId = screenId;
	}

	private void showNutrientChoice(byte index, boolean asChart)
	{
		// Filtered lists have no search row, so the index maps straight through
		// keyNutrientIndexes.
		if(filtered)
			showValues((short)FoodDatabase.keyNutrientIndexes[index], catalog.nutrientNames, catalog.nutrientUnits, (byte)2, false, asChart);
		else
		{
			if(index == 0)
				this.showSearchForm((byte)2, false, asChart, false, false, false, false);
			else
				showValues((short)(byte)(index - 1), catalog.nutrientNames, catalog.nutrientUnits, (byte)2, false, asChart);
		}
	}

	/**
	 * Row 0 is the results header, and row r maps through searchResultIndices[r - 1].
	 */
	private void showNutrientSearchChoice(byte index, boolean asChart)
	{
		if(index > 0)
			showValues(catalog.searchResultIndices[index - 1], catalog.nutrientNames, catalog.nutrientUnits, (byte)2, false, asChart);
	}
	


	/**
	 * Lists the activity total names under the given screen id.
	 */
	private void showActivityList(String title, short screenId2)
	{
		Command[] commands = new Command[] { selectCommand, backCommand };
		currentList = this.createList(title, FoodDatabase.activityTotalNames, new String[] { "ball_s.png" }, commands, false, false, this);
		display.setCurrent(currentList);
		this.screenId = screenId2;
	}

  /**
   * Builds the measurement picker for the current gender. Items of measurementGenders 2 are shared
   * by both genders; items with 0 or 1 appear only when they match the gender. profile.shortValues[row]
   * keeps the measurement index for each row so a selection can be mapped back. The gender is read
   * before profile.reset() because the reset may clear it.
   */
  private void showSelector(String title, short screenId, boolean cc, boolean addAll, boolean getBMI) {
	  int index, i;
	  String[] selections;
	  
	  // init vars used for rebuilding list of selections
	  activityLog.refresh();
	  byte origGender = profile.gender;
	  profile.reset();
	  short totalItems = 0;
	  
	  // find no of items to display
	  for (i = 0; i < UserProfile.measurementGenders.length; i++) {
		  if(UserProfile.measurementGenders[i] == 2 || UserProfile.measurementGenders[i] == origGender) {
			  totalItems++;
		  }
	  }
	  // item 6 is left out for gender 1 when cc is set
	  if(origGender == 1 && cc) {
		  totalItems--;
	  }
	  //add extra item for BMI
	  if (getBMI) {
		  totalItems++;
	  }
	  selections = new String[totalItems];
	  profile.shortValues = new short[totalItems];

	  // build menu items for selector form
	  StringBuffer vars = new StringBuffer();
	  index = 0;
	  boolean addIt = false;
	  for (i = 0; i < UserProfile.measurementNames.length; i++) {
		  byte measurementGender = UserProfile.measurementGenders[i];
		  if (measurementGender == 2) {
			  addIt = true;
		  } else if (measurementGender == 0 && origGender == 0) {
			  addIt = true;
		  } else if (measurementGender == 1 && origGender == 1) {
			  addIt = true;
			  // item 6 is not added when cc is set
			  if (i == 6 && cc) {
				  addIt = false;
			  }
		  }
		  
		  if (addIt) {
			  // add name to list and store index
			  profile.shortValues[index] = (short)i;
			  selections[index++] = UserProfile.measurementNames[i];
			  addIt = false;
		  }
	  }
	  // The BMI row records 8, which showValues treats as BMI.
	  if (getBMI) {
		  selections[index] = "BMI";
		  profile.shortValues[index] = 8;
	  }
	  String[] icons = new String[] { "person.png" };
	  Command[] commands = new Command[2];
	  commands[0] = backCommand;
	  // Both branches add Select; cc only changes the icon.
	  if (cc) {
		  commands[1] = selectCommand;
		  icons[0] = "spanner_s.png";
	  } else {
		  commands[1] = selectCommand;
	  }
	  currentList = createList(title, selections, icons, commands, false, false, this);
	  display.setCurrent(currentList);
	  this.screenId = screenId;
  }

  /**
   * Shows the stored values of one item as text or as a chart. daily true reads profile readings
   * per measurement, and false reads catalog totals per period.
   */
  private void showValues(short id, String[] measureNames, String[] unitNames, byte period, boolean daily, boolean graph) {
	  short index = id;
	  pushScreen(this.currentList);
	  float average = 0f;
	  String label = "";
	  boolean hasUnit = false;
	  
	  // A daily row maps through shortValues: index becomes the measurement and id one more, so
	  // row 2 holding 4 gives index 4 and id 5.
	  if (daily) {
		  id = (short)(profile.shortValues[id] + 1);
		  index = profile.shortValues[index];
	  }
	  
	  boolean retrieved = false;
	  // This is true only for BMI (8) when daily, which skips the single load.
	  if (index == 8 && (index != 8 || daily)) {
		  if (daily) {
			  label = "BMI";
		  }
	  } else {
		  retrieved = this.activityLog.loadMeasurements(id, period, daily);
		  label = measureNames[index];
	  }
	  int[] timestamps = null;
	  float[] values = null;
	  String units = null;
	  byte priUnit = 10;
	  
	  if (daily) {
		  // use daily values
		  timestamps = this.profile.readingDays;
		  values = this.profile.readings;
		  if (index != 8) {
			  priUnit = this.activityLog.getUnit(index);
			  if (priUnit == -1) {
				  priUnit = this.profile.defaultUnits[index];
			  }
			  hasUnit = true;
		  }
		  if (index == 0) {
			  //show latest profile data for weight
			  if (this.profile.readings != null && values.length != 0) {
				  // The weights are copied before slot 0 is loaded, because that load replaces
				  // profile.readings; readings[0] from it is the weight target shown after each
				  // value.
				  values = new float[this.profile.readings.length];
				  for (short i = 0; i < values.length; i++) {
					  values[i] = this.profile.readings[i];
				  }
				  this.activityLog.loadMeasurements((short)0, period, daily);
				  if (this.profile.readings != null) {
					  average = this.profile.readings[0];
				  }
			  }
		  } else if (index == 8) {
			  float[] weightValues = null;
			  int[] weightDays = null;
			  
			  // get latest profile data for weight 
			  boolean haveWeight = this.activityLog.loadMeasurements((short)1, period, daily);
			  if (haveWeight) {
				  weightValues = this.profile.readings;
				  weightDays = this.profile.readingDays;
			  }
			  
			  // get latest profile data for height 
			  float[] heightValues = null;
			  int[] heightDays = null;
			  boolean haveHeight = this.activityLog.loadMeasurements((short)2, period, daily);
			  if (haveHeight) {
				  heightValues = this.profile.readings;
				  heightDays = this.profile.readingDays;
			  }
			  
			  // calc and show latest BMI
			  if (haveWeight && haveHeight) {
				  retrieved = true;
				  values = new float[weightValues.length];
				  for (byte i = 0; i < weightValues.length; i++) {
					  // A weight takes the latest non-zero height of its day or before (the days are
					  // newest first). For example 70 and 1.75 give 70 / 3.0625, about 22.9. A weight
					  // with no such height shows 0 so the list stays aligned with the weight days.
					  for (byte j = 0; j < heightValues.length; j++) {
						  if (heightDays[j] <= weightDays[i] && heightValues[j] != 0) {
							  values[i] = weightValues[i] / (heightValues[j] * heightValues[j]);
							  break;
						  }
					  }
				  }
			  }
			  // The rows are the weight days. Unit index 10 is used for BMI.
			  timestamps = weightDays;
			  priUnit = 10;
		  }
		  units = this.formatter.unitNames[priUnit];
	  } else {
		  // get summary data
		  timestamps = this.catalog.totalDates;
		  values = this.catalog.totalValues;
		  // getAverage supplies the summary's good value, and distance totals (period 3, item 2)
		  // use the distance unit.
		  average = this.activityLog.getAverage(index, period);
		  if (period == 3 && index == 2) {
			  priUnit = this.activityLog.getUnit(10);
			  if (priUnit == -1) {
				  priUnit = this.catalog.defaultDistanceUnit;
			  }
			  units = this.formatter.unitNames[priUnit];
			  hasUnit = true;
		  } else {
			  units = unitNames[index];
		  }
	  }

	  // Charts get the average as the good value, retrieved as showNums and hasUnit as convert.
	  if (graph) {
		  showChart(label, values, timestamps, units, priUnit, average, retrieved, hasUnit);
		  return;
	  }

	  currentForm = null;
	  currentForm = new Form(label);
	  
	  StringBuffer info = new StringBuffer();
	  info.append("Values for \"");
	  info.append(label);
	  info.append("\"\n\n");
	  
	  if (index == 8 && daily == true) {
		  info.append("Underweight = <18.5 \n" +
				  "Normal weight = 18.5-24.9 \n" +
				  "Overweight = 25-29.9 \n" +
				  "Obesity = BMI of 30 or greater\n\n");
	  }
	  if (!retrieved || values == null || values.length == 0) {
		  info.append("No values have been saved");
	  } else {
		  short i;
		  for (i = 0; i < values.length; i++) {
			  info.append(formatDate(timestamps[i], true, false));
			  info.append(" ");
			  // Units 11 and 12 are shown in compound imperial form, built by formatter.toUnitValues
			  // and formatParts. Other units are either shown as stored or passed through
			  // UnitConverter.convert first.
			  if (priUnit == 12 || priUnit == 11) {
				  float[] imp = formatter.toUnitValues(values[i], priUnit);
				  info.append(this.formatter.formatParts(imp, priUnit));
			  } else if ((!daily || index == 8) && !(index == 2 && period == 3)) {
				  info.append(this.formatter.format(values[i]));
				  info.append(units);
			  } else {
				  float targetValue = UnitConverter.convert(values[i], priUnit, true);
				  info.append(this.formatter.format(targetValue));
				  info.append(units);
			  }
			  // Weight rows add the target held in average.
			  if (daily && index == 0) {
				  // add target value for weight
				  info.append("  target: ");
				  if (priUnit == 12) {
					  float[] imp = formatter.toUnitValues(average, priUnit);
					  info.append(formatter.formatParts(imp, priUnit));
				  } else {
					  info.append(this.formatter.format(average));
					  info.append(units);
				  }
			  }
			  info.append("\n");
		  }
	  }
	  this.currentForm.append(info.toString());
	  this.currentForm.addCommand(backCommand);
	  this.currentForm.setCommandListener(this);
	  this.display.setCurrent(this.currentForm);
  }

  /**
   * The circles screens are built by the dispatcher.
   */
  private void showCircles() {
    this.dispatcher.showMainMenu();
  }

  /**
   * The six help rows go to handleHelpMenu via screen 87.
   */
  private void showHelpMenu() {
    String[] options = { "Abbreviations", "About", "Menu Options", "Measurements", "Nutrients", "Portions" };
    Command[] commands = { AppController.selectCommand, AppController.backCommand };
    this.currentList = createList("Help", options, new String[] { "help_s.png" }, commands, false, false, this);
    this.screenId = 87;
    this.display.setCurrent(this.currentList);
  }

  /**
   * Portions opens the sample portions list in help mode (108).
   */
  private void handleHelpMenu(byte index) {
    pushScreen(this.currentList);
    switch (index) {
    case 0:
      showAbbreviations();
      return;
    case 1:
      showAbout();
      return;
    case 2:
      showMenuOptions();
      return;
    case 3:
      showMeasurements();
      return;
    case 4:
      showNutrients();
      return;
    case 5:
      showSamplePortions(true);
      return;
    }
  }

  /**
   * Lists each measurement group in bold, followed by its entries.
   */
  private void showMeasurements() {
    String[] options = this.catalog.getMeasurementGroups();
    this.currentForm = new Form("Measurements");

    for (byte i = 0; i < options.length; i = (byte)(i + 1)) {
      StringItem si = new StringItem("", new StringBuffer().append(options[i]).append(":\n").toString());
      si.setFont(Font.getFont(0, 1, 0));
      this.currentForm.append(si);
      String[] tmp = this.catalog.getMeasurements(i);
      for (byte j = 0; j < tmp.length; j = (byte)(j + 1)) {
        this.currentForm.append(new StringBuffer().append(tmp[j]).append("\n").toString());
      }
    }
    this.currentForm.addCommand(backCommand);
    this.currentForm.setCommandListener(this);
    this.display.setCurrent(this.currentForm);
  }

  /**
   * getNutrientIds gives the nutrients that have help pages. Each id is matched to its name, and
   * an id with no match leaves its row null.
   */
  private void showNutrients() {
    byte[] nutrientIds = this.catalog.getNutrientIds();
    short totalNutrients = (short)nutrientIds.length;
    String[] nutrients = new String[totalNutrients];
    short totalNutritionTypes = (short)this.catalog.nutrientNames.length;
    for (byte i = 0; i < totalNutrients; i = (byte)(i + 1)) {
      for (byte j = 0; j < totalNutritionTypes; j = (byte)(j + 1)) {
        if (j == nutrientIds[i]) {
          nutrients[i] = this.catalog.nutrientNames[j];
          break;
        }
      }
    }

    Command[] commands = { AppController.selectCommand, AppController.backCommand };
    this.currentList = createList("Nutrients", nutrients, new String[] { "help_s.png" }, commands, false, false, this);
    this.screenId = 88;
    this.display.setCurrent(this.currentList);
  }

  /**
   * loadNutrient fills the gda, information and sources read below, and the title is the row's
   * text.
   */
  private void showNutrientInfo(byte id) {
    pushScreen(this.currentList);

    this.catalog.loadNutrient((short)this.catalog.nutrientRecordIds[id]);
    String title = this.currentList.getString(id);
    this.currentForm = new Form(title);
    this.currentForm.append("These are guidelines only and not a substitute for professional advice.");
    String[] infoLabels = { "GDA:\n", "Information:\n", "Sources:\n" };
    String[] info = { this.catalog.gda, this.catalog.information, this.catalog.sources };

    byte i = 0;
    while (i < 3) {
      this.currentForm.append(new Spacer(this.currentForm.getWidth(), 5));

      StringItem si = new StringItem("", infoLabels[i]);
      si.setFont(Font.getFont(0, 1, 0));
      this.currentForm.append(si);
      this.currentForm.append(info[i]);
      i = (byte)(i + 1);
    }
    this.currentForm.append(new Spacer(this.currentForm.getWidth(), 5));
    this.currentForm.append("Consult a health professional for advice.");

    this.currentForm.addCommand(backCommand);
    this.currentForm.setCommandListener(this);
    this.display.setCurrent(this.currentForm);
  }

  /**
   * Abbreviations and definitions are parallel arrays of equal length.
   */
  private void showAbbreviations() {
    String[] abbreviations = { "Avg", "BMI", "BMR", "cm", "ft", "g", "in", "kg", "m", "Max", "mg", "Min", "Oz", "Tgt" };
    String[] definitions = { "Average.", "Body Mass Index. \nUnderweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \nObesity = BMI of 30 or greater", "Basal Metabolic Rate.", "Centimetre. There are 100 centimetres in a metre.", "Foot. There are 12 inches in a foot.", "Gram or gramme. There are one thousand grammes in a kilogram. Converting ml to g depends on the density of the liquid. Mass = Density x Volume. For example density of Coke=1.040. so for 40ml coke the mass = 40x1.04 = 41.6g", "Inch. There are 12 inches in a foot.", "Kilogram. There are one thousand grammes in a kilogram.", "Metre. There are 100 centimetres in a metre.", "Maximum.", "Milligram. There are one thousand milligrams in a gram.", "Minimum.", "Ounces, 10oz is 283.5g", "Target." };
    showInfoForm("Abbreviations", abbreviations, definitions);
  }

  /**
   * The version comes from the MIDlet-Version descriptor property.
   */
  private void showAbout() {
    this.currentForm = new Form("About");
    this.currentForm.append(new StringBuffer().append(getAppTitle()).append(" version ").append(getVersion()).append(" \u00a9 2007 Brightleaf Software. Patents Pending.").toString());
    this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
    this.currentForm.append(new StringBuffer().append("For support go to ").append(getInfoUrl()).toString());
    this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
    this.currentForm.append("The Composition of Foods 6th Edition -FSA-C Crown copyright. ");
    this.currentForm.append("Reproduced with the permission of the Controller of HMSO and Queen's Printer for Scotland. ");
    this.currentForm.append("Users of this product have no right to supply, publish or sell the Crown copyright material to others without the written consent of the Controller.");
    this.currentForm.addCommand(backCommand);
    this.currentForm.setCommandListener(this);
    this.display.setCurrent(this.currentForm);
  }

  private void showMenuOptions() {
    String[] menuOptions = { "Summary", "Food", "Activity", "Analysis", "Circle", "Profile", "V-Circles" };
    String[] optionDescriptions = { "Provides a quick overview of your current and average nutrition and health data.", "Enables you to input your food and nutrient intake, view downloaded food plans and set nutrient limits.", "Enables you to input the activities you do throughout the day, view downloaded plans and set activity limits.", "Lets you analyse your progress over time so you can manage your nutrition and fitness with greater precision.", "Lets you chart your progress over time so you can easily visualise any data trends.", "Enables you to save your personal profile which can later be shared with other V-Circle users.", "Enables you to create/join V-Circles, invite people to your V-Circle and share your last Date and profile with V-Circle members. Your data can be backed up to your online account by choosing 'Upload Profile'. Messages lets you leave a message for a V-Circle Member even if you don't have their mobile number." };

    showInfoForm("Menu Options", menuOptions, optionDescriptions);
  }

  /**
   * info must be at least as long as labels.
   */
  private void showInfoForm(String title, String[] labels, String[] info)
  {
    this.currentForm = new Form(title);
    for(byte i = 0; i < labels.length; i++) {
      this.currentForm.append(new StringItem(new StringBuffer().append(labels[i]).append(": ").toString(), new StringBuffer().append(info[i]).append("\n").toString()));
    }
    this.currentForm.addCommand(backCommand);
    this.currentForm.setCommandListener(this);
    this.display.setCurrent(this.currentForm);
  }

  /**
   * Shows the shared alert. Confirmations carry OK and Cancel with the given listener; other
   * alerts carry OK only with the default listener, which dismisses them.
   */
  public final void showAlert(String title, String text, AlertType alertType, boolean isConfirmation, Displayable nextScreen, boolean keepCancel, CommandListener listener) {
  	if (this.alert == null) {
  		this.alert = new Alert(title);
  	}
  	this.alert.setTitle(title);
  	this.alert.setType(alertType);
  	this.alert.setString(text);
  	// Alert.FOREVER keeps the alert on screen until a command is chosen.
  	this.alert.setTimeout(Alert.FOREVER);

  	if (isConfirmation) {
  		this.alert.addCommand(okCommand);
  		this.alert.addCommand(cancelCommand);
  		this.alert.setCommandListener(listener);
  	} else {
  		// Both commands are removed before OK is added back, so a reused alert carries OK alone.
  		this.alert.removeCommand(cancelCommand);
  		this.alert.removeCommand(okCommand);
      
  		this.alert.addCommand(okCommand);
  		// A null listener restores the default, which dismisses the alert.
  		this.alert.setCommandListener(null);
  	}

  	// Cancel is kept only when keepCancel is true.
  	if (!keepCancel) {
  		this.alert.removeCommand(cancelCommand);
  	}

  	if (nextScreen != null) {
  		// the host shows setCurrent(alert, next) at once, before the screens still queued, which hide it
  		this.display.setCurrent(nextScreen);
  		this.display.setCurrent(this.alert);
  	} else
  		this.display.setCurrent(this.alert);
  }

  /**
   * Records the screen being left so it can be returned to later; displayHistory and
   * screenIdHistory are pushed together, so each screen sits at the same depth as the screenId that
   * was active on it. Nothing is pushed if that screen is already on the stack or if the top
   * screenId equals the current one, which keeps repeated calls from stacking duplicates.
   */
  public final void pushScreen(Displayable screen) {
    short id = peekScreenId();
    if ((this.displayHistory.search(screen) == -1) && (id != this.screenId)) {
      this.displayHistory.push(screen);
      this.screenIdHistory.push(new Short(this.screenId));
    }
  }

  /**
   * Returns the screenId on top of screenIdHistory, or -1 when the history is empty or not yet
   * created, so callers need no null or empty check.
   */
  public final short peekScreenId() {
    short id = -1;
    if (this.screenIdHistory != null && !this.screenIdHistory.empty()) {
      id = ((Short)this.screenIdHistory.peek()).shortValue();
    }
    return id;
  }

  /**
   * Builds an IMPLICIT list (type 3). icons must be one shared file or one per option, with "" for
   * no image; any other count, or a failed load, gives no images. fit sets TEXT_WRAP_ON, and small
   * sets the small font on every row.
   */
  public static List createList(String title, String[] options, String[] icons, Command[] commands, boolean fit, boolean small, CommandListener cl)
  {
    Image[] imgOptions = null;
    if ((icons != null) && (icons.length != 0)) {
      try {
        short totalImages = (short)icons.length;
        short totalOptions = (short)options.length;
        if ((totalImages == totalOptions) || (totalImages == 1)) {
          short temp = 0;
          Image singleImage = null;
          if (totalImages == 1) {
            singleImage = Image.createImage(new StringBuffer().append("/images/").append(icons[0]).toString());
          }
          imgOptions = new Image[totalOptions];
          temp = 0;
            while (temp < totalOptions)
            {
              if (totalImages == 1)
        	imgOptions[temp] = singleImage;
              else {
        	if (icons[temp].equals("")) {
        	  imgOptions[temp] = null;
        	}
        	else
        	  imgOptions[temp] = Image.createImage(new StringBuffer().append("/images/").append(icons[temp]).toString());
              }
              temp = (short)(temp + 1);
            }
        }
      } catch (IOException e) {
        e.printStackTrace();
        imgOptions = null;
      }
    }
    List multiList = new List(title, 3, options, imgOptions);
    if (fit) {
      multiList.setFitPolicy(1);
    }
    if (small) {
      Font font = Font.getFont(0, 0, 8);
      int length = multiList.size();
      for (int i = 0; i < length; i++) {
        multiList.setFont(i, font);
      }
    }
    if (commands != null && commands.length > 0) {
      for (short i = 0; i < commands.length; i = (short)(i + 1)) {
        multiList.addCommand(commands[i]);
      }
    }
    multiList.setCommandListener(cl);

    return multiList;
  }

  /**
   * Inserts a row, then reapplies the small font to all rows if asked.
   */
  private static List insertListItem(List list, int insertAt, String title, Image icon, boolean small) {
    list.insert(insertAt, title, icon);
    if (small) {
      Font font = Font.getFont(0, 0, 8);
      int length = list.size();
      for (int i = 0; i < length; i++) {
        list.setFont(i, font);
      }
    }

    return list;
  }

  /**
   * Formats seconds since the epoch in the device time zone as "dd/mm" or "dd Month", adding
   * "/yyyy" or " yyyy" when includeYear is set.
   */
  public static String formatDate(long timestamp, boolean includeYear, boolean type) {
    Calendar c = Calendar.getInstance();
    // Timestamps are in seconds since the epoch, so they are multiplied by 1000 (as a long) for
    // Date.
    c.setTime(new Date(timestamp * 1000L));

    StringBuffer d = new StringBuffer();
    String s = String.valueOf(c.get(Calendar.DAY_OF_MONTH));

    if (s.length() == 1) {
      d.append("0");
    }
    d.append(s);
    if (type)
      d.append(" ");
    else {
      d.append("/");
    }
    // Calendar.MONTH is 0-based, hence the +1 and the direct index into the month names.
    int i = c.get(Calendar.MONTH);
    if (type) {
      String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };

      s = months[i];
    } else {
      s = String.valueOf(i + 1);
      if (s.length() == 1) {
        d.append("0");
      }
    }
    d.append(s);

    if (includeYear) {
      if (type)
        d.append(" ");
      else {
        d.append("/");
      }
      d.append(c.get(Calendar.YEAR));
    }
    return d.toString();
  }

  /**
   * Formats as "HH:MM". With isTimeOfDay, timestamp is taken as seconds after today's midnight, so
   * 52500 gives "14:35".
   */
  public static String formatTime(long timestamp, boolean isTimeOfDay) {
    Calendar c = Calendar.getInstance();
    if (isTimeOfDay) {
      // timestamp is taken as an offset from today's midnight
      int seconds = c.get(Calendar.SECOND);
      int minutes = c.get(Calendar.MINUTE);
      int hours = c.get(Calendar.HOUR_OF_DAY);
      // This counts the seconds elapsed today so that today's midnight can be found, for example
      // 10:30:15 gives 37815.
      int secondsDuration = hours * 3600 + minutes * 60 + seconds;
      Date date = c.getTime();

      int secondsFromEpoch = (int)(date.getTime() / 1000L);
      int midnight = secondsFromEpoch - secondsDuration;
      timestamp = midnight + timestamp;
    }
    c.setTime(new Date(timestamp * 1000L));

    StringBuffer d = new StringBuffer();
    int i = c.get(Calendar.HOUR_OF_DAY);
    String s = String.valueOf(i);
    if (s.length() == 1) {
      d.append("0");
    }
    d.append(s);
    d.append(":");

    i = c.get(Calendar.MINUTE);
    s = String.valueOf(i);
    if (s.length() == 1) {
      d.append("0");
    }
    d.append(s);
    return d.toString();
  }

  /**
   * Accepts ASCII letters and digits, and spaces only when allowSpaces is set; an empty string is
   * accepted.
   */
  public static boolean isAlphanumeric(String text, boolean allowSpaces) {
    char[] c = text.toCharArray();
    for (int i = 0; i < c.length; i++)
    {
      if (((c[i] < 'a') || (c[i] > 'z')) && ((c[i] < 'A') || (c[i] > 'Z')) && ((c[i] < '0') || (c[i] > '9')))
      {
        if ((c[i] == ' ') && (allowSpaces)) {
          continue;
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Read from the application descriptor; null when the property is absent.
   */
  public final String getVersion() {
    return this.app.getAppProperty("MIDlet-Version");
  }

  public final String getAppTitle() {
    return this.app.getAppProperty("App-Title");
  }

  public final String getInfoUrl() {
    return this.app.getAppProperty("MIDlet-Info-URL");
  }

  public final String getAppProperty(String name) {
    return this.app.getAppProperty(name);
  }

  public static void logDestroyed()
  {
    System.out.println("**** App destoyed ****");
  }

  /**
   * Keeps the current screen for the next startApp.
   */
  public final void pauseApp() {
    System.out.println("**** App paused ****");
    pausedScreen = this.display.getCurrent();
  }

  /**
   * A first run shows the welcome form; otherwise the main menu is shown with the filtered flag
   * loaded. The first call fetches the Display and passes it to StartupLoader and the dispatcher,
   * and later calls show the paused screen if there is one.
   */
  public final void startApp() {
    System.out.println("**** App starting ****");
    Displayable next;
    if (this.activityLog.isFirstRun()) {
        next = buildWelcomeForm();
    } else {
    	mainMenu.startAnimation();
        next = this.mainMenu;
        this.filtered = this.activityLog.isFiltered();
    }
    // display is null only on the first call.
    if (this.display == null) {
      this.display = Display.getDisplay(this.app);
      new StartupLoader(this.display, next, this);
      this.dispatcher.display = this.display;
    } else if (pausedScreen != null) {
      this.display.setCurrent(pausedScreen);
    } else {
      this.display.setCurrent(next);
    }
  }

  /**
   * Clears the screen, then tells the platform the MIDlet is destroyed.
   */
  private void exitApp()
  {
    this.display.setCurrent(null);
    logDestroyed();
    this.app.notifyDestroyed();
  }
}
