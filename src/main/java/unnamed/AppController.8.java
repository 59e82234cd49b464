package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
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
  private Application app;
  private static Displayable currentScreen;
  public static final Command okCommand = new Command("OK", Command.OK, 1);
  public static final Command cancelCommand;
  public static final Command cancelCommand2;
  public static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
  public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
  public static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
  public static final Command confirmSaveCommand = new Command("Save", Command.SCREEN, 1);
  public static final Command nextCommand;
  public static final Command backCommand;
  private MainMenu mainMenu;
  public List currentList;
  public Alert alert;
  public Form currentForm;
  public short screenId;
  private short previousScreenId;
  public boolean filtered = false;
  private Stack displayHistory;
  private Stack forwardHistory;
  private FoodDatabase catalog;
  private ActivityLog activityLog;
  private UserProfile profile;
  private UnitConverter formatter;
  private Dispatcher dispatcher;

  /**
   * Builds the measurement picker for the current gender. Items with decimal 2 are shared by both
   * genders; items with 0 or 1 appear only when they match the gender. profile.shortValues[row]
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
	  for (i = 0; i < UserProfile.measurementDecimals.length; i++) {
		  if(UserProfile.measurementDecimals[i] == 2 || UserProfile.measurementDecimals[i] == origGender) {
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
		  byte decimal = UserProfile.measurementDecimals[i];
		  if (decimal == 2) {
			  addIt = true;
		  } else if (decimal == 0 && origGender == 0) {
			  addIt = true;
		  } else if (decimal == 1 && origGender == 1) {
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
	  if (getBMI) {
		  selections[index] = "BMI";
		  // 8 is the slot for the derived BMI entry that showValues checks for. It takes the last
		  // row, which the extra count above has reserved.
		  profile.shortValues[index] = 8;
	  }
	  String[] icons = new String[] { "person.png" };
	  Command[] commands = new Command[2];
	  commands[0] = backCommand;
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

  private void showValues(short id, String[] measureNames, String[] unitNames, byte period, boolean daily, boolean graph) {
	  short index = id;
	  pushScreen(this.currentList);
	  float average = 0f;
	  String label = "";
	  boolean hasUnit = false;
	  
	  if (daily) {
		  // In daily mode id is a list position, so it is mapped through the measurement indices
		  // that showSelector stored in profile.shortValues. The record id is one more than the
		  // measurement index (for example list row 0 holding measurement 3 loads id 4), while
		  // index keeps the plain measurement index for name and unit lookups.
		  id = (short)(profile.shortValues[id] + 1);
		  index = profile.shortValues[index];
	  }
	  
	  boolean retrieved = false;
	  // This condition reduces to "index == 8 && daily". BMI has no stored series of its own, so
	  // in daily mode nothing is loaded here; it is computed further down from weight and height.
	  // In summary mode index 8 still goes through loadMeasurements.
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
		  timestamps = this.profile.intValues;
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
			  int[] weightUnits = null;
			  
			  // get latest profile data for weight 
			  boolean haveWeight = this.activityLog.loadMeasurements((short)1, period, daily);
			  if (haveWeight) {
				  weightValues = this.profile.readings;
				  weightUnits = this.profile.intValues;
			  }
			  
			  // get latest profile data for height 
			  float[] heightValues = null;
			  int[] heightUnits = null;
			  boolean haveHeight = this.activityLog.loadMeasurements((short)2, period, daily);
			  if (haveHeight) {
				  heightValues = this.profile.readings;
				  heightUnits = this.profile.intValues;
			  }
			  
			  // calc and show latest BMI
			  if (haveWeight && haveHeight) {
				  retrieved = true;
				  values = new float[weightValues.length];
				  for (byte i = 0; i < weightValues.length; i++) {
					  // A BMI is only computed when both readings share the same unit value and
					  // height is non-zero. For example 70 and 1.75 give 70 / 3.0625, about 22.9.
					  // Other rows show 0 so the list stays aligned with the timestamps. This
					  // assumes the weight and height arrays are the same length.
					  if (weightUnits[i] == heightUnits[i] && heightValues[i] != 0) {
						  values[i] = weightValues[i] / (heightValues[i] * heightValues[i]);
					  } else {
						  values[i] = 0;
					  }
				  }
			  }
			  // profile.intValues now holds whatever the height load left there (or the weight
			  // load if height failed), and these are used as the row dates. Unit index 10 is used
			  // for BMI.
			  timestamps = this.profile.intValues;
			  priUnit = 10;
		  }
		  units = this.formatter.unitNames[priUnit];
	  } else {
		  // get summary data
		  timestamps = this.catalog.timestamps;
		  values = this.catalog.values;
		  average = this.activityLog.getAverage(index, period);
		  // Summary entry 2 with period 3 uses the unit stored under slot 10, or the catalog
		  // default when none is saved (-1). Every other summary row takes its unit label straight
		  // from unitNames.
		  if (period == 3 && index == 2) {
			  priUnit = this.activityLog.getUnit(10);
			  if (priUnit == -1) {
				  priUnit = this.catalog.defaultUnit;
			  }
			  units = this.formatter.unitNames[priUnit];
			  hasUnit = true;
		  } else {
			  units = unitNames[index];
		  }
	  }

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
			  // Units 11 and 12 are shown in compound imperial form, built by formatter.toImperial
			  // and formatImperial. Other units are either shown as stored or passed through
			  // UnitConverter.convert first.
			  if (priUnit == 12 || priUnit == 11) {
				  float[] imp = formatter.toImperial(values[i], priUnit);
				  info.append(this.formatter.formatImperial(imp, priUnit));
			  } else if ((!daily || index == 8) && !(index == 2 && period == 3)) {
				  info.append(this.formatter.format(values[i]));
				  info.append(units);
			  } else {
				  float targetValue = UnitConverter.convert(values[i], priUnit, true);
				  info.append(this.formatter.format(targetValue));
				  info.append(units);
			  }
			  if (daily && index == 0) {
				  // add target value for weight
				  info.append("  target: ");
				  if (priUnit == 12) {
					  float[] imp = formatter.toImperial(average, priUnit);
					  info.append(formatter.formatImperial(imp, priUnit));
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

  private void advance() {
    this.dispatcher.showMainMenu();
  }

  private void showHelpMenu() {
    String[] options = { "Abbreviations", "About", "Menu Options", "Measurements", "Nutrients", "Portions" };
    Command[] commands = { AppController.selectCommand, AppController.backCommand };
    this.currentList = createList("Help", options, new String[] { "help_s.png" }, commands, false, false, this);
    this.screenId = 87;
    this.display.setCurrent(this.currentList);
  }

  /**
   * The indices match the option order in showHelpMenu; an unknown index shows nothing, although
   * the list is still pushed to the history.
   */
  private void handleMenuChoice2(byte index) {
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

  private void showNutrients() {
    byte[] nutrientIds = this.catalog.getNutrientIds();
    short totalNutrients = (short)nutrientIds.length;
    String[] nutrients = new String[totalNutrients];
    short totalNutritionTypes = (short)this.catalog.nutrientNames.length;
    // Maps each nutrient id to its name. An id with no matching entry in nutrientNames leaves a
    // null in that slot. The byte counters limit both loops to 127 entries.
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

  private void showNutrientInfo(byte id) {
    pushScreen(this.currentList);

    // The id is the list position, and it indexes both nutrientRecordIds and the list row used for
    // the title.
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

  private void showAbbreviations() {
    String[] abbreviations = { "Avg", "BMI", "BMR", "cm", "ft", "g", "in", "kg", "m", "Max", "mg", "Min", "Oz", "Tgt" };
    String[] definitions = { "Average.", "Body Mass Index. \nUnderweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \nObesity = BMI of 30 or greater", "Basal Metabolic Rate.", "Centimetre. There are 100 centimetres in a metre.", "Foot. There are 12 inches in a foot.", "Gram or gramme. There are one thousand grammes in a kilogram. Converting ml to g depends on the density of the liquid. Mass = Density x Volume. For example density of Coke=1.040. so for 40ml coke the mass = 40x1.04 = 41.6g", "Inch. There are 12 inches in a foot.", "Kilogram. There are one thousand grammes in a kilogram.", "Metre. There are 100 centimetres in a metre.", "Maximum.", "Milligram. There are one thousand milligrams in a gram.", "Minimum.", "Ounces, 10oz is 283.5g", "Target." };
    showInfoForm("Abbreviations", abbreviations, definitions);
  }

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

  private void showInfoForm(String title, String[] labels, String[] info)
  {
    this.currentForm = new Form(title);
    // labels and info are paired by index, so info must be at least as long as labels. The byte
    // counter limits this to 127 entries.
    for(byte i = 0; i < labels.length; i++) {
      this.currentForm.append(new StringItem(new StringBuffer().append(labels[i]).append(": ").toString(), new StringBuffer().append(info[i]).append("\n").toString()));
    }
    this.currentForm.addCommand(backCommand);
    this.currentForm.setCommandListener(this);
    this.display.setCurrent(this.currentForm);
  }

  public final void showAlert(String title, String text, AlertType alertType, boolean useDefault, Displayable nextScreen, boolean removeCancel, CommandListener listener) {
  	if (this.alert == null) {
  		this.alert = new Alert(title);
  	}
  	this.alert.setTitle(title);
  	this.alert.setType(alertType);
  	this.alert.setString(text);
  	// A timeout of -2 (Alert.FOREVER) keeps the alert on screen until a command is chosen.
  	this.alert.setTimeout(-2);

  	if (useDefault) {
  		this.alert.addCommand(okCommand);
  		this.alert.addCommand(cancelCommand);
  		this.alert.setCommandListener(listener);
  	} else {
  		// Both commands are removed before OK is added again, because this single Alert is reused
  		// and may still hold commands from an earlier call.
  		this.alert.removeCommand(cancelCommand);
  		this.alert.removeCommand(okCommand);
      
  		this.alert.addCommand(okCommand);
  		this.alert.setCommandListener(null);
  	}

  	// Cancel is kept only when removeCancel is true; despite its name, false removes the Cancel
  	// command.
  	if (!removeCancel) {
  		this.alert.removeCommand(cancelCommand);
  	}

  	if (nextScreen != null)
  		this.display.setCurrent(this.alert, nextScreen);
  	else
  		this.display.setCurrent(this.alert);
  }

  /**
   * Records the screen being left so it can be returned to later; displayHistory and
   * forwardHistory are pushed together, so each screen sits at the same depth as the screenId that
   * was active on it. Nothing is pushed if that screen is already on the stack or if the top
   * screenId equals the current one, which keeps repeated calls from stacking duplicates.
   */
  public final void pushScreen(Displayable currentScreen) {
    short id = peekScreenId();
    // search returns -1 when the screen is not on the stack.
    if ((this.displayHistory.search(currentScreen) == -1) && (id != this.screenId)) {
      this.displayHistory.push(currentScreen);
      this.forwardHistory.push(new Short(this.screenId));
    }
  }

  /**
   * Returns the screenId on top of forwardHistory, or -1 when the history is empty or not yet
   * created, so callers need no null or empty check.
   */
  public final short peekScreenId() {
    short id = -1;
    if (this.forwardHistory != null && !this.forwardHistory.empty()) {
      id = ((Short)this.forwardHistory.peek()).shortValue();
    }
    return id;
  }

  public static List createList(String title, String[] options, String[] icons, Command[] commands, boolean fit, boolean small, CommandListener cl)
  {
    Image[] imgOptions = null;
    if ((icons != null) && (icons.length != 0)) {
      try {
        short totalImages = (short)icons.length;
        short totalOptions = (short)options.length;
        // Icons are used only when there is one per option or a single shared icon. For any other
        // count the list has no images. An empty name gives that row no image. If any image fails
        // to load, all icons are dropped.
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
    // 3 is List.IMPLICIT, so choosing an item fires the select command straight away.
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

  public static String formatDate(long timestamp, boolean includeYear, boolean type) {
    Calendar c = Calendar.getInstance();
    // Timestamps are in seconds since the epoch, so they are multiplied by 1000 (as a long) for
    // Date. Calendar fields 5, 2 and 1 are the day of month, the zero-based month and the year.
    c.setTime(new Date(timestamp * 1000L));

    StringBuffer d = new StringBuffer();
    // The day and month are padded to two digits. When type is set the month is written as a name
    // with spaces instead of a number with slashes, for example "05 March 2008" instead of
    // "05/03/2008".
    String s = String.valueOf(c.get(5));

    if (s.length() == 1) {
      d.append("0");
    }
    d.append(s);
    if (type)
      d.append(" ");
    else {
      d.append("/");
    }
    int i = c.get(2);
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
      d.append(c.get(1));
    }
    return d.toString();
  }

  public static String formatTime(long timestamp, boolean isUnixTime) {
    Calendar c = Calendar.getInstance();
    if (isUnixTime) {
      // timestamp is taken as an offset from today's midnight
      int seconds = c.get(13);
      int minutes = c.get(12);
      int hours = c.get(11);
      // This counts the seconds elapsed today so that today's midnight can be found, for example
      // 10:30:15 gives 37815. Fields 11, 12 and 13 are the hour of day, minute and second.
      int secondsDuration = hours * 3600 + minutes * 60 + seconds;
      Date date = c.getTime();

      // The int cast holds epoch seconds up to 2^31-1, which is 2038. The same applies to the
      // int-based midnight value.
      int secondsFromEpoch = (int)(date.getTime() / 1000L);
      int midnight = secondsFromEpoch - secondsDuration;
      timestamp = midnight + timestamp;
    }
    c.setTime(new Date(timestamp * 1000L));

    StringBuffer d = new StringBuffer();
    int i = c.get(11);
    String s = String.valueOf(i);
    if (s.length() == 1) {
      d.append("0");
    }
    d.append(s);
    d.append(":");

    i = c.get(12);
    s = String.valueOf(i);
    if (s.length() == 1) {
      d.append("0");
    }
    d.append(s);
    return d.toString();
  }

  public static boolean isAlphanumeric(String text, boolean allowSpaces) {
    char[] c = text.toCharArray();
    for (int i = 0; i < c.length; i++)
    {
      // Only ASCII letters and digits pass, plus spaces when allowSpaces is set. An empty string
      // returns true.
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

  public final String getVersion() {
    return this.app.getAppProperty("MIDlet-Version");
  }

  public final String getAppTitle() {
    return this.app.getAppProperty("App-Title");
  }

  public final String getInfoUrl() {
    return this.app.getAppProperty("MIDlet-Info-URL");
  }

  public static void logDestroyed()
  {
    System.out.println("**** App destoyed ****");
  }

  public final void pauseApp() {
    System.out.println("**** App paused ****");
    // Saves the screen on pause so startApp can bring it back on resume.
    currentScreen = this.display.getCurrent();
  }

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
    // A null display means this is the first start: the StartupLoader is given the first screen,
    // and the dispatcher gets the display. On a later resume the saved screen is restored, or the
    // chosen next screen is shown if none was saved.
    if (this.display == null) {
      this.display = Display.getDisplay(this.app);
      new StartupLoader(this.display, next, this);
      this.dispatcher.display = this.display;
    } else if (currentScreen != null) {
      this.display.setCurrent(currentScreen);
    } else {
      this.display.setCurrent(next);
    }
  }

  private void exitApp()
  {
    this.display.setCurrent(null);
    logDestroyed();
    this.app.notifyDestroyed();
  }
}
