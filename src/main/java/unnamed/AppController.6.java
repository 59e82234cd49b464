package unnamed;

import java.io.IOException;
import java.util.Date;
import java.util.Stack;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AppController
		implements CommandListener, javax.microedition.lcdui.ItemStateListener, javax.microedition.lcdui.ItemCommandListener {

	// Commands
	public static final Command selectCommand = new Command("Select", 1, 1);
	public static final Command okCommand = new Command("OK", 4, 1);
	public static final Command searchCommand = new Command("Search", 1, 1);
	public static final Command saveCommand = new Command("Save", 1, 1);
	public static final Command consumeCommand = new Command("Consume", 1, 1);
	public static final Command confirmSaveCommand = new Command("Save", 1, 1);
	public static final Command addToMyFoodsCommand = new Command("Add to My Foods", 1, 1);
	public static final Command addNewActivityCommand = new Command("Add New Activity", 1, 1);
	public static final Command continueCommand = new Command("Continue", 1, 1);
	public static final Command cancelCommand;
	public static final Command deleteCommand;
	public static final Command cancelCommand2;
	public static final Command nextCommand;
	public static final Command backCommand;

	private MenuCanvas mainMenu;
	private javax.microedition.lcdui.Display display;
	private Stack displayHistory;
	private Stack forwardHistory;
	private FoodDatabase catalog;
	private AccountStore accountStore;
	private UserProfile profile;
	private UnitConverter formatter;
	private VCircleController dispatcher;
	public short screenId;

	public javax.microedition.lcdui.List currentList;
	public javax.microedition.lcdui.Form currentForm;
	public short previousScreenId;

	private void showMeasurementForm(byte select) {
		Form form = null;
		String displayValue = "";
		String displayValue2 = "";
		String displayValue3 = "";
		this.pushScreen(this.currentList);
		short item = this.profile.lookupShort((short) select);
		byte unit = this.accountStore.getUnit(item);
		this.formatter.getClass();
		// -1 from getUnit means no unit is stored for this item, so the profile default is used.
		if (unit == -1) {
			this.formatter.getClass();
			unit = this.profile.defaultUnits[item];
		}
		// measurements[item + 1] holds the current value of item; measurements[0] is read below
		// only as the target for item 0.
		float[] converted = this.formatter.toUnitValues(this.profile.measurements[item + 1], unit);
		String value1Str = this.formatter.formatNumber(converted[0]);
		this.formatter.getClass();
		// Units 11 and 12 are the two-part units (Ft/In and St/Lb). Only they fill the second text
		// field, from converted[1].
		if (unit != 11) {
			this.formatter.getClass();
			if (unit == 12) {
				displayValue = this.formatter.formatNumber(converted[1]);
			}
		} else {
			displayValue = this.formatter.formatNumber(converted[1]);
		}
		if (item == 0) {
			float[] convertedTarget = this.formatter.toUnitValues(this.profile.measurements[0], unit);
			displayValue2 = this.formatter.formatNumber(convertedTarget[0]);
			this.formatter.getClass();
			if (unit != 11) {
				this.formatter.getClass();
				if (unit == 12) {
					displayValue3 = this.formatter.formatNumber(convertedTarget[1]);
				}
			} else {
				displayValue3 = this.formatter.formatNumber(convertedTarget[1]);
			}
		}
		// Form layout must match what saveBodyData reads: label, then either one TextField or
		// StringItem + two TextFields, then item 0's target in the same shape, then the unit
		// ChoiceGroup. Item 6 gets no ChoiceGroup.
		this.currentForm = new Form(UserProfile.measurementNames[item]);
		form = this.currentForm;
		form.append("Enter a measurement value:\n");
		StringBuffer sb = new StringBuffer();
		sb.append(UserProfile.measurementNames[item]);
		sb.append(" (");
		sb.append(this.formatter.unitLabels[unit]);
		sb.append("):");
		this.formatter.getClass();
		// Two-part units get a bold StringItem header, and its presence is how saveBodyData and
		// the update helpers detect the split layout.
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
			// Item 0 picks from heightUnits, item 1 from chestUnits, all others but 6 from
			// waistUnits. saveBodyData must map the index back through the same array.
			this.currentForm.append(this.createUnitChoice((UserProfile.measurementNames[item]), this.profile.heightUnits, unit));

		} else if (item == 1) {
			this.currentForm.append(this.createUnitChoice((UserProfile.measurementNames[item]), this.profile.chestUnits, unit));
		} else if (item != 6) {
			this.currentForm.append(this.createUnitChoice((UserProfile.measurementNames[item]), this.profile.waistUnits, unit));
		}
		this.currentForm.addCommand(saveCommand);
		this.currentForm.addCommand(backCommand);
		this.currentForm.setItemStateListener(this);
		this.currentForm.setCommandListener(this);
		this.screenId = 29;
		this.display.setCurrent(this.currentForm);

	}

	/**
	 * Builds an exclusive ChoiceGroup of the given units with selectedUnit preselected. If
	 * selectedUnit is not in the array, the first entry is selected.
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

	private void saveBodyData(Form form) {
		short item = this.profile.currentMeasurement;
		int index = 1;
		float value1 = (float) 0;
		float value2 = (float) 0;
		float value1Target = (float) 0;
		float value2Target = (float) 0;
		String value = "";
		// A StringItem at index 1 means the value was entered as two parts (feet/inches or
		// stones/pounds). The label is skipped and both text fields are read. Otherwise one field
		// sits at index 1.
		if (form.get(1) instanceof StringItem) {
			++index;
			// Blank fields stay 0. Non-numeric text throws NumberFormatException from parseFloat,
			// which is not caught here.
			value = (((TextField) form.get(index++)).getString());
			if (!value.equals("")) {
				value1 = Float.parseFloat(value);
			}
			value = (((TextField) form.get(index++)).getString());
			if (!value.equals("")) {
				value2 = Float.parseFloat(value);
			}
		} else {
			value = (((TextField) form.get(index++)).getString());
			if (!value.equals("")) {
				value1 = Float.parseFloat(value);
			}
		}
		// Only item 0 has a target field. After it, index points at the unit ChoiceGroup whichever
		// layout was used.
		if (item == 0) {
			if (form.get(index) instanceof StringItem) {
				++index;
				value = (((TextField) form.get(index++)).getString());
				if (!value.equals("")) {
					value1Target = Float.parseFloat(value);
				}
				value = (((TextField) form.get(index++)).getString());
				if (!value.equals("")) {
					value2Target = Float.parseFloat(value);
				}
			} else {
				value = (((TextField) form.get(index++)).getString());
				if (!value.equals("")) {
					value1Target = Float.parseFloat(value);
				}
			}

		}
		byte unit;
		// Item 6 gets no unit ChoiceGroup in showMeasurementForm, so a fixed unit is used and
		// form.get(index) is never read for it.
		if (item == 6) {
			this.formatter.getClass();
			unit = 10;
		} else if (item == 0) {
			unit = this.profile.heightUnits[(byte) ((ChoiceGroup) form.get(index)).getSelectedIndex()];
		} else if (item == 1) {
			unit = this.profile.chestUnits[(byte) ((ChoiceGroup) form.get(index)).getSelectedIndex()];
		} else {
			unit = this.profile.waistUnits[(byte) ((ChoiceGroup) form.get(index)).getSelectedIndex()];
		}
		// Merges the two parts into one value for the chosen unit. value2 stays 0 for single-field
		// units.
		value1 = this.formatter.combineValues(value1, value2, unit);
		value1Target = this.formatter.combineValues(value1Target, value2Target, unit);
		this.accountStore.saveValues(value1, value1Target, item, false);
		// The screen is popped before the alert so the alert can return to it.
		Displayable screen = this.goBack((short) -1);
		this.showAlert("Body Data Saved", "Information Saved", javax.microedition.lcdui.AlertType.INFO, false, screen, true, this);
	}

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
		((ChoiceGroup) form.get(1)).getSelectedIndex();
		if (saveToStore) {
			this.showBodyData();
		}
	}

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
	 * The last list entry (choice == numItems - 1) edits the catalog's unit, stored under key 10.
	 * Other entries map through lookupShort to a measurement item.
	 */
	private void showUnitChoice(String screenName, byte choice, byte numItems) {
		byte[] unitList = null;
		byte selected = 0;
		this.pushScreen(this.currentList);
		this.currentForm = new Form("Choose Unit");
		if (choice == numItems - 1) {
			unitList = this.catalog.labelOrder;
			this.catalog.getClass();
			// currentShort carries the edited key to saveDisplayUnit, so it must be set before the
			// form is shown.
			this.profile.currentShort = 10;
			selected = this.catalog.defaultUnit;
		} else {
			this.profile.currentShort = this.profile.lookupShort((short) choice);
			if (this.profile.currentShort == 0) {
				unitList = this.profile.heightUnits;
			} else {
				unitList = this.profile.currentShort == 1 ? this.profile.chestUnits : this.profile.waistUnits;
			}
			selected = this.profile.defaultUnits[this.profile.currentShort];
		}
		byte unit = this.accountStore.getUnit(this.profile.currentShort);
		this.formatter.getClass();
		if (unit == -1) {
			unit = selected;
		}
		this.currentForm.append("Choose a default display unit for " + screenName);
		this.currentForm.append(new Spacer(this.currentForm.getWidth(), 10));
		String[] items = new String[unitList.length];
		// selected is reused: from here it holds the index within unitList, not a unit code.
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

	private void saveDisplayUnit(Form form) {
		byte unit;
		short item = this.profile.currentShort;
		// Index 2 follows the prompt string and the Spacer appended in showUnitChoice.
		int selectedIndex = ((ChoiceGroup) form.get(2)).getSelectedIndex();
		this.catalog.getClass();
		// The array used must be the same one showUnitChoice listed for this key, or the index
		// maps to a different unit.
		if (item == 10) {
			unit = (byte) this.catalog.labelOrder[selectedIndex];
		} else if (item == 0) {
			unit = (byte) this.profile.heightUnits[selectedIndex];
		} else if (item == 1) {
			unit = (byte) this.profile.chestUnits[selectedIndex];
		} else {
			unit = (byte) this.profile.waistUnits[selectedIndex];
		}
		this.accountStore.saveUnit(item, unit);
		this.showAlert("Saved", "Display Unit Saved", javax.microedition.lcdui.AlertType.INFO, false, null, true, this);
	}

	/**
	 * Switches the fields at offset between one TextField and header + two TextFields when the
	 * chosen unit becomes or stops being defaultUnit. The ChoiceGroup sits progress items after
	 * offset, and two more when the split layout is present. Returns the new form size.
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
			// set then insert keeps later items in order, so the form grows by two items.
			form.set(offset++, label);
			form.insert(offset++, new TextField(hasPoint, "", 10, 5));
			form.insert(offset, new TextField(partialWeight, "", 10, 5));
		} else if (unitList[selectedIndex] != defaultUnit && form.get(offset) instanceof StringItem) {
			form.set(offset++, new TextField(fieldName_2, "", 10, 5));
			// Deleting at the same index twice removes the two TextFields that followed the
			// header.
			form.delete(offset);
			form.delete(offset);
		}
		return form.size();
	}

	/**
	 * Like updateUnitFields but the ChoiceGroup is at offset and the fields follow it directly.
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
			// Pre-increment moves to the first part field; the second delete then removes the next
			// one, which has shifted into its place.
			form.delete(++offset);
			form.delete(offset);
		}
		return form.size();
	}

	private void confirmReset() {
		this.pushScreen(this.currentList);
		this.showAlert("Reset?", "Are you sure you want to reset? All saved data will be deleted.",
				javax.microedition.lcdui.AlertType.WARNING, true, null, true, this);
		// screenId is set after the alert so the confirm reply can be told apart as a reset
		// request.
		this.screenId = 103;
	}

	private void resetData() {
		this.accountStore.clearAll();
		// History is replaced because the screens in it refer to data that was just cleared.
		this.displayHistory = new Stack();
		this.forwardHistory = new Stack();
		System.gc();
		this.display.setCurrent(this.buildWelcomeForm());
	}

	private void showKcalProjection() {
		// The store is emptied and a zero value saved before the profile is reset, so the
		// projection starts from blank data. Birth time and gender are kept to prefill the form.
		this.accountStore.clearCache();
		this.accountStore.saveValues(0.0f, 0.0f, (short) 0, true);
		int birthTime = this.profile.selectedIndex;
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
		// The activity list goes in at index 1. saveProfile reads it from there, and this insert
		// shifts every later item by one, which the shortcut path's extra ++index accounts for.
		this.currentForm.insert(1, activityList);
		this.currentForm.setItemStateListener(this);
		this.currentForm.setCommandListener(this);
		this.currentForm.addCommand(backCommand);
		this.currentForm.addCommand(okCommand);
		this.screenId = 110;
		this.display.setCurrent(this.currentForm);
	}

	/**
	 * Layout read by saveProfile: text, DateField, Spacer, gender, Spacer, weight unit
	 * ChoiceGroup, weight field, Spacer, height unit ChoiceGroup, height field. loadYear is
	 * seconds since the epoch; 0 or less shows today.
	 */
	private Displayable createProfileForm(String formName, int loadYear, byte loadGender) {
		Form form = new Form(formName);
		form.append("Please complete your profile.");
		DateField txtDate = new DateField("Date of birth: ", 1);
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
		form.append(this.createUnitChoice(UserProfile.measurementNames[0], this.profile.heightUnits, this.profile.defaultUnits[0]));
		form.append(new TextField(weightLabel, "", 10, 5));
		form.append(new Spacer(form.getWidth(), 10));
		String heightLabel = formatLabeledValue("Height", this.formatter.unitLabels[this.profile.defaultUnits[1]]);
		form.append(this.createUnitChoice(UserProfile.measurementNames[1], this.profile.chestUnits, this.profile.defaultUnits[1]));
		form.append(new TextField(heightLabel, "", 10, 5));
		return form;
	}

	private void saveProfile(Form form, boolean isKcalShortcut) {
		// Without the shortcut, items 1–3 are username, profile name and country, so the DateField
		// is at 4. With the shortcut the activity list at 1 puts it at 2.
		int index = 1;
		int birthTime = 0;
		String username = "";
		String profileName = "";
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
			profileName = ((TextField) form.get(2)).getString().trim();
			++index;
			country = (short) ((ChoiceGroup) form.get(3)).getSelectedIndex();
		}
		Date date = ((DateField) form.get(index++)).getDate();
		if (date != null) {
			// Stored in whole seconds. An int holds dates only up to early 2038.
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
		byte weightUnit = this.profile.heightUnits[(byte) ((ChoiceGroup) form.get(index++)).getSelectedIndex()];
		if (form.get(index) instanceof StringItem) {
			++index;
			param = (((TextField) form.get(index++)).getString());
			if (!param.equals("")) {
				weight = Float.parseFloat(param);
			}
			param = (((TextField) form.get(index++)).getString());
			if (!param.equals("")) {
				weightPartial = Float.parseFloat(param);
			}
		} else {
			param = (((TextField) form.get(index++)).getString());
			if (!param.equals("")) {
				weight = Float.parseFloat(param);
			}
		}
		// skip spacer
		++index;
		byte heightUnit = this.profile.chestUnits[(byte) ((ChoiceGroup) form.get(index++)).getSelectedIndex()];
		if (form.get(index) instanceof StringItem) {
			++index;
			param = (((TextField) form.get(index++)).getString());
			if (!param.equals("")) {
				height = Float.parseFloat(param);
			}
			param = (((TextField) form.get(index)).getString());
			if (!param.equals("")) {
				partialHeight = Float.parseFloat(param);
			}
		} else {
			param = (((TextField) form.get(index)).getString());
			if (!param.equals("")) {
				height = Float.parseFloat(param);
			}
		}
		if (birthTime == 0 || !isKcalShortcut && (profileName.equals("") || username.equals(""))) {
			this.showAlert("Error", "Please enter all values", javax.microedition.lcdui.AlertType.ERROR, false, null, true, this);
			return;
		}
		// For two-part units the main part may be zero, such as 0 St 10 Lb. So a zero main value
		// is rejected only for single-field units, and the split units are checked on the sum of
		// both parts below.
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
		weight = this.formatter.combineValues(weight, weightPartial, weightUnit);
		height = this.formatter.combineValues(height, partialHeight, heightUnit);
		if (isKcalShortcut) {
			this.formatter.getClass();
			// Height is converted before the BMR calculation only on this path. saveFoodEntry gets
			// it in the entered unit.
			height = UnitConverter.convertValue(height, (byte) 0, true);
			byte activity = (byte) ((ChoiceGroup) form.get(1)).getSelectedIndex();
			this.showKcalResult(birthTime, gender, weight, height, activity);
			return;
		}
		this.saveFoodEntry(username, profileName, country, birthTime, gender, weight, height);
	}

	private void showKcalResult(int birthTime, byte gender, float weight, float height, byte activity) {
		double bmr = UserProfile.basalMetabolicRate(gender, weight, height, UserProfile.ageFromBirthTime(birthTime));
		// Standard activity multipliers for the five levels shown in showKcalProjection, in the
		// same order. For example, a BMR of 1500 at "Mod. active" gives 1500 × 1.55 = 2325 kcal.
		double[] activityLevels = { 1.2, 1.375, 1.55, 1.725, 1.9 };
		bmr *= activityLevels[activity];
		String kcals = this.formatter.formatNumber(bmr);
		this.showAlert("Kcal Projection", "Your estimated kcal expenditure is " + kcals + "kcal", javax.microedition.lcdui.AlertType.INFO, false,
				null, true, this);
	}

	public final void showSearch() {
		this.previousScreenId = this.screenId;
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
		listData = this.catalog.search(search, this.catalog.searchIndex);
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
		// Results reached from screen 124 send their commands to the dispatcher instead of this
		// controller.
		if (this.previousScreenId == 124) {
			listener = this.dispatcher;
		}
		this.currentList = this.createList("Results", listData, listImages, commands, false, false, listener);
		this.screenId = 133;
		this.display.setCurrent(this.currentList);
	}

	private void setSelectedUnit(short selected) {
		Form form = (Form) this.goBack((short) this.previousScreenId);
		// The country ChoiceGroup is at index 5 on most forms and at 3 on screen 55. choiceIndices
		// maps a result to its position in that group.
		int index = 5;
		if (this.previousScreenId == 55) {
			index = 3;
		}
		ChoiceGroup selector = (ChoiceGroup) form.get(index);
		selector.setSelectedIndex((int) this.catalog.choiceIndices[selected], true);
	}

}
