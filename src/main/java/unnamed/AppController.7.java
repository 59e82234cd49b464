package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class AppController implements CommandListener, ItemStateListener, ItemCommandListener
{

	private Display display;
	
	public static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
	public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
	public static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
	public static final Command addToMyFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
	public static final Command editCommand = new Command("Edit", Command.ITEM, 1);
	public static final Command continueCommand = new Command("Continue", Command.SCREEN, 1);
	public static final Command deleteCommand;
	public static final Command cancelCommand;
	
	public static final Command deleteCommand2;
	public static final Command nextCommand;
	public static final Command previousCommand;
	public static final Command backCommand;
	public List currentList;
	public Form currentForm;
	public short screenId;
	public boolean filtered = false;
	private FoodDatabase catalog;
	private AccountStore activityLog;
	private UserProfile profile;
	private UnitConverter formatter;
	
	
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
	 * Pushes the menu first so that going back returns to it. The index follows the order of the
	 * elements in showAnalysisMenu.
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

	private Displayable showDiaryList(byte type)
	{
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
			// Assumes diaryItemCounts is at least as long as diaryDates. Each row looks like
			// "<date> (3 items)".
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
		// An entry count is read only when loadDiaryEntries returns false. This is the opposite of
		// the check in showDiaryList, so changing either test changes which result means success.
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
				buffer.append(catalog.getEntryName(catalog.entryIds[i], catalog.entryKinds[i], false, type, false));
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
					byte defaultUnit = activityLog.getSetting(10);
					byte unit = defaultUnit;
					// A setting value of -1 means no unit was chosen, so the catalog default
					// distance unit is used. The resulting unit also indexes unitLabels.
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
			// A screenId of -1 marks the placeholder list, so selecting "No items in diary" is not
			// handled as an entry.
			screenId = -1;
		}
		currentList = this.createList(str, elements, null, commands, false, false, this);
		display.setCurrent(currentList);
		return currentList;
	}

	private void showFoodConsumed(byte itemIndex)
	{
		pushScreen(currentList);
		currentForm = new Form("Food Consumed");
		String str = catalog.getEntryName(catalog.entryIds[itemIndex], catalog.entryKinds[itemIndex], false, (byte)0, false);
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
		// The quick flag stays true only when there are no nutrients to show. Both branches that
		// build nutrients set it to false.
		boolean quick = true;
		// Negative ids with kind -2 are composed foods whose parts are loaded first
		if(catalog.entryIds[itemIndex] < 0 && catalog.entryKinds[itemIndex] == -2)
		{
			// loadCustomFood must run before showFoodParts and computeNutrients, since both read
			// the parts it loads. Swapping the order would show or sum stale parts.
			activityLog.loadCustomFood("", (byte)0, null, null, null, catalog.entryIds[itemIndex], true, false, false, false);
			showFoodParts(currentForm);
			nutrients = this.computeNutrients(catalog.entryAmounts[itemIndex]);
			quick = false;
		}
		else if(catalog.entryIds[itemIndex] > 0)
		{
			float[] baseNutrients = catalog.getNutrients(catalog.entryIds[itemIndex]);
			nutrients = this.scaleNutrients(baseNutrients, catalog.entryAmounts[itemIndex], catalog.entryQuantities[itemIndex]);
			quick = false;
		}
		if(nutrients != null)
			appendNutrientValues(currentForm, nutrients, catalog.entryAmounts[itemIndex] * catalog.entryQuantities[itemIndex], unit, quick);
		currentForm.addCommand(backCommand);
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}

	private void showActivityDetail(byte index)
	{
		pushScreen(currentList);
		currentForm = new Form("Activity");
		String str = catalog.getEntryName(catalog.entryIds[index], catalog.entryKinds[index], false, (byte)1, false);
		StringItem item = new StringItem("", str + "\n");
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		currentForm.append(item);
		currentForm.append(new Spacer(currentForm.getWidth(), 4));
		byte defaultUnit = activityLog.getSetting(10);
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

	private void deleteFoodEntry(byte index)
	{
		// Totals are removed only after the stored entry is deleted, so a failed delete leaves the
		// totals unchanged. All of this must run before the list row is removed, because
		// currentList.size() - 1 is passed as a position.
		boolean ok = activityLog.deleteFoodEntry(catalog.entryAmounts[index], catalog.entryQuantities[index], catalog.entryTimes[index], catalog.entryIds[index], catalog.entryKinds[index]);
		if(ok)
		{
			if(catalog.entryIds[index] > 0)
			{
				float[] baseNutrients = catalog.getNutrients(catalog.entryIds[index]);
				float[] scaled = this.scaleNutrients(baseNutrients, catalog.entryAmounts[index], catalog.entryQuantities[index]);
				// Only positive ids, and negative ids of kind -2, affect the nutrient totals.
				// Other entries are deleted without adjusting any totals.
				activityLog.removeNutrientTotals(scaled, currentList.size() - 1);
			}
			else if(catalog.entryIds[index] < 0 && catalog.entryKinds[index] == -2)
			{
				activityLog.loadCustomFood("", (byte)0, null, null, null, catalog.entryIds[index], true, false, false, false);
				float[] nutrients = this.computeNutrients(catalog.entryAmounts[index]);
				activityLog.removeNutrientTotals(nutrients, currentList.size() - 1);
			}
			// Reloads the entries so the catalog arrays match the list again. Without the reload,
			// the next index would point at the wrong entry.
			activityLog.loadDiaryEntries((byte)catalog.selectedDiaryIndex, (byte)0, null);
		}
		if(ok)
			currentList.delete(index);
		// Pops one screen from the back stack, then shows the edited list again in place of the
		// popped screen.
		goBack((short)-1);
		display.setCurrent(currentList);
		screenId = (short)12;
	}

	private void deleteActivityEntry(byte index)
	{
		boolean ok = activityLog.deleteActivityEntry(catalog.entryAmounts[index], catalog.entryQuantities[index], catalog.entryDistances[index], catalog.entryTimes[index], catalog.entryIds[index], catalog.entryKinds[index]);
		if(ok)
		{
			// Unlike food deletion, activities with id 0 still adjust the totals. Only negative
			// ids skip them.
			if(catalog.entryIds[index] >= 0)
				activityLog.removeActivityTotals(catalog.entryAmounts[index], catalog.entryQuantities[index], catalog.entryDistances[index], currentList.size() - 1);
			activityLog.loadDiaryEntries((byte)catalog.selectedDiaryIndex, (byte)1, null);
		}
		if(ok)
			currentList.delete(index);
		goBack((short)-1);
		display.setCurrent(currentList);
		screenId = (short)23;
	}

	private void showSummary()
	{
		float calsSoFar = 0.0f;
		float calsBurnedSoFar = 0.0f;
		currentForm = new Form("Summary");
		addBodyDataItems(currentForm);
		currentForm.append(new Spacer(currentForm.getWidth(), 10));
		int date = activityLog.getCurrentDate();
		calsSoFar = addNutrientItems(currentForm, date);
		currentForm.append(new Spacer(currentForm.getWidth(), 10));
		calsBurnedSoFar = addActivityItems(currentForm, date);
		float balance = calsSoFar - calsBurnedSoFar;
		String balStr = formatter.format(balance) + "kcal\n";
		// A plus sign is added only for a positive balance. Negative values already carry their
		// own minus sign, and zero gets no sign.
		if(balance > 0)
			balStr = "+" + balStr;
		// Index 3 places the balance directly after the body-data block. That block is the title,
		// weight, BMI and the spacer added by addBodyDataItems. If that block changes, this index
		// must change with it.
		currentForm.insert(3, new StringItem("Kcal Balance: ", balStr));
		currentForm.addCommand(backCommand);
		currentForm.setCommandListener(this);
		display.setCurrent(currentForm);
	}

	private void addBodyDataItems(Form form)
	{
		String noData = "no value";
		String line = "";
		String[] values = profile.formatMeasurements();
		StringItem item = new StringItem("", "Body Data\n");
		item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
		form.append(item);
		line = values[0];
		// An empty formatted measurement is shown as "no value" instead of a blank line.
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

	private Object[] collectNutrientData(int sinceDate)
	{
		byte[] trackedIds = new byte[] {0, 1, 2, 3};
		byte n = (byte)trackedIds.length;
		float[] totals = new float[n];
		String[] names = new String[n];
		String[] units = new String[n];
		float[] averages = activityLog.getAverages(null, null, true, (byte)2);
		// When no averages exist, the "Avg" rows show 0.
		if(averages == null)
			averages = new float[n];
		for(int i = 0; i < n; i++)
		{
			names[i] = catalog.nutrientNames[trackedIds[i]];
			units[i] = catalog.nutrientUnits[trackedIds[i]];
			// Each nutrient is looked up in the totals for the given date. A nutrient with no
			// matching date keeps a total of 0.
			boolean found = activityLog.loadTotals((short)(trackedIds[i]), (byte)2, false);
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
		// The order of this tuple is fixed, and addNutrientItems reads it by position: names,
		// totals, averages, units, ids.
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
			// Nutrient id 0 is the one whose value for today counts as calories eaten in the kcal
			// balance.
			if(ids[i] == 0)
				caloriesToday = todayValues[i];
		}
		return caloriesToday;
	}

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
			item = new StringItem("", FoodDatabase.activityNames[i] + ":\n");
			item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			form.append(item);
			boolean found = activityLog.loadTotals((short)i, (byte)3, false);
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
			// Activity 0 supplies the calories burned that are subtracted in the balance.
			if(i == 0)
				caloriesBurnedToday = activityBurned[0];
			form.append(new StringItem("", formatLine("Today", activityBurned[i], FoodDatabase.activityUnits[i])));
			float val = 0.0f;
			
			if(avgActivities == null)
				val = 0.0f;
			else
				val = avgActivities[i];
			form.append(new StringItem("", formatLine("Avg", val, FoodDatabase.activityUnits[i])));
		}
		return caloriesBurnedToday;
	}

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
	 * Fills the seven chart slots in date order. With showNums false, vals, labels and the max
	 * stay null or empty and only the title and goodValue reach the chart screen.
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
			// The input arrays hold the newest entry first, so filling from the last slot
			// backwards gives oldest-first order. For example, dates {d3, d2, d1} become {d1, d2,
			// d3}.
			num = (short)(values.length - 1);
			for(int i = 0; i < values.length; i++)
			{
				values2[num] = values[i];
				dates2[num] = dates[i];
				num--;
			}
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
				// When there are more than seven values, only the first seven after reversal are
				// kept, which are the oldest ones. The empty slots at the front show 0 with the
				// label "-".
				if(count > 7)
					count = (byte)7;
				for(int i = count - 1; i >= 0; i--)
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
			for(int i = 0; i < vals.length; i++)
			{
				// The maximum starts at 0, so a series with only negative values reports 0 as its
				// top value.
				if(vals[i] > val3)
					val3 = vals[i];
			}
			float[] floats = null;
			// Modes 11 and 12 split a value into parts and format them together. Other modes
			// either convert the value to the chosen unit first or format it as it is.
			if(mode == 12 || mode == 11)
			{
				floats = formatter.splitValue(val3, mode);
				val1 = formatter.formatParts(floats, mode);
				floats = formatter.splitValue(goodValue, mode);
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
				// nutrient down by one. That is why navigateToNext subtracts 1. If the icon cannot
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

	private void navigateToNext(byte index, boolean consuming)
	{
		// Filtered lists have no search row, so the index maps straight through
		// filteredNutrientIds.
		if(filtered)
			showValues((short)FoodDatabase.filteredNutrientIds[index], catalog.nutrientNames, catalog.nutrientUnits, (byte)2, false, consuming);
		else
		{
			if(index == 0)
				this.showSearchForm((byte)2, false, consuming, false, false, false, false);
			else
				showValues((short)(byte)(index - 1), catalog.nutrientNames, catalog.nutrientUnits, (byte)2, false, consuming);
		}
	}

	private void navigateToPrevious(byte index, boolean consuming)
	{
		// Index 0 has no previous entry, so nothing happens.
		if(index > 0)
			showValues(catalog.listedNutrientIds[index - 1], catalog.nutrientNames, catalog.nutrientUnits, (byte)2, false, consuming);
	}
	


	private void showActivityList(String title, short screenId2)
	{
		Command[] commands = new Command[] { selectCommand, backCommand };
		currentList = this.createList(title, FoodDatabase.activityNames, new String[] { "ball_s.png" }, commands, false, false, this);
		display.setCurrent(currentList);
		this.screenId = screenId2;
	}
}
