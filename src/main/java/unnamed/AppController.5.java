package unnamed;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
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

	public static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
	public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
	public static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
	/**
	 * Same label as saveCommand but a separate object, so a handler can tell saving an edit from
	 * saving a new item by which command was fired.
	 */
	public static final Command confirmSaveCommand = new Command("Save", Command.SCREEN, 1);
	public static final Command addNewFoodCommand = new Command("Add New Food", Command.SCREEN, 1);
	public static final Command continueCommand = new Command("Continue", Command.SCREEN, 1);

	// assigned in the static initializer
	public static final Command addFoodCommand;
	public static final Command deleteCommand;
	public static final Command cancelCommand;
	public static final Command deleteCommand2;
	public static final Command nextCommand;
	public static final Command backCommand;

	private Display display;
	public List currentList;
	public Form currentForm;
	public Alert alert;

	public short screenId;
	public short previousScreenId;

	private FoodDatabase catalog;
	private AccountStore activityLog;
	private UserProfile profile;
	private UnitConverter formatter;
	private VCircleController dispatcher;

	/**
	 * Deletes the row the user picked. For activities (mealIndex 1), list row 0 is not an item, so
	 * the row is shifted down by one and row 0 does nothing. For foods, row 0 is item 0.
	 */
	private void deleteItem(byte type, byte mealIndex) {
		if (type > 0 || mealIndex == 0) {
			if (mealIndex == 1)
				type--;

			boolean usage = false;
			// user created items (negative ids) can only be removed while no diary refers to them
			if (catalog.itemIds[type] < 0) {
				boolean tryMeal = false;
				// A flag of -2 marks a combined food, and that is passed through to removeEntry.
				if (catalog.itemFlags[type] == -2)
					tryMeal = true;

				if (!activityLog.isSaved(catalog.itemIds[type], mealIndex)) {
					activityLog.removeEntry(catalog.itemIds[type], mealIndex, tryMeal);
				} else {
					usage = true;
				}
			} else {
				activityLog.addEntry(catalog.itemIds[type], (short) 0, (byte) 0, 0.0F, mealIndex, true, true);
			}

			Displayable d = null;

			// Returns to screen 56 for foods or 57 for activities. The warning below is shown over
			// that screen, so it appears after the list is back.
			if (mealIndex == 0) {
				d = goBack((short) 56);
			} else if (mealIndex == 1) {
				d = goBack((short) 57);
			}

			if (usage) {
				StringBuffer msg = new StringBuffer();
				msg.append(catalog.itemNames[type]).append(" has been saved in a Diary and cannot be deleted.");

				showAlert("Warning", msg.toString(), AlertType.WARNING, false, d, true, this);
			}
		}
	}

	/**
	 * who set means the row is a position in the sorted view, so after the one-row shift it is
	 * mapped through sortOrder to the real item index. Unless who is set, row 0 is an item only on
	 * the food screen (screenId 0).
	 */
	private void editItem(byte screenId, byte type, boolean who) {
		if (type > 0 || (screenId == 0 && !who)) {
			if (screenId == 1 || who)
				type--;

			if (who) {
				type = (byte) catalog.sortOrder[type];
			}

			// Items with positive ids are not edited in place. Foods open the meal group picker,
			// and activities only get a warning.
			if (catalog.itemIds[type] > 0) {
				if (screenId == 0) {
					showMealGroupPicker(type, true);
				} else if (screenId == 1) {
					showAlert("Warning", "Only user created activities can be edited", AlertType.INFO, false, null, true, this);
					return;
				}
			} else {
				// A user item already used in a diary is refused before anything is pushed, so the
				// screen stack is unchanged on refusal.
				if (activityLog.isSaved(catalog.itemIds[type], screenId)) {
					StringBuffer msg = new StringBuffer();
					msg.append("\"").append(catalog.itemNames[type]).append("\" has been saved in a Diary and cannot be edited.");
					showAlert("Warning", msg.toString(), AlertType.WARNING, false, null, true, this);
					return;
				}

				pushScreen(currentList);

				if (screenId == 0) {
					// Only combined foods (flag -2) have an edit form. Other user foods push the
					// list but show nothing new.
					if (catalog.itemFlags[type] == -2) {
						showFoodForm(true, type, false);
					}
				} else if (screenId == 1) {
					showNameForm("Edit Activity", "My Activities", (short) 77, true, type, screenId);
				}
			}
		}
	}

	/**
	 * Builds the form for entering a food or activity name. Item 0 is the help text and item 1 the
	 * TextField, and saveName reads item 1. When editing, selectedItem keeps the id for saveName.
	 */
	private void showNameForm(String title, String previousScreenTitle, short screenId, boolean edit, byte type, byte mealIndex) {
		String text = "";

		if (edit) {
			text = catalog.itemNames[type];
			catalog.selectedItem = catalog.itemIds[type];
		}

		// The item count is cast to byte. No more than 60 stored items are allowed before a new
		// form is offered.
		byte itemsToAdd = 0;
		if (catalog.itemIds != null) {
			itemsToAdd = (byte) catalog.itemIds.length;
		}

		if (itemsToAdd == 0 || itemsToAdd < 60) {
			currentForm = new Form(title);

			String itemType = "";

			if (mealIndex == 0) {
				itemType = "food";
			} else if (mealIndex == 1) {
				itemType = "activity";
			}

			StringBuffer msg = new StringBuffer();
			msg.append("Enter a ").append(itemType).append(" name and click save. The saved ").append(itemType).append(" can be accessed from the \"").append(previousScreenTitle).append("\" screen.\n\n");

			currentForm.append(msg.toString());
			TextField name = new TextField("Name: ", text, 30, TextField.INITIAL_CAPS_SENTENCE);
			currentForm.append(name);

			// This records the screen id given by the caller (for example 77 for editing an
			// activity), not the byte list-type parameter.
			this.screenId = screenId;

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

	private void saveName(Form form, byte mealIndex, boolean edit) {
		// Index 1 because index 0 is the explanatory string appended in showNameForm.
		TextField name = (TextField) form.get(1);
		String value = name.getString();

		if (value.equals("")) {
			showAlert("Error", "Enter a name", AlertType.ERROR, false, null, true, this);
		} else {
			// Index 0 is passed for a new entry. An edit reuses the id stored in selectedItem when
			// the form was built.
			short index = 0;
			String title = "Saved";
			String text = new StringBuffer().append("\"").append(value).append("\" saved.").toString();

			if (edit) {
				title = "Edited";
				text = new StringBuffer().append("\"").append(value).append("\" edited.").toString();
				index = catalog.selectedItem;
			}

			activityLog.saveEntry(value, index, mealIndex, edit, false, false);

			Displayable d = goBack((short) -1);
			showAlert(title, text, AlertType.INFO, false, d, true, this);
		}
	}

	/**
	 * Builds the combined food form. Its layout is fixed: 0 name, 1 meal choice, then the add
	 * button, spacers, heading and one button per part. saveFood relies on items 0 and 1. At most
	 * 50 combined items may exist.
	 */
	private Displayable showFoodForm(boolean edit, byte type, boolean use) {
		// This runs before the limit check, so it happens even when the form is refused.
		activityLog.saveCombinedFood("", (byte) 0, null, null, null, (short) 0, false, true, false, false);

		byte itemsToAdd = 0;
		if (catalog.combinedItems != null) {
			itemsToAdd = (byte) catalog.combinedItems.length;
		}

		if (itemsToAdd >= 50) {
			showAlert("Warning", new StringBuffer().append("Only up to ").append(50).append(" combined items can be saved, please delete a combined item from My Foods to proceed").toString(), AlertType.WARNING, false, null, true, this);
		} else {
			String textValue = null;
			// Default meal selection for a new food. When editing, the meal stored for the
			// selected item is used instead.
			byte mId = 4;

			String title = "Create New Food";

			if (edit) {
				title = "Edit food";
				// use set means the draft in catalog is already being worked on, so it is kept
				// rather than reloaded from the item.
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

			ChoiceGroup choice = new ChoiceGroup("Meal:", Choice.EXCLUSIVE, FoodDatabase.mealNames, null);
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
					detail = new StringBuffer().append("(").append(formatter.format(((Float) catalog.partGrams.elementAt(i)).floatValue())).append("g) ").toString();

					name2 = new StringBuffer().append(detail).append((String) catalog.partNames.elementAt(i)).toString();

					// Labels are 1-based ("1:", "2:" ...). parseItemIndex turns them back into
					// vector indices, so the format must stay "<n>:".
					StringItem foodPart = new StringItem(new StringBuffer().append(i + 1).append(":").toString(), name2, Item.BUTTON);
					foodPart.setDefaultCommand(nextCommand);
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
		// Returns the current form even when the limit alert was shown instead, in which case it
		// is the previous form.
		return currentForm;
	}

	private void saveFoodPart(Form form, boolean edit) {
		// Item 2 of the quantity form is the amount field. An empty field counts as 0 and is
		// rejected by the check below.
		TextField amount = (TextField) form.get(2);
		String value = amount.getString();

		float newValue = 0.0F;

		if (!value.equals(""))
			newValue = Float.parseFloat(value);

		if (newValue <= 0.0F) {
			showAlert("Error", "Quantity must be greater than 0", AlertType.ERROR, false, null, true, this);
		} else {
			// The id and unit come from the current selection. A new part takes its name from
			// itemNames at selectedPart, while an edit keeps the existing part name.
			short id = catalog.selectedItem;
			short flag = catalog.selectedUnit;
			if (edit) {
				String name = (String) catalog.partNames.elementAt(catalog.selectedPart);

				catalog.updatePart(catalog.selectedPart, name, newValue, id, flag);
			} else {
				String name = catalog.itemNames[catalog.selectedPart];

				catalog.addPart(name, newValue, id, flag);
			}

			goBack((short) 41);
		}
	}

	private void chooseFoodPart(String label) {
		byte selectedIndex = -1;

		if (label != "") {
			selectedIndex = parseItemIndex(label);
			catalog.selectPart(selectedIndex);

			goBack((short) 41);
		}
	}

	private void choosePartToEdit(String label) {
		pushScreen(currentForm);
		if (label != "") {
			byte selectedIndex = parseItemIndex(label);
			catalog.selectedPart = selectedIndex;

			// -1 or an index past the end opens nothing, but the form has already been pushed.
			if (selectedIndex >= 0 && selectedIndex < catalog.partNames.size()) {
				showConsumeForm((byte) 0, true, true);
			}
		}
	}

	// labels look like "3:"; returns the zero based index, or -1
	private static byte parseItemIndex(String label) {
		byte selectedIndex = -1;
		if (label != "") {
			String no = label.substring(0, label.indexOf(":"));
			try {
				selectedIndex = (byte) (Byte.parseByte(no) - 1);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
		return selectedIndex;
	}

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
			int partIds = 0;
			int partFlags = 0;
			String partName = null;
			// The loop counter is a byte, matching the part-index type used elsewhere.
			for (byte i = 0; i < length; i++) {
				partIds = ((Short) catalog.partIds.elementAt(i)).shortValue();
				partFlags = ((Short) catalog.partFlags.elementAt(i)).shortValue();
				partName = (String) catalog.partNames.elementAt(i);

				// parts without a stored id are saved first so the combined food can refer to them
				if (partIds <= 0 && partFlags == 0) {
					short id = activityLog.saveEntry(partName, (short) 0, (byte) 0, false, false, false);
					catalog.partIds.setElementAt(new Short(id), i);
				}
			}

			short selId = 0;

			if (edit) {
				selId = catalog.selectedId;
			}

			activityLog.saveCombinedFood(foodName, mealIndex, catalog.partIds, catalog.partFlags, catalog.partGrams, selId, false, false, false, edit);

			Displayable d = null;
			String title = "Saved";
			String text = new StringBuffer().append("\"").append(foodName).append("\" saved and can be consumed from \"My Foods\".").toString();

			if (edit) {
				title = "Edited";
				text = new StringBuffer().append("\"").append(foodName).append("\" edited and can be consumed from \"My Foods\".").toString();
				// An edited food returns to My Foods (56), and a new one returns to screen 3.
				d = goBack((short) 56);
			} else {
				d = goBack((short) 3);
			}

			showAlert(title, text, AlertType.INFO, false, d, true, this);
		}
	}

	private void showProfileMenu() {
		String[] names = { "About Me", "Body Data", "Upload My Photo", "Upload Profile", "Edit Password", "Units Settings", "Reset Application" };
		String[] images = { "house.png", "person.png", "up.png", "up.png", "myitem.png", "spanner_s.png", "myitem.png" };

		currentList = createList("Profile", names, images, new Command[] { selectCommand, backCommand }, false, false, this);
		screenId = 25;
		display.setCurrent(currentList);
	}

	/**
	 * The case numbers follow the order of names in showProfileMenu, so the two must be changed
	 * together.
	 */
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
			dispatcher.ensureLoggedIn();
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

	private void showAboutMe() {
		currentForm = new Form("About Me");

		// All profile fields are copied into locals before profile.reset(), which runs later and
		// would otherwise clear them.
		activityLog.isLoggedIn();
		int bDate = profile.selectedIndex;
		byte gIndex = profile.gender;
		String hIndex = profile.title;
		short coIndex = profile.elapsed;
		byte town = profile.mode;
		String mobile = profile.notes;
		String email = profile.comment;
		boolean hidden = profile.metric;

		String username = "";
		String[] credentials = activityLog.loadCredentials();

		if (credentials != null) {
			username = credentials[0];
		}

		profile.reset();

		TextField unField = new TextField("Username:", username, 50, TextField.ANY);
		currentForm.append(unField);

		DateField dob = new DateField("Date of birth: ", DateField.DATE);
		if (bDate != 0)
			dob.setDate(new Date(bDate * 1000L));

		currentForm.append(dob);

		ChoiceGroup gender = new ChoiceGroup("Gender:", Choice.EXCLUSIVE, UserProfile.genderNames, null);
		// Gender is shown as index 0 when it is 0 and index 1 for any other value.
		if (gIndex == 0) {
			gender.setSelectedIndex(0, true);
		} else {
			gender.setSelectedIndex(1, true);
		}

		currentForm.append(gender);
		ChoiceGroup choice = new ChoiceGroup("Hair:", Choice.POPUP, UserProfile.hairColourNames, null);
		choice.setSelectedIndex(town, true);

		currentForm.append(choice);

		TextField city = new TextField("Town/City:", hIndex, 50, TextField.ANY);
		currentForm.append(city);

		ChoiceGroup countryGroup = new ChoiceGroup("Country:", Choice.POPUP, catalog.countryNames, null);

		Item item = countryGroup;
		countryGroup.setSelectedIndex(coIndex, true);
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
	 * Reads fields by position, in the order showAboutMe appends them (0 username to 8 e-mail).
	 * Adding or moving a field in one method requires the same change in the other.
	 */
	private void saveProfile(Form form) {
		TextField uname = (TextField) form.get(0);
		String un = uname.getString();

		DateField dob = (DateField) form.get(1);
		Date dobDate = dob.getDate();

		int dobMils = 0;
		if (dobDate != null)
			dobMils = (int) (dobDate.getTime() / 1000L);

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
		boolean hiddenText = hidden.isSelected(0);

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
			String[] credentials = activityLog.loadCredentials();

			// Password and user id are kept from the stored credentials, so only the username
			// changes here.
			if (credentials != null) {
				pass = credentials[1];
				userId = credentials[2];
			}

			System.out.println(new StringBuffer().append("user: ").append(un).toString());
			System.out.println(new StringBuffer().append("user: ").append(userId).toString());

			activityLog.storeCredentials(un, pass, userId, true);

			activityLog.saveProfileData(dobMils, (byte) genderFlag, hair, cityText, countryIndex, mobileText, email, hiddenText);

			Displayable d = goBack((short) -1);
			showAlert("Saved", "Information Saved", AlertType.INFO, false, d, true, this);
		}
	}

	/**
	 * Shows body measurements as a list. gender is read before profile.reset(). When isLoggedIn is
	 * true, the gender prompt is shown instead and null is returned.
	 */
	private Displayable showBodyData() {
		boolean loggedIn = activityLog.isLoggedIn();
		byte gender = profile.gender;

		profile.reset();

		if (loggedIn) {
			showGenderPrompt();
			return null;
		}

		activityLog.resetTargets(0.0F, 0.0F, (short) 0, true);

		// a measurement applies to both genders (2) or only to the one given
		byte subsetLength = 0;
		// This count must use the same filter as the loop below. Otherwise subset and shortValues
		// are sized wrong for the rows written.
		for (byte i = 0; i < UserProfile.measurementDecimals.length; i++) {
			if (UserProfile.measurementDecimals[i] == 2 || UserProfile.measurementDecimals[i] == gender) {
				subsetLength++;
			}
		}

		String[] subset = new String[subsetLength];
		profile.shortValues = new short[subsetLength];

		StringBuffer currentText = new StringBuffer();
		boolean isFilterPassed = false;
		byte index = 0;

		for (byte i = 0; i < UserProfile.measurementNames.length; i++) {
			byte isGenderConsistent = UserProfile.measurementDecimals[i];

			if (isGenderConsistent == 2) {
				isFilterPassed = true;
			} else if (isGenderConsistent == 0 && gender == 0) {
				isFilterPassed = true;
			} else if (isGenderConsistent == 1 && gender == 1) {
				isFilterPassed = true;
			}

			if (isFilterPassed) {
				byte unit2 = activityLog.getUnit(i);

				if (unit2 == -1)
					unit2 = profile.defaultUnits[i];

				// Maps each list row back to its measurement index for use when a row is selected.
				profile.shortValues[index] = (short) i;

				currentText.append(UserProfile.measurementNames[i]).append(": ");

				// units 11 and 12 are written from all converted parts
				float[] amounts = formatter.convert(profile.measurements[i + 1], unit2);
				if (unit2 != 12 && unit2 != 11) {
					currentText.append(formatter.format(amounts[0])).append(formatter.unitSymbols[unit2]);
				} else {
					currentText.append(formatter.formatAll(amounts, unit2));
				}

				if (i == 0) {
					float[] amounts2 = formatter.convert(profile.measurements[0], unit2);
					currentText.append("  target: ");
					if (unit2 != 12 && unit2 != 11)
						currentText.append(formatter.format(amounts2[0])).append(formatter.unitSymbols[unit2]);
					else
						currentText.append(formatter.formatAll(amounts2, unit2));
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
}
