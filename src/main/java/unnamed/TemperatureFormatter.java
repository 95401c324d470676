/*
 * Builds the text from a sign, the absolute value and a suffix; it cannot be instantiated.
 */
package unnamed;

public final class TemperatureFormatter {

    private TemperatureFormatter() {
    }

    /**
     * "+5°", "−3°" or "0°"; with the unit, "+5 °C".
     *
     * @param withUnit      adds the Celsius unit
     * @param withoutDegree leaves out the degree sign
     */
    public static String format(int temperature, boolean withUnit, boolean withoutDegree) {
        // The negative sign is U+2212, not a hyphen, and zero gets no sign.
        String sign = temperature > 0 ? "+" : temperature < 0 ? "\u2212" : "";
        // withUnit takes precedence: (5, true, true) still gives "+5 °C", while (5, false, true)
        // gives "+5".
        return sign + Math.abs(temperature) + (withUnit ? " \u00B0C" : withoutDegree ? "" : "\u00B0");
    }
}
