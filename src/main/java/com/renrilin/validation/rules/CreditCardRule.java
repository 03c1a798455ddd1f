package com.renrilin.validation.rules;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This class provides utilities for validating credit card numbers.
 */
public class CreditCardRule {
  private static final Logger log = LoggerFactory.getLogger(CreditCardRule.class);

  public final static String EXPIRATION_SHORT_PATTERN = "MMyy";
  public final static String EXPIRATION_LONG_PATTERN = "MMyyyy";

  /**
   * Luhn check over the raw string, rightmost digit as the check digit. Null, blank, or any
   * non-digit (spaces, dashes) gives false, because parseInt throws and is caught below.
   */
  public static boolean isValidNumber(String number) {
    int originalSum = 0;
    int checkSum = 0;

    if (number == null || number.trim().isEmpty()) {
      log.debug("Credit card number not specified");
      return false;
    }

    try {

      // Luhn algorithm

      //Start with the second to last digit and proceed right to left.
      //Multiply each other number by two, adding the individual digits if the
      //result is more than one digit long
      ArrayList<Integer> checkNumbers = new ArrayList<Integer>();
      int cardLength = number.length();
      // Doubles every second digit counting left from the one before the check digit. Example:
      // "4242" doubles 4 and 4 to 8 and 8, then adds 2 and 2 for a sum of 20, which is valid.
      for (int i = cardLength - 2; i >= 0; i -= 2) {
        checkNumbers.add(new Integer(Integer.parseInt("" + number.charAt(i)) * 2));
      }

      //sum the results of the above sequence
      for (int iCount = 0; iCount <= (checkNumbers.size() - 1); iCount++) {
        int count = 0;

        Integer currentNumber = checkNumbers.get(iCount);

        // A doubled digit is at most 18, so summing its digits comes to 1+8=9. That is the same as
        // subtracting 9.
        if (currentNumber > 9) {
          int digitCount = currentNumber.toString().length();

          for (int x = 0; x < digitCount; x++) {
            count += Integer.parseInt("" + currentNumber.toString().charAt(x));
          }
        } else {
          count = currentNumber;
        }

        checkSum += count;
      }

      //Take the sum and add it to the sum of the digits you didn't already multiply by two.
      for (int y = cardLength - 1; y >= 0; y -= 2) {
        originalSum += Integer.parseInt("" + number.charAt(y));
      }
    } catch (Exception e) {
      log.debug("Credit card number failed validation", e);
      return false;
    }

    //If the result is evenly divisible by ten, the card number is valid
    return (((checkSum + originalSum) % 10) == 0);
  }

  /**
   * Validate that an expiration date is valid for the given pattern
   */
  public static boolean isValidExpiration(String exp, String pattern) {
    // Only ParseException is caught here, so anything else that Time throws on a null exp or
    // pattern reaches the caller.
    try {
      //create and parse the date
      Date d = Time.parseDateFromString(pattern, exp);

      //Get the month/year set to the specified date
      Calendar expDate = Calendar.getInstance();
      expDate.setTime(d);

      //on the end of month date
      int lastDayOfMonth = expDate.getActualMaximum(Calendar.DAY_OF_MONTH);
      // A card stays valid through its whole expiry month. For "0125" with MMyy the limit is the
      // 31st, so the month's length has to come from the calendar.
      expDate.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);

      //at the end of the day
      d = Time.getEndOfDayDatePart(expDate.getTime(), false);
      expDate.setTime(d);

      //Get the current date
      Date now = Time.getNow();

      //The expiration date must be *after* the current date
      return now.before(expDate.getTime());
    } catch (ParseException e) {
      log.trace("Invalid expiration format, must be " + pattern + " (" + exp + "). " + e.getMessage());
      return false;
    }
  }
}
