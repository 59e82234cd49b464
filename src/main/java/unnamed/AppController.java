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

public final class AppController implements CommandListener, ItemStateListener, ItemCommandListener {

    private Display display;
    private Application app;
    /**
     * Static, so every AppController shares the same value.
     */
    private static Displayable currentScreen;
    // Core menu commands.
    public static final Command selectCommand = new Command("Select", 1, 1);
    public static final Command okCommand = new Command("OK", 4, 1);
    public static final Command searchCommand = new Command("Search", 1, 1);
    public static final Command saveCommand = new Command("Save", 1, 1);
    
    public static final Command consumeCommand = new Command("Consume", 1, 1);
    public static final Command confirmSaveCommand = new Command("Save", 1, 1);
    public static final Command addToMyFoodsCommand = new Command("Add to My Foods", 1, 1), 
    addToActivitiesCommand = new Command("Add to My Activities", 1, 1), 
    addNewFoodCommand = new Command("Add New Food", 1, 1), 
    addNewActivityCommand = new Command("Add New Activity", 1, 1), 
    editCommand = new Command("Edit", 8, 1), 
    continueCommand = new Command("Continue", 1, 1);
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
    public javax.microedition.lcdui.List currentList;
    public javax.microedition.lcdui.Form currentForm;
    public Alert alert;
    // Id of the screen being shown; selects what each command does.
    public short screenId;
    public short previousScreenId;
    private short previousState;
    public boolean filtered = false;
    // Earlier screens and their screen ids, pushed and popped in pairs.
    private Stack displayHistory;
    private Stack forwardHistory;
    private FoodDatabase catalog;
    private AccountStore activityLog;
    private UserProfile profile;
    private UnitConverter formatter;
    public Thread worker;
    private VCircleController dispatcher;

    static {
        // This Command is created and discarded; it is never stored or added to any screen.
        new Command("Create", 8, 1);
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
     * display is never assigned before VCircleController is given it, so that controller receives
     * null.
     */
    public AppController(Application app) {
        this.app = app;
        initMainMenu();
        displayHistory = new Stack();
        forwardHistory = new Stack();
        
        formatter = new UnitConverter();
        catalog = new FoodDatabase(formatter);
        profile = new UserProfile(formatter);
        activityLog = new AccountStore(catalog, this, profile, formatter);
        dispatcher = new VCircleController(this, display, profile, catalog, activityLog);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Cancel goes back one screen on every screen except 69, where Cancel is not treated as
        // Back. Back always goes back.
        if (command == backCommand || command == cancelCommand && screenId != 69) {
        	{
        		goBack((short) -1); // go back
        	}
        } else if (command == selectCommand || command == javax.microedition.lcdui.List.SELECT_COMMAND) {
            if (displayable == mainMenu) {
                handleMenuSelection(); // go to the selected screen
            } else {
                byte byte0;
                // Screens 64 and 66 never read the list selection here, so the index is forced to
                // 0. Their cases below read getSelectedIndex themselves as a short.
                if (screenId != 64 && screenId != 66) {
                    // The index is narrowed to a byte, so a selection above 127 wraps to a
                    // negative value. Every handler below that takes byte0 relies on lists staying
                    // under that size.
                    byte0 = (byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex();
                } else {
                    byte0 = 0;
                }

                switch (screenId) {
                    case 2: // '\002'
                        handleFoodGroupAction(byte0);
                        break;

                    case 6: // '\006'
                        showConsumeForm(byte0, false, false);
                        break;

                    case 7: // '\007'
                        showFoodsInGroup(((javax.microedition.lcdui.List) displayable).getString(byte0));
                        break;

                    case 8: // '\b'
                        showItemList(byte0, (byte) 0, (short) 6, null, false);
                        break;

                    case 9: // '\t'
                        onAnalysisSelected(byte0);
                        break;

                    case 10: // '\n'
                        showDiaryEntries(byte0, true, (byte) 0);
                        break;

                    case 11: // '\013'
                        navigateToNext(byte0, false);
                        break;

                    case 12: // '\f'
                        showFoodConsumed((byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex());
                        break;

                    case 16: // '\020'
                        handleActivityMenu(byte0);
                        break;

                    case 3: // '\003'
                        handleCategorySelection(byte0, ((javax.microedition.lcdui.List) displayable).getString(byte0), (byte) 0);
                        break;

                    case 17: // '\021'
                        handleCategorySelection(byte0, ((javax.microedition.lcdui.List) displayable).getString(byte0), (byte) 1);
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
                        showValues((short) byte0, FoodDatabase.activityTotalNames, FoodDatabase.activityTotalLabels, (byte) 3, false, false);
                        break;

                    case 25: // '\031'
                        handleMenuChoice(byte0);
                        break;

                    case 28: // '\034'
                        showMeasurementForm(byte0);
                        break;

                    case 30: // '\036'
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
                        navigateToNext(byte0, true);
                        break;

                    case 47: // '/'
                        showValues((short) byte0, FoodDatabase.activityTotalNames, FoodDatabase.activityTotalLabels, (byte) 3, false, true);
                        break;

                    case 48: // '0'
                        showValues((short) byte0, UserProfile.measurementNames, null, (byte) 0, true, true);
                        break;

                    case 49: // '1'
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
                    default:
                        break;

                    case 63: // '?'
                        navigateToPrevious(byte0, true);
                        break;

                    case 61: // '='
                        navigateToPrevious(byte0, false);
                        break;

                    case 64: // '@'
                        openSearchResult((short) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), false, false);
                        break;

                    case 66: // 'B'
                        openSearchResult((short) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), true, false);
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
                        handleSecondaryMenuChoice(byte0);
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
                        openSearchResult((short) ((javax.microedition.lcdui.List) displayable).getSelectedIndex(), false, true);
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
                        setSelectedUnit((short) ((javax.microedition.lcdui.List) displayable).getSelectedIndex());
                        break;
                }
            }
        } else if (command == searchCommand) {
            // Every search form must keep its query TextField at index 1, or this cast fails.
            String s = ((TextField) ((Form) displayable).get(1)).getString();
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

                // Screen 132 reads its own form instead of using the text fetched above.
                case 132: 
                	searchFromForm((javax.microedition.lcdui.Form) displayable);
                	break; 
                
                case 105: // 'i'
                    performSearch(s, (byte) 1, (short) 107);
                    break;
            }
        } else if (command == editCommand) {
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
            confirmDelete((byte) ((javax.microedition.lcdui.List) displayable).getSelectedIndex());
        } else if (command == consumeCommand) {
            if (screenId == 15) {
                confirmConsumption((Form) displayable, false);
            }
        } else if (command == saveCommand) {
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
                    saveSettings((Form) displayable);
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
            // OK on the shared alert is dispatched by the screenId that confirmDelete or a similar
            // caller set just before showing it.
            if (displayable.equals(alert)) {
                if (screenId == 76) {
                    chooseFoodPart(catalog.selectedName);
                } else if (screenId == 99) {
                    checkLimits((byte) 0);
                } else if (screenId == 100) {
                    checkLimits((byte) 1);
                } else if (screenId == 103) {
                    resetData();
                } else {
                    // The deleted row is the current list's selection, or 0 when no list has been
                    // shown yet.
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
            // This uses currentList, not the Displayable the command came from, so currentList
            // must be the list on screen.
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
            showPortionValues((Form) displayable);
        } else if (command == exitCommand) {
            exitApp();
        }
    }

    public final void commandAction(Command command, Item item) {
        if (command == addFoodCommand) {
            showSearchForm((byte) 0, true, false, false, false, false, false);
        } else if (command == deleteCommand) {
            // Item commands on screen 41 identify the food part by the item's label, which is
            // stored before the delete is confirmed.
            if (screenId == 41) {
                catalog.selectedName = item.getLabel();
                confirmDelete((byte) 0);
            }
        } else if (command == editItemCommand) {
            if (screenId == 41) {
                choosePartToEdit(item.getLabel());
            }
        } else if (command == selectCommand) {
            // Select on an item in the consume form, or in food part form 75, acts like Consume
            // without confirmation.
            if (screenId == 15 || screenId == 75) {
                confirmConsumption(currentForm, false);
            }
        } else if (command == searchCommand) {
            showSearch();
        }
    }

    public final void itemStateChanged(Item item) {
        String s = null;
        if (screenId == 29 && (item instanceof ChoiceGroup)) {
            int i = ((ChoiceGroup) item).getSelectedIndex();
            // currentShort selects which measurement's fields are relabelled. 0 updates the Weight
            // and Weight Target fields, 1 updates Height, and any other value relabels the single
            // TextField at index 1.
            if (profile.currentShort == 0) {
                int fieldIndex = updateUnitFields(currentForm, 1, "Weight", profile.heightUnits, (byte) 12, (byte) 2);
                // Weight Target sits 4 items before the returned index, or 2 items before it when
                // the item at -4 is not a StringItem, so the layout of the form decides the
                // offset.
                int j = fieldIndex - 4;
                if (!(currentForm.get(j) instanceof StringItem)) {
                    j = fieldIndex - 2;
                }
                updateUnitFields(currentForm, j, "Weight Target", profile.heightUnits, (byte) 12, (byte) 1);
            } 
        		else if(profile.currentShort != 1) {
        			s = formatLabeledValue(UserProfile.measurementNames[profile.currentShort], formatter.unitNames[profile.waistUnits[i]]);
            	((TextField) currentForm.get(1)).setLabel(s);
            } else {
                updateUnitFields(currentForm, 1, "Height", profile.chestUnits, (byte) 11, (byte) 1);
            }
        } else if (screenId == 21 && (item instanceof ChoiceGroup)) {
            // The distance label changes only when there is more than one unit to choose from.
            if (((ChoiceGroup) item).size() > 1) {
                int k = ((ChoiceGroup) item).getSelectedIndex();
                // For example, "Distance" and unit name "km" give the label "Distance (km):".
                s = formatLabeledValue("Distance", formatter.unitNames[catalog.activityUnits[k]]);
                ((TextField) currentForm.get(2)).setLabel(s);
            }
        } else if ((screenId == 55 || screenId == 110) && (item instanceof ChoiceGroup)) {
            // The profile form built for screen 110 has one more leading item than the form for
            // 55, so the Weight field starts at index 7 instead of 6.
            byte byte2 = screenId != 110 ? (byte) 6 : (byte) 7;
            currentForm.size();
            int fieldIndex = updateUnitFieldsSimple(currentForm, byte2, "Weight", profile.heightUnits, (byte) 12);
            // Height is normally 2 items before Weight, or 4 before it when the item at -2 is a
            // TextField.
            int i1 = fieldIndex - 2;
            if (currentForm.get(i1) instanceof TextField) {
                i1 = fieldIndex - 4;
            }
            updateUnitFieldsSimple(currentForm, i1, "Height", profile.chestUnits, (byte) 11);
        } else if (screenId == 41 && (item instanceof TextField)) {
            // Text typed on screen 41 is stored at once so later commands can read it without the
            // form.
            catalog.enteredText = ((TextField) item).getString();
        }
    }
    /**
     * For example, ("Weight", "kg") gives "Weight (kg):".
     */
    private static String formatLabeledValue(String s, String s1) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(s).append(" (").append(s1).append("):");
        return stringbuffer.toString();
    }

    private void confirmDelete(byte byte0) {
        String s = "Warning";
        String s1 = "Are you sure you want to delete this item?";
        // On screen 41 the id becomes 76, so the following check never matches 41. The code then
        // falls into the else branch, pushes currentList, and shows the confirmation alert a
        // second time.
        if (screenId == 41) {
            pushScreen(currentForm);
            showAlert(s, s1, AlertType.WARNING, true, null, true, this);
            screenId = 76;
        }
        // For screens 31, 35, 89 and 90, indices 0 and 1 cannot be deleted. For 56 and 57, index 0
        // cannot be deleted. The user gets a prompt instead of the confirmation.
        if ((screenId == 31 || screenId == 35 || screenId == 89 || screenId == 90) && byte0 <= 1 || (screenId == 56 || screenId == 57) && byte0 < 1) {
            showAlert("Select an item", "Please select an item to delete", AlertType.WARNING, false, null, true, this);
        } else {
            // The list is pushed so that Back or OK from the alert can return to it. screenId is
            // then switched below so the alert's OK knows which delete to run.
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

    public final Displayable goBack(short short0) {
        // Keep the screen we are leaving, because several rebuild rules below depend on where the
        // user came from.
        short screenId2 = screenId;
        Displayable displayable;
        if (!displayHistory.empty()) {
        	// The two stacks are popped together, one Displayable and one screen id per step. A
        	// push that adds to only one stack would misalign every later Back.
        	do {
                displayable = (Displayable) displayHistory.pop();
                screenId = ((Short) forwardHistory.pop()).shortValue();
            } while (short0 != -1 && screenId != short0 && screenId != 1);
            // These screens show data that may have changed while the user was away, so they are
            // rebuilt instead of reusing the stored Displayable.
            if (screenId == 10) {
                displayable = showDiaryList((byte) 0);
            } else if (screenId == 12 && (screenId2 == 15 || screenId2 == 99)) {
                displayable = showDiaryEntries((byte) catalog.diaryIndex, false, (byte) 0);
            } else if (screenId == 22) {
                displayable = showDiaryList((byte) 1);
            } else if (screenId == 23 && screenId2 == 21) {
                displayable = showDiaryEntries((byte) catalog.diaryIndex, false, (byte) 1);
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
                // This peeks forwardHistory, whose entries are pushed as Short (see the pop
                // above). Casting the entry to Byte would throw ClassCastException unless Byte
                // values are also pushed there.
                if (((Byte) forwardHistory.peek()).byteValue() == 56) {
                	displayable = showFoodForm(true, (byte) 0, true);
                } else {
                	displayable = showFoodForm(false, (byte) 0, true);
                }
            } else if (screenId == 1) {
                // Returning to the main menu restarts its animation before showing it.
                mainMenu.startAnimation();
                display.setCurrent(displayable);
                System.out.println("Main Menu");
            } else {
                display.setCurrent(displayable);
            }
        } else {
            displayable = mainMenu;
            mainMenu.startAnimation();
            display.setCurrent(mainMenu);
        }
        // Reaching the main menu by either path clears the catalog's per-session selection state.
        if (screenId == 1) {
            catalog.resetState();
        }
        // Keep currentList/currentForm pointing at what is now shown, because later commands cast
        // and read them.
        if (displayable instanceof javax.microedition.lcdui.List) {
            currentList = (javax.microedition.lcdui.List) displayable;
        } else if (displayable instanceof Form) {
            currentForm = (Form) displayable;
        }
        return displayable;
    }

    private Displayable buildWelcomeForm() {
        currentForm = new Form("Welcome");
        currentForm.append((new StringBuffer()).append("Welcome to ").append(getAppTitle()).append(". Please ensure the date and time are set correctly on your phone.").toString());
        // The time is in milliseconds; the formatters below take whole seconds.
        long l = java.lang.System.currentTimeMillis();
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
        // Screen 53 is the welcome screen; its OK opens the profile form.
        screenId = 53;
        return currentForm;
    }

    private void showProfileForm() {
        currentForm = (Form) createProfileForm("V-Circles Profile", 0, (byte) 0);
        Item tfName = new TextField("Username:", "", 30, 0);
        Item tfTown = new TextField("Town:", "", 30, 0);
        // The country list is exclusive, and its Search item command is handled by
        // commandAction(Command, Item).
        ChoiceGroup cgCountry = new ChoiceGroup("Country:", 4, catalog.countryNames, null);
        cgCountry.setSelectedIndex(0, true);
        cgCountry.addCommand(searchCommand);
        cgCountry.setItemCommandListener(this);
        // Each insert at index 1 pushes the earlier ones down, so the final order is Username,
        // Town, Country, all right after item 0.
        currentForm.insert(1, cgCountry);
        currentForm.insert(1, tfTown); 
        currentForm.insert(1, tfName);     
        currentForm.addCommand(saveCommand);
        currentForm.addCommand(exitCommand);
        currentForm.setCommandListener(this);
        currentForm.setItemStateListener(this);
        // Screen 55 makes Save call saveProfile and makes choice changes relabel the Weight and
        // Height fields.
        screenId = 55;
        display.setCurrent(currentForm);
        
    }
}
