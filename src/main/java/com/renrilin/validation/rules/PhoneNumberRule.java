package com.renrilin.validation.rules;

/**
 * Warning: This is really only designed for US and CA phone numbers! Numbers for any other country code are always
 * accepted without validation.
 */
public class PhoneNumberRule {

  private static final String UNITED_STATES = "US";
  private static final String CANADA = "CA";

  /**
   * Check the validity of a phone number
   *
   * @param number - phone number to check
   * @param countryCode - iso country code for a validation
   *
   * @return <bold>true</bold> if the phone number is valid, <bold>false</bold> if it is invalid.
   */
  public static boolean isValidNumber(String number, String countryCode) {

    boolean isValid = false;
    if (null == number)
      return isValid;

    // assume valid unless indicated otherwise
    // US and CA checks for now, so otherwise return true
    if (!UNITED_STATES.equals(countryCode) && !CANADA.equals(countryCode)) {
      isValid = true;
    }
    else {
      // strip any non-digit
      String stripped = number.replaceAll("\\D*", "");

      int areaCode = 0;

      if (stripped.matches("^1?\\d{10}$")) {

        // offset past an optional leading 1
        areaCode = (stripped.matches("^1.*") && (stripped.length() == 11)) ? 1 : 0;

        // area code cannot start with 0/1 or be 411/911; exchange cannot be 555
        if (stripped.startsWith("0", areaCode)) {
          isValid = false;
        }
        else if (stripped.startsWith("1", areaCode)) {
          isValid = false;
        }
        else if (stripped.startsWith("411", areaCode)) {
          isValid = false;
        }
        else if (stripped.startsWith("911", areaCode)) {
          isValid = false;
        }
        else if (stripped.startsWith("555", 3 + areaCode)) {
          isValid = false;
        }
        else {
          isValid = true;
        }
      }
      else {
        // assume invalid if not matching: ^1?\d{10}$
        isValid = false;
      }
    }
    return isValid;
  }

  /**
   * Check the number using the US rules by default.
   */
  public static boolean isValidNumber(String number) {
    return isValidNumber(number, UNITED_STATES);
  }
}
