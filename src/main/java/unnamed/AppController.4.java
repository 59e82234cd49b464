package unnamed;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AppController
	implements CommandListener, ItemStateListener, ItemCommandListener
{
	private Display display;
	private static Displayable currentScreen;
	
	public static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
	public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
	public static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
	public static final Command addToMyFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
	public static final Command addNewActivityCommand = new Command("Add New Activity", Command.SCREEN, 1);
	public static final Command editCommand = new Command("Edit", Command.ITEM, 1);
	public static final Command deleteCommand;
	public static final Command backCommand;
	
	public List currentList;
	public Form currentForm;
	public short screenId;
	public short previousScreenId;
	public boolean filtered = false;
	
	private FoodDatabase catalog;
	private AccountStore activityLog;
	private UnitConverter formatter;
	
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
		boolean success = activityLog.loadLimits(itemType);
		short[] keys = catalog.limitItemIds;
		short[] subKeys = catalog.limitSubIds;
		String[] options = null;
		if (success && keys != null)
		{
			// The length is cast to byte, so this assumes fewer than 128 limits. The caps set in
			// tryAddTracked and showLimitChooser keep it far below that.
			byte length = (byte)keys.length;
			options = new String[length];
			for (byte a = 0; a < length; a++)
			{
				options[a] = catalog.getItemName(keys[a], subKeys[a], false, itemType, false);
			}
		}
		return showList(entity, title, success, options, parentScreen);
	}
	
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
				// keys[a] is used directly as an index into itemNames, so every stored limit id
				// must fall inside that array.
				options[a] = itemNames[keys[a]];
			}
		}
		return showList(entityName, title, success, options, parentScreen);
	}
	
	private Displayable showList(String entityName, String title, boolean success, String[] options, short parentScreen)
	{
		int optionsLength = 0;
		if (success)
		{
			// When success is true, options must not be null, or this throws. The callers only
			// build options when limitItemIds is non-null.
			optionsLength = options.length;
		}
		String[] labels;
		Command[] commands;
		if (optionsLength > 0)
		{
			// The list is only published to catalog.itemNames when it has rows, so an empty result
			// leaves the previous names in place.
			catalog.itemNames = options;
			// Row 0 holds the title and row 1 is a blank spacer, so option n sits at row n + 2.
			// Code that reads a selection must subtract 2, as deleteLimit does with itemId - 2.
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
			// The display numbers start at 1. With options {"A","B"}, the rows are title, " ", "1.
			// A", "2. B".
			labels[a + 2] = (a + 1) + ". " + options[a];
		}
		currentList = createList(entityName, labels, null, commands, false, false, this);
		this.screenId = parentScreen;
		display.setCurrent(currentList);
		return currentList;
	}
	
	private void handleListChoice(byte itemId, byte option)
	{
		// Row 1 is the blank spacer and opens nothing, so no screen is pushed for it.
		if (itemId != 1)
		{
			pushScreen(currentList);
		}
		// Row 0 is the title row; option chooses between the nutrient or activity-item chooser (2
		// or 3) and tracked items (0 or 1).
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
		// Rows 2 and up are saved limits. Subtracting 2 gives the index into catalog.limitItemIds,
		// and the form opens in edit mode.
		showLimitForm((short)(itemId - 2), true, option);
	}
	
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
			options = FoodDatabase.activityItemNames;
			nextScreen = 37;
		}
		int length = 0;
		// These counts depend on limitItemIds still holding whatever the last loadLimits call
		// loaded, which is the list the user came from.
		if (catalog.limitItemIds != null)
		{
			length = catalog.limitItemIds.length;
		}
		// Nutrients allow 10 limits and activity items allow 3. When the cap is reached, the
		// chooser is not shown.
		if (length >= maxLimit)
		{
			showAlert("Warning", "Only up to " + maxLimit + " limits can be saved, please delete an item to proceed", AlertType.WARNING, false, null, true, this);
			return;
		}
		currentList = createList(title, options, null, new Command[] {AppController.selectCommand, AppController.backCommand}, false, false, this);
		screenId = (short)nextScreen;
		display.setCurrent(currentList);
	}
	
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
	
	private void showLimitForm(short selectedItem, boolean delete, byte limitType)
	{
		pushScreen(currentList);
		String minLimit = "0";
		String maxLimit = "0";
		String targetLimit = "0";
		boolean alert = false;
		short nutrientId = selectedItem;
		short subId = 0;
		// When the nutrient list is filtered, the row index is mapped back to a full nutrient id
		// before it is used.
		if (filtered && limitType == 2)
		{
			nutrientId = (short)FoodDatabase.filteredNutrientIds[nutrientId];
		}
		if (delete)
		{
			// In edit mode the id comes from the stored limit and overrides the value computed
			// above, including the filtered mapping.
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
		// saveLimits reads this selection back later, so it has to be set before the form is
		// shown.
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
			nutrientName = FoodDatabase.activityItemNames[nutrientId];
			symbol = " (" + FoodDatabase.activityItemUnits[nutrientId] + ")";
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
				// When adding a new limit, selectedItem indexes the current search results, not
				// the limit arrays.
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
		// Each field allows up to 8 characters and DECIMAL input. An empty field is saved as 0.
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
		// The form item indexes follow the order in showLimitForm: 0 is the text, 1 to 3 are the
		// min, max and target fields, and 4 is the alert checkbox.
		field = (TextField)form.get(1);
		minLimitText = field.getString();
		if (!minLimitText.equals(""))
		{
			// Float.parseFloat throws NumberFormatException on input it cannot parse, such as "."
			// on its own.
			minLimit = Float.parseFloat(minLimitText);
		}
		field = (TextField)form.get(2);
		maxLimitText = field.getString();
		if (!maxLimitText.equals(""))
		{
			maxLimit = Float.parseFloat(maxLimitText);
		}
		field = (TextField)form.get(3);
		targetLimitText = field.getString();
		if (!targetLimitText.equals(""))
		{
			targetLimit = Float.parseFloat(targetLimitText);
		}
		ChoiceGroup choiceGroup = (ChoiceGroup)form.get(4);
		alert = choiceGroup.isSelected(0);
		int failure = 0;
		String failItem = "";
		// These checks run in order, so if several values are negative, the message names the last
		// one.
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
		// A max limit of 0 while the min limit is above 0 is rejected here, so an empty max field
		// does not mean "no upper limit".
		if (failure == 0 && maxLimit < minLimit)
		{
			message = "Max limit is less than min limit";
			failure = 1;
		}
		// At least one limit must be nonzero; a limit of all zeros is rejected.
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
		// The delete flag is false here. deleteLimit passes true with zero values to remove an
		// entry through the same call.
		activityLog.saveLimit(itemId, subId, minLimit, maxLimit, targetLimit, alert, false, limitType);
		// After saving, the code returns to the list for this limit type: 31 and 35 for nutrient
		// and activity limits, 89 and 90 for tracked food and activity.
		Displayable goTo = goBack((short)nextScreen);
		showAlert("Limits Saved", "Limits Saved", AlertType.INFO, false, goTo, true, this);
	}
	
	private void deleteLimit (byte itemId, byte itemType)
	{
		// itemId is a raw list row, so 2 is subtracted to skip the title and spacer rows that
		// showList adds.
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
	
	private void showDetailForm(byte itemType, String screenTitle, byte itemId)
	{
		pushScreen(currentList);
		currentForm = new javax.microedition.lcdui.Form("");
		// An info screen is shown only for itemType 0 when the validity period holds exactly two
		// dates, a start and an end. Otherwise details are looked up with itemType - 1.
		if (itemType == 0 && catalog.validityPeriod != null && catalog.validityPeriod.length == 2)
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
			String detailString = activityLog.getDetails((byte)(itemType - 1), itemId);
			currentForm.append(detailString);
		}
		currentForm.addCommand(AppController.backCommand);
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}
	
	private Displayable showMyActivities(byte activityType, String screenTitle, short previousScreen)
	{
		boolean success = activityLog.loadActivities(activityType);
		String message = null;
		Displayable goTo;
		if (success && catalog.savedItemIds != null)
		{
			int length = catalog.savedItemIds.length;
			// Slot 0 is the search row, so saved item a appears at row a + 1, and the icons array
			// follows the same offset.
			String[] options = new String[length + 1];
			options[0] = "Search My Activities...";
			float[] values = new float[length];
			String[] labels = new String[length];
			for (short a = 0; a < length; a++)
			{
				options[a + 1] = catalog.getItemName(catalog.savedItemIds[a], catalog.savedSubIds[a], false, activityType, true);
				labels[a] = options[a + 1];
				// An amount is copied only when getItemName left exactly one value in itemAmounts;
				// otherwise the value stays 0.
				if (catalog.itemAmounts != null && catalog.itemAmounts.length == 1)
				{
					values[a] = catalog.itemAmounts[0];
				}
			}
			catalog.itemNames = labels;
			catalog.itemIds = catalog.savedItemIds;
			catalog.itemSubIds = catalog.savedSubIds;
			catalog.itemAmounts = values;
			String[] icons = new String[length + 1];
			icons[0] = "binoc_s.png";
			for (short a = 0; a < length; a++)
			{
				// A negative item id marks an entry that uses the person icon; others use the ball
				// icon.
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
		// When nothing is saved this returns null, even though a form is being displayed.
		return currentList;
	}
	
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
	
	private Displayable searchItems(byte foodTypeId, String searchText)
	{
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
			// A search by text finds the meal group by its exact name. If no name matches,
			// foodTypeId keeps the value passed in.
			activityLog.loadFoods((byte)0);
		}
		else
		{
			pushScreen(currentList);
		}
		
		byte length = 0;
		// Indices are bytes, so this assumes fewer than 128 saved foods; addItemToLog caps the
		// saved list at 60.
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
			// An empty saved name means the display name is looked up from the catalog instead.
			if (catalog.savedNames[filteredIndices[b]].equals(""))
			{
				foods[b] = catalog.getItemName(catalog.savedItemIds[filteredIndices[b]], catalog.savedSubIds[filteredIndices[b]], false, (byte)0, true);
			}
			else
			{
				foods[b] = catalog.savedNames[filteredIndices[b]];
			}
			functions[b] = foods[b].toLowerCase();
			sortIndices[b] = b;
			labels[b] = "12.png";
			// Serving data is copied only when the name lookup just left exactly one serving;
			// otherwise it stays 0.
			if (catalog.itemServingIds != null && catalog.itemServingIds.length == 1)
			{
				servingIds[b] = catalog.itemServingIds[0];
				servingCounts[b] = catalog.itemServingCounts[0];
			}
		}
		
		try
		{
			// For an empty group length is 0, so rightBound is -1 and sortIndices returns at once;
			// functions is sorted in place and is not used after this.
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
		short i = leftBound;
		short j = rightBound;
		
		if (i >= j)
			return indices;
		
		// With exactly two elements left, one compare-and-swap finishes the range, so no pivot
		// pass is needed.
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
		// The middle element is the pivot and is parked at rightBound, so the scans below never
		// move it until it is placed at the end.
		String middleItem = items[(i + j) / 2];
		items[(i + j) / 2] = items[j];
		items[j] = middleItem;
		byte middleIndex = indices[(i + j) / 2];
		indices[(i + j) / 2] = indices[j];
		indices[j] = middleIndex;
		
		while (i < j)
		{
			// The scan from the left stops at the first item greater than the pivot; the i < j
			// check keeps i from passing j.
			while (items[i].compareTo(middleItem) <= 0 && i < j)
			{
				i++;
			}
			// The scan from the right stops at the first item less than the pivot, so items equal
			// to the pivot can end up on either side.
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
		// When the loop ends i equals j, and the pivot is swapped from rightBound into that slot,
		// which is its final sorted position.
		items[rightBound] = items[j];
		items[j] = middleItem;
		indices[rightBound] = indices[j];
		indices[j] = middleIndex;
		
		// The recursion skips the pivot slot. With leftBound 0, rightBound 4 and the pivot
		// settling at 2, the calls sort 0..1 and 3..4.
		indices = sortIndices(items, indices, leftBound, (short)(i - 1));
		indices = sortIndices(items, indices, (short)(j + 1), rightBound);
		return indices;
	}
	
	private void handleSearchAction(byte itemType, byte option)
	{
		if (itemType == 0)
		{
			showSearchForm(option, false, false, false, false, true, false);
			return;
		}
		byte favType = (byte)(itemType - 1);
		if (option == 0)
		{
			searchItems(favType, "");
		}
		else if (option == 1)
			showActivityForm(favType, false);
	}
	
	private void handleDetailAction(byte firstItem, byte option)
	{
		if (firstItem > 0)
		{
			byte itemType = (byte)catalog.detailTypes[firstItem - 1];
			if (option == 0)
			{
				showConsumeForm(itemType, false, false);
			}
			else if (option == 1)
			{
				showActivityForm(itemType, false);
			}
		}
	}
	
	private void addItemToLog(byte itemId, byte addTo)
	{
		// The item is looked up by index in the current result arrays, so those arrays must not be
		// rebuilt before this call.
		short localId = catalog.itemIds[itemId];
		short asOf = catalog.getItemSubId(itemId);
		StringBuffer buffer = new StringBuffer();
		buffer.append(catalog.itemNames[itemId]);
		// If the item is already saved, this returns without any message.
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
			success = activityLog.loadActivities(addTo);
		}
		int length = 0;
		if (success && catalog.savedItemIds != null)
		{
			length = catalog.savedItemIds.length;
		}
		// Saved lists are capped at 60 entries; the check counts only a successful load.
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
			showMealGroupPicker(itemId, false);
			return;
		}
		if (addTo == 1)
		{
			activityLog.saveFavorite(localId, asOf, (byte)0, 100, addTo, false, true);
			buffer.append(" has been added to My Activities.");
			showAlert("Added", buffer.toString(), AlertType.INFO, false, null, true, this);
		}
	}
	
	private void showMealGroupPicker(byte selectedItem, boolean edit)
	{
		pushScreen(currentList);
		catalog.selectedItemIndex = (short)selectedItem;
		currentForm = new Form("Select Meal");
		// By default the fifth meal group (index 4) is selected, so mealGroups must have at least
		// five entries.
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
	
	private void confirmAddFood(Form form, boolean edit)
	{
		ChoiceGroup choiceGroup = (ChoiceGroup)form.get(1);
		byte mealGroupIndex = (byte)choiceGroup.getSelectedIndex();
		// catalog.selectedItemIndex is set in showMealGroupPicker, and the result arrays must not
		// change between the picker and this save.
		short localId = catalog.itemIds[catalog.selectedItemIndex];
		short asOf = catalog.getItemSubId(catalog.selectedItemIndex);
		activityLog.saveFavorite(localId, asOf, mealGroupIndex, 100, (byte)0, false, true);
		String message = catalog.itemNames[catalog.selectedItemIndex] + " has been added to the " + FoodDatabase.mealGroups[mealGroupIndex] + " group in My Foods.";
		String title = "Added";
		Displayable goTo = null;
		if (edit)
		{
			goTo = goBack((short)56);
		}
		else
		{
			// In edit mode this returns to screen 56; otherwise goBack(-1) is called.
			goTo = goBack((short)-1);
		}
		showAlert(title, message, AlertType.INFO, false, goTo, true, this);
	}
}
