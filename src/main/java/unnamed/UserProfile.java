/*
 * Holds one user's profile and session data as public fields and turns them into a calorie
 * estimate and display strings. computeCalories and the two format methods first call the session,
 * then read measurements or readings. Unit codes are fetched from the session per measurement,
 * where -1 means unset and defaultUnits supplies the fallback. UnitConverter does both the
 * conversion and the text formatting. The session field has to be assigned before any of these
 * methods is called.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Shared holder for profile data. Session loads fill the public arrays, and reset() empties them
 * again. measurementNames and measurementGenders are parallel arrays matched by index.
 */
public final class UserProfile {
    public static final String[] measurementNames = new String[]{"Weight", "Height", "Waist", "Chest", "Neck", "Hip", "Dress Size"};
    /**
     * Values 0 and 1 are indices that exist in genderNames; Weight, Height and Waist carry 2,
     * which has no entry there.
     */
    public static final byte[] measurementGenders = new byte[]{2, 2, 2, 0, 0, 1, 1};
    public static final String[] genderNames = new String[]{"Male", "Female"};
    public byte[] defaultUnits;
    public byte[] weightUnits;
    public byte[] lengthUnits;
    public byte[] heightUnits;
    /**
     * Index 0 is the "Select Colour" prompt, so a hairColour of 0, its initial and reset value,
     * names no colour.
     */
    public static final String[] hairColourNames;
    public short currentShort = 0;
    public int savedTime = 0;
    public short[] shortValues;
    public int birthTime = 0;
    public byte gender = 0;
    public byte hairColour = 0;
    public String town = "";
    public short countryIndex = 0;
    public String mobile = "";
    public String email = "";
    public boolean contactDetailsHidden = true;
    public int[] readingDays;
    public float[] readings;
    public float[][] readingRows;
    public float[] measurements;
    public short startYear;
    public String[] labelsA;
    public String[] contactNames;
    public byte[] flags;
    public int[] counts;
    public String[] choices;
    public String[] names;
    public String[] descriptions;
    public short[] energyValues;
    public String lastError = "";
    public String[] memberNames = null;
    public int[] memberAges = null;
    public byte[] memberGenders = null;
    public String[] memberLocations = null;
    public float[] memberWeights = null;
    public float[] memberHeights = null;
    public boolean[] memberHasPhoto = null;
    public String[] messageUsers = null;
    public String[] messageTexts = null;
    public int[] messageTimes = null;
    public String[] messageCircles = null;
    public Hashtable cache = null;
    public byte pendingRequestCode = -1;
    public String[] circleNames = null;
    public int[] circleMemberCounts = null;
    public String[] circleRegions = null;
    public String summary = "";
    public String footer = "";
    public boolean dirty = false;
    public String tag = "";
    public Image memberPhoto = null;
    public String photoMemberName = "";
    public String circleCountryCode = "";
    public String circleGroupName = "";
    public String memberCircle = "";
    public boolean publicMemberList = false;
    public String contactCircleName = "";
    public Hashtable pendingRequest = null;
    public String[] contactCircles;
    public int[] contactAges;
    public byte[] contactGenders;
    public String[] contactLocations;
    public String[] contactMobiles;
    public String[] contactEmails;
    public short[] contactIds;
    public String subtitle = "";
    private UnitConverter unitSystem;
    /**
     * Public and never set by the constructor; computeCalories, formatMeasurements and
     * formatSummary all dereference it, so it must be assigned first.
     */
    public AccountStore session;

    public UserProfile(UnitConverter unitSystem) {
        this.unitSystem = unitSystem;
        // One default unit per measurementNames entry, seven in all. The weight default 7 and the
        // height default 0 are also the first options in weightUnits and heightUnits.
        this.defaultUnits = new byte[]{7, 0, 0, 0, 0, 0, 10};
        this.weightUnits = new byte[]{7, 12};
        this.lengthUnits = new byte[]{0, 3};
        this.heightUnits = new byte[]{0, 11};
    }

    public final short lookupShort(short index) {
        // Throws if shortValues is null, as it is after reset, or if index is out of range; the
        // value read is also kept in currentShort.
        this.currentShort = this.shortValues[index];
        return this.currentShort;
    }

    public final double computeCalories() {
        this.session.refresh();
        this.session.setMeasurement(0.0f, 0.0f, (short)0, true);
        // The birth time is in seconds, which ageFromBirthTime multiplies by 1000.
        short age = UserProfile.ageFromBirthTime(this.birthTime);
        // gender and measurements are copied to locals before reset, which zeroes gender and nulls
        // measurements. Reading them afterwards would pick the second formula and then throw a
        // NullPointerException.
        byte gender2 = this.gender;
        float heightMetric = this.measurements[2];
        // Index 2 is converted with unit 0 before use, while index 1 is passed on unchanged.
        heightMetric = UnitConverter.convert(heightMetric, (byte)0, true);
        float weightKg = this.measurements[1];
        this.reset();
        return UserProfile.basalMetabolicRate(gender2, weightKg, heightMetric, age);
    }

    // Harris-Benedict estimate; gender 1 uses the female formula.
    public static double basalMetabolicRate(byte gender, float weightKg, float heightCm, short age) {
        // For example, gender 0, weight 70, height 175 and age 30 give 66 + 959 + 875 − 204 =
        // 1696. Gender 1 with 60, 165 and 30 gives 655 + 576 + 297 − 141 = 1387. Any gender other
        // than 1 takes the second formula.
        double bmr = 0.0;
        if (gender == 1) {
            bmr = 655.0 + 9.6 * (double)weightKg + 1.8 * (double)heightCm - 4.7 * (double)((float)age);
        } else {
            bmr = 66.0 + 13.7 * (double)weightKg + 5.0f * heightCm - 6.8 * (double)((float)age);
        }
        return bmr;
    }

    public static short ageFromBirthTime(long birthTime) {
        // Only calendar years are compared, with field 1 being Calendar.YEAR. Month and day are
        // ignored, so a person born late in one year and checked early the next counts as 1.
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(1);
        // The birth time is a long, so multiplying by 1000 happens in long arithmetic and cannot
        // overflow int.
        cal.setTime(new Date(1000 * birthTime));
        int birthYear = cal.get(1);
        short age = (short)(currentYear - birthYear);
        return age;
    }

    public final String[] formatMeasurements() {
        this.session.setMeasurement(0.0f, 0.0f, (short)0, true);
        // -1 means no weight unit is stored, so the default 7 is used.
        byte metric = this.session.getUnit(0);
        if (metric == -1) {
            metric = this.defaultUnits[0];
        }
        float weightKg = this.measurements[1];
        float convertedWeight = UnitConverter.convert(weightKg, metric, true);
        float heightMetric = this.measurements[2];
        StringBuffer sb = new StringBuffer();
        String weightText = "";
        // A weight of zero leaves weightText empty rather than showing 0.
        if (convertedWeight != 0.0f) {
            // unit 12 is shown as a compound value made of several parts
            if (metric == 12) {
                float[] values = this.unitSystem.toUnitValues(convertedWeight, metric);
                sb.append(this.unitSystem.formatParts(values, metric));
            } else {
                sb.append(this.unitSystem.format(convertedWeight));
                sb.append(this.unitSystem.unitSuffixes[metric]);
            }
            weightText = sb.toString();
            // Clearing the buffer after toString lets it be reused for the BMI text.
            sb.delete(0, sb.length());
        }
        String bmiText = "";
        // BMI divides weight by the square of height, using the stored values without conversion;
        // 70 and 1.75 give about 22.86. If either value is 0 the text stays empty, which also
        // avoids a division by zero.
        if (heightMetric != 0.0f && weightKg != 0.0f) {
            float bmi = weightKg / (heightMetric * heightMetric);
            sb.append(this.unitSystem.format(bmi));
            bmiText = sb.toString();
            sb.delete(0, sb.length());
        }
        String[] result = new String[]{weightText, bmiText};
        return result;
    }

    public final String[] formatSummary() {
        byte weightUnit = this.session.getUnit(0);
        if (weightUnit == -1) {
            weightUnit = this.defaultUnits[0];
        }
        byte heightUnit = this.session.getUnit(1);
        if (heightUnit == -1) {
            heightUnit = this.defaultUnits[1];
        }
        // Each load is followed at once by a read of readings, so the first reference is held in
        // historyValues before the second load runs.
        boolean hasWeightHistory = this.session.loadMeasurements((short)1, (byte)0, true);
        float[] historyValues = this.readings;
        boolean hasLengthHistory = this.session.loadMeasurements((short)2, (byte)0, true);
        float[] lengthValues = this.readings;
        float firstWeight = 0.0f;
        float lastWeight = 0.0f;
        float firstLength = 0.0f;
        float lastLength = 0.0f;
        // Only the first and last entries are used, and with one entry they are the same value. A
        // false return leaves both at 0, which formatValue turns into empty text.
        if (hasWeightHistory) {
            firstWeight = historyValues[0];
            lastWeight = historyValues[historyValues.length - 1];
        }
        if (hasLengthHistory) {
            firstLength = lengthValues[0];
            lastLength = lengthValues[lengthValues.length - 1];
        }
        String firstWeightText = this.formatValue(firstWeight, weightUnit);
        String lastWeightText = this.formatValue(lastWeight, weightUnit);
        String firstLengthText = this.formatValue(firstLength, heightUnit);
        String lastLengthText = this.formatValue(lastLength, heightUnit);
        String firstBmiText = "";
        String lastBmiText = "";
        StringBuffer sb = new StringBuffer();
        // BMI is computed from the earliest pair here and from the latest pair below, each
        // formatted with precision argument 1. Either value at 0 leaves that text empty.
        if (firstLength != 0.0f && firstWeight != 0.0f) {
            float firstBmi = firstWeight / (firstLength * firstLength);
            sb.append(this.unitSystem.formatDecimal(firstBmi, (byte)1));
            firstBmiText = sb.toString();
            sb.delete(0, sb.length());
        }
        sb.delete(0, sb.length());
        if (lastLength != 0.0f && lastWeight != 0.0f) {
            float lastBmi = lastWeight / (lastLength * lastLength);
            sb.append(this.unitSystem.formatDecimal(lastBmi, (byte)1));
            lastBmiText = sb.toString();
            sb.delete(0, sb.length());
        }
        // Six strings in fixed order: first and last weight, first and last length, first and last
        // BMI. Any of them may be empty.
        String[] result = new String[]{firstWeightText, lastWeightText, firstLengthText, lastLengthText, firstBmiText, lastBmiText};
        return result;
    }

    private String formatValue(float value, byte unit) {
        StringBuffer sb = new StringBuffer();
        String result = "";
        // Zero stands for no value and yields an empty string.
        if (value != 0.0f) {
            float[] values;
            // units 12 and 11 are shown as compound values made of several parts
            if (unit == 12) {
                values = this.unitSystem.toUnitValues(value, unit);
                sb.append(this.unitSystem.formatParts(values, unit));
            } else if (unit == 11) {
                values = this.unitSystem.toUnitValues(value, unit);
                sb.append(this.unitSystem.formatParts(values, unit));
            } else {
                // Units other than 11 and 12 are converted first and then get unitSuffixes[unit]
                // appended, so unit must be a valid index into that array.
                float converted = UnitConverter.convert(value, unit, true);
                sb.append(this.unitSystem.formatDecimal(converted, (byte)1));
                sb.append(this.unitSystem.unitSuffixes[unit]);
            }
            result = sb.toString();
            sb.delete(0, sb.length());
        }
        return result;
    }

    /**
     * Drops every loaded array so the memory can be reclaimed before System.gc(). pendingRequestCode
     * goes back to -1, the same value it starts with.
     */
    public final void reset() {
        // Fields not assigned here keep their values, for example the member and circle arrays,
        // the contact arrays other than contactNames, countryIndex, choices and pendingRequest.
        this.birthTime = 0;
        this.gender = 0;
        this.hairColour = 0;
        this.town = "";
        this.shortValues = null;
        this.currentShort = 0;
        this.savedTime = 0;
        this.mobile = "";
        this.email = "";
        this.contactDetailsHidden = true;
        this.readingDays = null;
        this.readings = null;
        this.measurements = null;
        this.readingRows = null;
        this.startYear = 0;
        this.labelsA = null;
        this.contactNames = null;
        this.counts = null;
        this.flags = null;
        this.names = null;
        this.descriptions = null;
        this.energyValues = null;
        this.lastError = "";
        this.messageUsers = null;
        this.messageTexts = null;
        this.messageTimes = null;
        this.messageCircles = null;
        this.cache = null;
        this.pendingRequestCode = -1;
        // System.gc() only requests a collection; the nulls above are what let the arrays be
        // collected once nothing else refers to them.
        System.gc();
    }

    static {
        String[] arrstring = new String[6];
        arrstring[0] = "Select Colour";
        arrstring[1] = "Black";
        arrstring[2] = "Brown";
        arrstring[3] = "Blonde";
        arrstring[4] = "Red";
        arrstring[5] = "Gray";
        hairColourNames = arrstring;
    }
}
