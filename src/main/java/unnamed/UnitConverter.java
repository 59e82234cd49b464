package unnamed;

/**
 * Converts measurement values between their stored metric form and the display units, and
 * formats numbers for display. Weights are stored in kg, body lengths in metres and distances in
 * km. A unit code indexes the arrays below; units 11 (feet and inches) and 12 (stones and
 * pounds) are entered and shown in two parts.
 */
public final class UnitConverter {
    // codes:       0     1    2     3         4       5        6        7     8         9        10  11             12
    public final String[] unitNames = {"cm", "m", "km", "inches", "feet", "miles", "yards", "kg", "pounds", "stone", "", "feet/inches", "stone/pounds"};
    public final String[] unitLabels = {"cm", "m", "km", "in", "ft", "miles", "yd", "kg", "lb", "st", "", "ft/in", "st/lb"};
    /**
     * Symbols and suffixes are the same array as the labels, so changing an element through any of
     * the three names changes all of them.
     */
    public final String[] unitSymbols = unitLabels;
    public final String[] unitSuffixes = unitLabels;

    private static final float INCHES_PER_METRE = 39.370079f;
    private static final float POUNDS_PER_KG = 2.2046226f;
    // Stored value times the factor gives the value in the unit. Units 10, 11 and 12 keep the
    // stored value; toUnitValues splits 11 and 12 into their parts.
    private static final float[] FACTORS = {100f, 1f, 1f, INCHES_PER_METRE, 3.2808399f, 0.62137119f, 1.0936133f,
            1f, POUNDS_PER_KG, 0.15747304f, 1f, 1f, 1f};

    public UnitConverter() {
    }

    /**
     * toUnit true: stored value to the unit, e.g. 1.75 (m) with unit 0 gives 175 (cm);
     * false: a value in the unit back to the stored one, e.g. 10 (miles) with unit 5 gives 16.09 (km).
     */
    public static float convert(float value, byte unit, boolean toUnit) {
        if (toUnit) {
            // The unit must be 0 to 12. Any other code, including a negative byte, throws
            // ArrayIndexOutOfBoundsException.
            return value * FACTORS[unit];
        }
        return value / FACTORS[unit];
    }

    /**
     * The stored value in the unit: one value, or for units 11 and 12 the two parts, e.g. 1.778 (m)
     * with unit 11 gives {5, 10} (5 ft 10 in).
     */
    public float[] toUnitValues(float value, byte unit) {
        if (unit == 11) {
            return splitParts(value * INCHES_PER_METRE, 12);
        }
        if (unit == 12) {
            return splitParts(value * POUNDS_PER_KG, 14);
        }
        return new float[]{convert(value, unit, true)};
    }

    // Rounded to a tenth first so that 11.97 in gives 1 ft 0 in rather than 0 ft 12 in.
    private static float[] splitParts(float smallUnits, int perWhole) {
        float total = (float) Math.floor(smallUnits * 10f + 0.5f) / 10f;
        // Floor keeps the remainder between 0 and just under perWhole. For example, 72 kg is
        // 158.73 lb, rounded to 158.7, which splits into 11 st and 4.7 lb.
        float whole = (float) Math.floor(total / perWhole);
        return new float[]{whole, total - whole * perWhole};
    }

    /**
     * The stored value of what was entered in the unit; part is the inches or pounds of units 11
     * and 12 and is 0 for the others.
     */
    public float combineValues(float whole, float part, byte unit) {
        if (unit == 11) {
            // This is the inverse of toUnitValues: 5 ft 10 in is 70 in, and 70 / 39.370079 is
            // 1.778 m.
            return (whole * 12f + part) / INCHES_PER_METRE;
        }
        if (unit == 12) {
            return (whole * 14f + part) / POUNDS_PER_KG;
        }
        // For units other than 11 and 12 the part is ignored.
        return convert(whole, unit, false);
    }

    /**
     * The two parts of unit 11 or 12 as text, e.g. "5ft 10in" or "11st 4lb".
     */
    public String formatParts(float[] parts, byte unit) {
        String first = "ft ";
        String second = "in";
        if (unit == 12) {
            first = "st ";
            second = "lb";
        }
        return format(parts[0]) + first + format(parts[1]) + second;
    }

    /**
     * At most two decimals, no trailing zeros: 100 gives "100", 12.5 gives "12.5".
     */
    public String format(double value) {
        return decimals(value, 2, true);
    }

    /**
     * Exactly the given number of decimals: 22.86 with 1 gives "22.9", 70 gives "70.0".
     */
    public String formatDecimal(float value, byte places) {
        return decimals(value, places, false);
    }

    private static String decimals(double value, int places, boolean trim) {
        // scale is 10 to the power of places. Above 18 places it overflows a long.
        long scale = 1;
        for (int i = 0; i < places; i++) {
            scale *= 10;
        }
        // The sign is handled apart from the digits, so halves round away from zero: -12.5 with 0
        // places gives "-13".
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        long n = (long) Math.floor(value * scale + 0.5);
        StringBuffer sb = new StringBuffer();
        // A value that rounds to zero prints "0", not "-0", e.g. -0.001 with 2 places.
        if (negative && n != 0) {
            sb.append('-');
        }
        sb.append(n / scale);
        // n % scale padded with leading zeros to the number of places
        String fraction = String.valueOf(n % scale + scale).substring(1);
        if (trim) {
            int end = fraction.length();
            // Only trailing zeros are dropped. 12.50 becomes "12.5", and 100.00 loses the point
            // entirely.
            while (end > 0 && fraction.charAt(end - 1) == '0') {
                end--;
            }
            fraction = fraction.substring(0, end);
        }
        if (fraction.length() > 0) {
            sb.append('.').append(fraction);
        }
        return sb.toString();
    }
}
