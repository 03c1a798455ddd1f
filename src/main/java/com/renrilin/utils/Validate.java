package com.renrilin.utils;

import com.renrilin.validation.rules.CreditCardRule;
import com.renrilin.validation.rules.EmailRule;
import com.renrilin.validation.rules.PhoneNumberRule;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Validate {

    private static final String RAW_SUFFIX = "...raw";

    /**
     * This is used to cleanse any dynamically generated content placed on
     * the page to avoid anyone injecting copy and malicious code
     * It also filters out any script js tags from getting posted back to the server (xss)
     *
     * @param s - the string that needs to be cleansed
     * @return the sanitized content
     */
    public static String filter(String s) {
        return XSSFilter.text(s);
    }

    /**
     * This is used to remove any script/markup from a string, but it
     * it not html encoded.  it is only used in very limited circumstances or
     * you are going to be doing a manual encoding yourself
     *
     * @param s - the string that needs to be cleansed
     * @return the sanitized content
     */
    public static String filterNoEncode(String s) {
        return XSSFilter.text(s);
    }

    /**
     * This is used to cleanse an email address to avoid anyone injecting
     * copy and malicious code
     * It also filters out any script js tags from getting posted back to the server (xss)
     *
     * @param email - the string that needs to be cleansed
     * @return the sanitized content
     */
    public static String filterEmail(String email) {
        return XSSFilter.email(email);
    }

    /**
     * Nested maps are always filtered with raw copies kept, even when the top level is not.
     */
    public static Map filterMap(Map map) {
        return filterMap(map, false);
    }

    /**
     * Returns a new map; the input is not changed. Strings are filtered, maps and lists are
     * filtered recursively, other values are copied as is.
     */
    public static Map filterMap(Map map, boolean addRaw) {
        Map rv = new HashMap();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            Object orig = value;
            if (value instanceof Map) {
                value = filterMap((Map) value, true);
            } else if (value instanceof String) {
                value = filter((String) value);
            } else if (value instanceof List) {
                value = filterList((List) value);
            }

            // Keeps the unfiltered value under key plus RAW_SUFFIX only when filtering changed it,
            // which getRawParam reads back.
            if (addRaw && !LangUtils.equals(orig, value)) {
                rv.put(key + RAW_SUFFIX, orig);
            }

            rv.put(key, value);
        }

        return rv;
    }

    /**
     * Works on a copy, so the caller's list is left unchanged; nested maps keep raw copies.
     */
    public static List filterList(List list) {
        LinkedList rv = new LinkedList(list);
        ListIterator rvIter = rv.listIterator();
        while (rvIter.hasNext()) {
            Object value = rvIter.next();
            if (value instanceof Map) {
                value = filterMap((Map) value, true);
            } else if (value instanceof String) {
                value = filter((String) value);
            } else if (value instanceof List) {
                value = filterList((List) value);
            }
            rvIter.set(value);
        }

        return rv;
    }


    /**
     * A method that helps us see if we have a value, and if not add it int the
     * errors map
     *
     * @param key
     * @param params
     * @param errors
     * @return The value mapped to incoming key
     */
    public static String requiredString(String key, Map params, Map errors) {
        return requiredString(key, params, errors, false);
    }

    /**
     * With raw set, the value saved under the raw key is preferred over the filtered one.
     */
    public static String requiredString(String key, Map params, Map errors, boolean raw) {
        String value = raw ? getRawParam(key, params) : getParam(key, params);
        // getParam already turns blank input into null, so the length test only guards null.
        if (value == null || value.length() < 1) {

            errors.put(key, key);
        }
        return value;
    }

    public static String requiredString(String key, Map params, Map errors, int minLength, int maxLength) {
        String value = getParam(key, params);
        if (value == null || value.length() < minLength || value.length() > maxLength) {

            errors.put(key, key);
        }
        return value;
    }

    /**
     * A method that retrieves a string value based on a key, but does not produces errors
     *
     * @param key
     * @param params
     * @param errors
     * @return
     */
    public static String optionalString(String key, Map params, Map errors) {
        return getParam(key, params);
    }

    public static String optionalString(String key, Map params, Map errors, int minLength, int maxLength) {
        String value = getParam(key, params);
        if (value != null) {
            if (value.length() < minLength || value.length() > maxLength) {
                errors.put(key, key);
            }
        }
        return value;
    }

    /**
     * Blank input counts as missing and gives the default.
     */
    public static String optionalString(String key, String defaultValue, Map params, Map errors) {
        String fromParams = getParam(key, params);
        if (fromParams == null) {
            return defaultValue;
        }
        return fromParams;
    }

    /**
     * Requires that the values exist and does some boolean check.
     *
     * @param key
     * @param params
     * @param errors
     * @return
     */
    public static boolean requiredBoolean(String key, Map params, Map errors) {
        // A missing key records an error and returns false; a present value other than "true" (any
        // case) or "on" gives false without an error.
        boolean result = false;

        String value = getParam(key, params);
        if (value == null) {
            errors.put(key, key);
        } else {
            if ("on".equals(value)) {
                value = "true"; // The checkbox may get a value of "on" in some cases
            }
            result = Boolean.valueOf(value);
        }
        return result;
    }

    /**
     * Checks to see if the key exists and if it does, then does some boolean
     * check on its value.
     *
     * @param key
     * @param params
     * @param errors
     * @return
     */
    public static boolean optionalBooleanWithDefault(String key, Map params, Map errors, boolean defaultValue) {
        boolean result = defaultValue;

        String value = getParam(key, params);
        if (value != null) {
            // The checkbox may get a value of "on" in some cases
            if ("on".equals(value)) {
                value = "true";
            }
            result = Boolean.valueOf(value);
        }
        return result;
    }

    /**
     * Checks to see if the key exists and if it does, then does some boolean
     * check on its value.
     *
     * @param key
     * @param params
     * @param errors
     * @return
     */
    public static Boolean optionalBoolean(String key, Map params, Map errors) {
        Boolean result = null;

        String value = getParam(key, params);
        // getParam never returns an empty string, so the length test adds nothing beyond the null
        // check.
        if (value != null && value.length() > 0) {
            //The checkbox may get a value of "on" in some cases
            if ("on".equals(value)) {
                value = "true";
            }
            result = Boolean.valueOf(value);
        }
        return result;
    }

    public static Timestamp requiredDate(String key, Map params, Map errors) {
        return requiredDate(key, "MM/dd/yyyy", params, errors);
    }

    public static Timestamp requiredDate(String key, String pattern, Map params, Map errors) {
        Date date = null;
        String value = getParam(key, params);
        // Returns early so a missing key is not also reported as a parse failure.
        if (value == null) {
            errors.put(key, key);
            return null;
        }

        try {
            date = Time.parseDateFromString(pattern, value);
        } catch (Exception e) {
            errors.put(key, key);
        }

        Timestamp stamp = null;
        if (date != null) {
            stamp = new Timestamp(date.getTime());
        }

        return stamp;
    }

    public static Timestamp optionalDate(String key, Map params, Map errors) {
        return optionalDate(key, "MM/dd/yyyy", params, errors);
    }

    public static Timestamp optionalDate(String key, String pattern, Map params, Map errors) {
        String value = getParam(key, params);
        if (value == null) {
            return null;
        }

        Date date = null;
        try {
            date = Time.parseDateFromString(pattern, value);
        } catch (Exception e) {
            errors.put(key, key);
            return null;
        }

        Timestamp stamp = null;
        if (date != null) {
            stamp = new Timestamp(date.getTime());
        }

        return stamp;
    }

    public static String optionalTime(String key, Map params, Map errors) {
        String time = null;

        String temp = getParam(key, params);
        if (temp != null && temp.length() > 0) {
            try {
                // The parsed result is discarded; the call only checks that the text parses, and
                // the length limit then rejects extra characters.
                Time.parseDateFromString("HH:mm", temp);

                //Ensure we are only saving those first five chars
                if (temp.length() > 5) {
                    throw new Exception("Length cannot be greater than 5");
                }

                time = temp;
            } catch (Exception e) {
                errors.put(key, key);
            }
        }
        return time;
    }

    /**
     * @param key
     * @param params
     * @param errors
     * @return an int representing the value in the parameters map of the provided key.
     *         If the key is not found or is not an int, then an error message is added.
     */
    public static int requiredInt(String key, Map params, Map errors) {
        // A missing key hands null to parseInt, which throws, so absence and bad input give the
        // same error and a result of 0.
        String value = getParam(key, params);
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
            errors.put(key, key);
        }

        return result;
    }


    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map. If the key is not found or the value in the map for the
     * key is not a valid long, then added an error to the errors map.
     *
     * @param key
     * @param params
     * @param errors
     * @return a long representing the value in the parameters map of the provided key.
     */
    public static long requiredLong(String key, Map params, Map errors) {
        String value = getParam(key, params);
        long result = 0;
        try {
            result = Long.parseLong(value);
        } catch (Exception e) {
            errors.put(key, key);
        }
        return result;
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map. If the key is not found or the value in the map for the
     * key is not a valid long, then added an error to the errors map. if the key maps to a
     * null value, null is returned. No error is added in this case.
     *
     * @param key
     * @param params
     * @param errors
     * @return null if key maps to a null value, otherwise a long representing the value in the
     *         parameters map for the provided key.
     */
    public static Long optionalLong(String key, Map params, Map errors) {
        Long result = null;
        String value = getParam(key, params);
        if (value != null) {
            try {
                result = Long.valueOf(value);
            } catch (Exception e) {
                errors.put(key, key);
            }
        }
        return result;
    }


    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map. If the key is not found or the value in the map for the
     * key is not a valid integer between for the given range, then add an error
     * to the supplied errors map.
     *
     * @param key
     * @param params
     * @param errors
     * @param min
     * @param max
     * @return an int representing the value in the parameters map of the provided key.
     */
    public static int requiredInt(String key, Map params, Map errors, int min, int max) {
        String value = getParam(key, params);
        int result = 0;
        try {
            result = Integer.parseInt(value);
            // An out-of-range value is still returned to the caller, alongside the error.
            if (result < min || result > max) {
                errors.put(key, key);
            }
        } catch (Exception e) {
            errors.put(key, key);
        }

        return result;
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map. If the key is not found or the value in the map for the
     * key is not a valid integer then added an error to the errors map. If the key maps to a null value, null is returned.  No error is added in this case.
     *
     * @param key
     * @param params
     * @param errors
     * @return null if key maps to a null value, or an int representing the value in the parameters map
     *         of the provided key.
     */

    public static Integer optionalInt(String key, Map params, Map errors) {
        Integer result = null;
        String value = getParam(key, params);
        if (value != null) {
            try {
                result = Integer.valueOf(value);
            } catch (Exception e) {
                errors.put(key, key);
            }
        }

        return result;
    }

    /**
     * A method that checks to see if the key is present, then validates it as an int. If the key is not present,
     * then the default value is returned.
     *
     * @param key
     * @param params
     * @param errors
     * @param defaultValue
     * @return the default value if the key is not found in the params map, otherwise the value if parsed to an int.
     */
    public static int optionalIntWithDefault(String key, Map params, Map errors, int defaultValue) {
        Integer result = optionalInt(key, params, errors);
        return (result != null ? result : defaultValue);
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map. If the key is not found or the value in the map for the
     * key is not a valid integer between for the given range, then add an error
     * to the supplied errors map. If the key maps to a null value, null is returned.  No error is added in this case.
     *
     * @param key
     * @param params
     * @param errors
     * @param min
     * @param max
     * @return an Integer representing the value in the parameters map of the provided key.
     */
    public static Integer optionalInt(String key, Map params, Map errors, int min, int max) {
        Integer result = null;
        String value = getParam(key, params);
        if (value != null) {
            try {
                result = Integer.valueOf(value);
                // Reparses the same key only to add the range error; the parsed value is returned
                // even when out of range.
                requiredInt(key, params, errors, min, max);
            } catch (Exception e) {
                errors.put(key, key);
            }
        }

        return result;
    }

    /**
     * @param key
     * @param params
     * @param errors
     * @return a double representing the value in the parameters map of the provided key.
     *         If the key is not found or is not an double, then an error message is added.
     */
    public static double requiredDouble(String key, Map params, Map errors) {
        String value = getParam(key, params);
        double result = 0.0;
        try {
            result = Double.parseDouble(value);
        } catch (Exception e) {
            errors.put(key, key);
        }

        return result;
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map. If the key is not found or the value in the map for the
     * key is not a valid double, then add an error to the errors map. If the key maps to a null value, null is returned.  No error is added in this case.
     *
     * @param key
     * @param params
     * @param errors
     * @return null if key maps to a null value, or an double representing the value in the parameters map
     *         of the provided key.
     */
    public static Double optionalDouble(String key, Map params, Map errors) {
        Double result = null;
        String value = getParam(key, params);
        if (value != null) {
            try {
                result = Double.valueOf(value);
            } catch (Exception e) {
                errors.put(key, key);
            }
        }

        return result;
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map. If the key is not found or the value in the map for the
     * key is not a valid float between for the given range, then add an error
     * to the supplied errors map.
     *
     * @param key
     * @param params
     * @param errors
     * @param min
     * @param max
     * @return an float representing the value in the parameters map of the provided key.
     */
    public static float requiredFloat(String key, Map params, Map errors, float min, float max) {
        // An out-of-range value is still returned, with the error recorded.
        String value = getParam(key, params);
        float result = 0;
        try {
            result = Float.parseFloat(value);
            if (result < min || result > max) {
                errors.put(key, key);
            }
        } catch (Exception e) {
            errors.put(key, key);
        }

        return result;
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map. If the key is not found or the value in the map for the
     * key is not a valid float then added an error to the errors map. If the key maps to a null value, null is returned.  No error is added in this case.
     *
     * @param key
     * @param params
     * @param errors
     * @return null if key maps to a null value, or an float representing the value in the parameters map
     *         of the provided key.
     */
    public static Float optionalFloat(String key, Map params, Map errors) {
        Float result = null;
        String value = getParam(key, params);
        if (value != null) {
            try {
                result = Float.valueOf(value);
            } catch (Exception e) {
                errors.put(key, key);
            }
        }

        return result;
    }

    /**
     * Array values, as from multi-valued request parameters, go through ArrayUtils.toString; all
     * values are trimmed and blank becomes null.
     */
    public static String getParam(String key, Map params) {
        Object o = params.get(key);
        String value = null;
        if (o instanceof Object[]) {
            value = ArrayUtils.toString((Object[]) o);
        } else {
            value = (o != null ? o.toString() : null);
        }

        if (value != null) {
            value = value.trim();
            if (value != null && value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Falls back to the filtered value when no raw copy was stored, which happens when filtering
     * left it unchanged.
     */
    public static String getRawParam(String key, Map params) {
        String rawKey = key + RAW_SUFFIX;
        String value = getParam(rawKey, params);
        value = (value != null ? value : getParam(key, params));
        return value;
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map and then checks to see if the value is a valid phone number
     * If the key is not found or the value in the map for the
     * key is not a valid phone number, then added an error to the errors map.
     *
     * @param key
     * @param params
     * @param errors
     * @return a String representing the phone number in the parameters map of the provided key.
     */
    public static String requiredPhoneNumber(String key, Map params, Map errors) {
        // requiredString already records the error for a missing value, so the rule check runs
        // only when a value exists.
        String phoneNumber = requiredString(key, params, errors);
        if (phoneNumber != null && !PhoneNumberRule.isValidNumber(phoneNumber)) {
            errors.put(key, key);
        }
        return phoneNumber;
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map and then checks to see if the value is a valid email address.
     * If the key is not found or the value in the map for the
     * key is not a valid email address, then added an error to the errors map.
     *
     * @param key
     * @param params
     * @param errors
     * @return a String representing the email address in the parameters map of the provided key.
     */
    public static String requiredEmailAddress(String key, Map params, Map errors) {
        String email = requiredString(key, params, errors);
        if (email != null) {
            if (!EmailRule.isValidEmail(email)) {
                errors.put(key, key);
            }
        } else {
            // requiredString has already recorded this error; the put simply repeats it.
            errors.put(key, key);
        }
        return email;
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map and then checks to see if the value is a valid credit card number.
     * If the key is not found or the value in the map for the
     * key is not a valid credit card number, then added an error to the errors map.
     *
     * @param key
     * @param params
     * @param errors
     * @return a String representing the credit card number in the parameters map of the provided key.
     */
    public static String requiredCreditCardNumber(String key, Map params, Map errors) {
        String number = requiredString(key, params, errors);
        if (number != null && !CreditCardRule.isValidNumber(number)) {
            errors.put(key, key);
        }
        return number;
    }

    /**
     * A method that checks to see if the supplied key maps to a value in the
     * parameters map and then checks to see if the value is a valid credit card expire date, with the supplied pattern.
     * If the key is not found or the value in the map for the
     * key is not a valid expire date, then added an error to the errors map.
     *
     * @param key
     * @param params
     * @param errors
     * @param pattern
     * @return a String representing the credit card expiration date in the parameters map of the provided key.
     */
    public static String requiredCreditCardExpireDate(String key, Map params, Map errors, String pattern) {
        String exp = requiredString(key, params, errors);
        if (exp != null && !CreditCardRule.isValidExpiration(exp, pattern)) {
            errors.put(key, key);
        }
        return exp;
    }
}
