package net.dorroria.ccps.script;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.script.loadables.CCPSLoadable;

import org.apache.commons.lang.StringUtils;

/**
 * This class is like the other *Utils classes but is numbers only 
 *
 */
public class NumberUtils implements CCPSLoadable {

    /**
     * Converts a string into a number
     * @param number : The string to convert
     * @return number representation of the string or null if not a valid number
     */
    @ScriptCallable
    public static Number fromString(String number) {
        // A null string yields null rather than throwing.
        if (number == null)
            return null;
        // Integer is tried first so whole numbers such as "42" stay Integer and take the integer
        // branches of add, subtract, multiply and divide. "4.2", "1e3" or "3000000000" fall
        // through to Double; a Long is never produced.
        try {
            return Integer.valueOf(number);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(number);
            } catch (NumberFormatException e2) {
                // Any text neither parser accepts gives null, so callers must check for null
                // rather than catch an exception.
                return null;
            }
        }
    }

    /**
     * Adds Two numbers together
     * @param num1
     * @param num2
     * @return the results of the addition, either an integer, a long or a double
     */
    @ScriptCallable
    public static Number add(Number num1, Number num2) {
        if (num1 == null || num2 == null) {
            return null;
        }
        // The integer branch applies only when both operands are Integer and the long branch only
        // when both are Long. Any mix, e.g. add(1, 2L), goes through double and returns 3.0.
        if (num1 instanceof Integer && num2 instanceof Integer) {
            return ((Integer) num1).intValue() + ((Integer) num2).intValue();
        } else if (num1 instanceof Long && num2 instanceof Long) {
            return ((Long) num1).longValue() + ((Long) num2).longValue();
        } else {
            return num1.doubleValue() + num2.doubleValue();
        }
    }

    /**
     * Subtracts two numbers from each other
     * @param num1
     * @param num2
     * @return the results of the subtraction, either an integer, a long or a double
     */
    @ScriptCallable
    public static Number subtract(Number num1, Number num2) {
        if (num1 == null || num2 == null) {
            return null;
        }
        if (num1 instanceof Integer && num2 instanceof Integer) {
            return ((Integer) num1).intValue() - ((Integer) num2).intValue();
        } else if (num1 instanceof Long && num2 instanceof Long) {
            return ((Long) num1).longValue() - ((Long) num2).longValue();
        } else {
            return num1.doubleValue() - num2.doubleValue();
        }
    }

    /**
     * Multiplies two numbers together
     * @param num1
     * @param num2
     * @return the results of the multiplication, either an integer, a long or a double
     */
    @ScriptCallable
    public static Number multiply(Number num1, Number num2) {
        if (num1 == null || num2 == null) {
            return null;
        }
        if (num1 instanceof Integer && num2 instanceof Integer) {
            return ((Integer) num1).intValue() * ((Integer) num2).intValue();
        } else if (num1 instanceof Long && num2 instanceof Long) {
            return ((Long) num1).longValue() * ((Long) num2).longValue();
        } else {
            return num1.doubleValue() * num2.doubleValue();
        }
    }

    /**
     * Divides two numbers together
     * @param num1
     * @param num2
     * @return num1 divided by num2
     */
    @ScriptCallable
    public static Number divide(Number num1, Number num2) {
        if (num1 == null || num2 == null) {
            return null;
        }
        // Integer and Long division truncate toward zero (7/2 is 3, -7/2 is -3) and throw
        // ArithmeticException on a zero divisor. The double branch gives Infinity or NaN instead.
        if (num1 instanceof Integer && num2 instanceof Integer) {
            return ((Integer) num1).intValue() / ((Integer) num2).intValue();
        } else if (num1 instanceof Long && num2 instanceof Long) {
            return ((Long) num1).longValue() / ((Long) num2).longValue();
        } else {
            return num1.doubleValue() / num2.doubleValue();
        }
    }

    /**
     * return true if num1 is greater than num2, false otherwise
     * @param num1
     * @param num2
     * @return boolean
     */
    @ScriptCallable
    public static Boolean greaterThan(Number num1, Number num2) {
        // A null operand makes every comparison false, so greaterThan and lessThanOrEqualTo can
        // both be false for the same pair.
        if (num1 == null || num2 == null) {
            return false;
        }
        return num1.doubleValue() > num2.doubleValue();
    }

    /**
     * returns true if num1 is less than num2 false otherwise
     * @param num1
     * @param num2
     * @return boolean
     */
    @ScriptCallable
    public static Boolean lessThan(Number num1, Number num2) {
        if (num1 == null || num2 == null) {
            return false;
        }
        return num1.doubleValue() < num2.doubleValue();
    }

    /**
     * returns true if num1 is greater than or equal to num2 false otherwise
     * @param num1
     * @param num2
     * @return boolean
     */
    @ScriptCallable
    public static Boolean greaterThanOrEqualTo(Number num1, Number num2) {
        if (num1 == null || num2 == null) {
            return false;
        }
        return num1.doubleValue() >= num2.doubleValue();
    }

    /**
     * returns true if num1 is less than or equal to num2 false otherwise
     * @param num1
     * @param num2
     * @return boolean
     */
    @ScriptCallable
    public static Boolean lessThanOrEqualTo(Number num1, Number num2) {
        if (num1 == null || num2 == null) {
            return false;
        }
        return num1.doubleValue() <= num2.doubleValue();
    }

    /**
     * returns true if num1 is equal to num2 false otherwise
     * @param num1
     * @param num2
     * @return boolean
     */
    @ScriptCallable
    public static Boolean equalTo(Number num1, Number num2) {
        if(num1==null || num2 == null){
            return false;
        }
        // Compared as doubles, so equalTo(1, 1.0) is true even though Integer.equals(Double) would
        // be false.
        return num1.doubleValue()==num2.doubleValue();
    }

    @ScriptCallable
    public static Integer intValue(Number num) {
        // The fraction is truncated, e.g. 2.9 gives 2. A null argument throws
        // NullPointerException.
        return num.intValue();
    }

    /**
     * Returns absolute value of Double
     * @param doubleValue
     */
    @ScriptCallable
    public static Double abs(Double doubleValue) {
        return java.lang.Math.abs(doubleValue);
    }

    /**
     * @param number
     * @param format
     *            DecimalFormat
     * @return formatted string
     */
    @ScriptCallable
    public static String formatNumber(Number number, String format) {
        if (number == null || format == null)
            return null;
        // The pattern is parsed on every call. The number is formatted as a double, so a Long
        // beyond 2^53 loses precision.
        DecimalFormat decimalFormatter = new DecimalFormat(format);
        return decimalFormatter.format(number.doubleValue());
    }

    /**
     * @param value
     * @param decimalPlaces
     * @return the given double value with a given number of decimal places
     */
    @ScriptCallable
    public static String stringWithDecimalPlaces(Double value, Integer decimalPlaces) {
        // The min and max fraction digits set below override the pattern's single optional
        // decimal. "#0" keeps a leading zero, and DecimalFormat rounds half-even by default:
        // 3.14159 with 2 gives "3.14", 2.5 with 0 gives "2", 3.5 with 0 gives "4".
        DecimalFormat decimalFormatter = new DecimalFormat("#0.#");
        decimalFormatter.setMinimumFractionDigits(decimalPlaces);
        decimalFormatter.setMaximumFractionDigits(decimalPlaces);
        return decimalFormatter.format(value);
    }

    @ScriptCallable
    public static Integer floatAsPercent(Double value) {
        // The cast truncates rather than rounds, e.g. 0.129 gives 12.
        return (int) (value * 100);
    }

    @ScriptCallable
    public static Double percentAsFloat(Integer percent) {
        return percent.doubleValue() / 100.0;
    }

    @ScriptCallable
    public static Double percentAsFloat(String percent) {
        if(percent==null){
            return null;
        }
        // Unlike fromString, non-numeric text throws NumberFormatException here. For example,
        // "12.5" gives 0.125.
        return Double.valueOf(percent) / 100.0;
    }

    /**
     * Round a float to the given number of significant digits
     * @param floatValue
     * @param sigDigits - the number of significant digits
     * @return string representation of rounded number
     */
    @ScriptCallable
    public static String roundNumberToSignificantDigits(Number floatValue, int sigDigits) {
        // new BigDecimal(double) takes the exact binary value, so its precision counts every digit
        // of that expansion, not the digits as written.
        BigDecimal bd = new BigDecimal(floatValue.doubleValue());
        // The scale keeps sigDigits digits. For 1250.0 (precision 4, scale 0) with 2 digits, the
        // scale is 2-4+0 = -2. HALF_DOWN then turns 12.50 into 12, giving 1200.
        int scale = sigDigits - bd.precision() + bd.scale();
        BigDecimal newNumber = bd.setScale(scale, RoundingMode.HALF_DOWN);

        // The output groups thousands and shows at most one fractional digit, so 1200 prints as
        // "1,200".
        DecimalFormat decimalFormatter = new DecimalFormat("#,##0.#");
        return decimalFormatter.format(newNumber.doubleValue());
    }

    /**
     * @param text
     * @return True if text is a parsable decimal number without exponent
     */
    public static boolean isParsable(String text) {
        // Covers both null and "". Whitespace is not trimmed, so " 5" fails in the digit check.
        if(StringUtils.isEmpty(text)) {
            return false;
        }

        // The text can't end in a decimal point
        if(text.charAt(text.length()-1) == '.') {
            // This also rejects "-." before the sign handling runs.
            return false;
        }

        // If the text starts with a hyphen, it can contain a negative number
        if(text.charAt(0) == '-') {
            // The text can't be just a hyphen
            if(text.length() == 1) {
                // Needed because withDecimalsParsing returns true for an empty remainder. Without
                // this check "-" alone would pass.
                return false;
            }

            return withDecimalsParsing(text, 1);
        }

        // There is no '+' sign or exponent, so "+5" and "1e3" are rejected, while ".5" and "-.5"
        // are accepted.
        return withDecimalsParsing(text, 0);
    }

    /**
     * Check if each character of input is a digit (plus one optional decimal point)
     * @param text The text to check
     * @param beginIdx The starting position on which to begin the char check
     * @return True if each remaining character is a digit
     */
    private static boolean withDecimalsParsing(String text, int beginIdx) {
        int decimalPoints = 0;
        for(int i = beginIdx; i < text.length(); i++) {

            boolean isDecimalPoint = text.charAt(i) == '.';
            if(isDecimalPoint) {
                decimalPoints++;
            }

            // Checked right after counting, so the second '.' fails at once.
            if(decimalPoints > 1) {
                return false;
            }

            // Character.isDigit accepts any Unicode decimal digit, not only 0-9.
            if(!isDecimalPoint && !Character.isDigit(text.charAt(i))) {
                return false;
            }
        }

        return true;
    }
}
