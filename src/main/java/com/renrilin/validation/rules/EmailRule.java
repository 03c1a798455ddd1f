package com.renrilin.validation.rules;

import com.renrilin.utils.LangUtils;

/**
 * Static checks only. The rules are a practical subset, not full address syntax, so quoted local
 * parts and IP literal domains are rejected.
 */
public class EmailRule {

  /**
   * Check the validity of an email address
   *
   * @param email - email to check
   * @return <bold>true</bold> if the email address is valid, <bold>false</bold> if it is invalid.
   */
  public static boolean isValidEmail(String email) {
    // make sure it has a value
    if (!LangUtils.hasValue(email)) {
      return false;
    }

    //Split on every '@'
    String[] parts = email.split("@", -1);

    //Make sure that it has a local and domain part - two parts
    if (parts.length != 2) {
      return false;
    }

    //Validate the local part
    if (!isValidLocalPart(parts[0])) {
      return false;
    }

    //Validate the domain part
    if (!isValidDomainPart(parts[1])) {
      return false;
    }

    return true;
  }

  /**
   * Check the validity of the local portion of the email address [before the @].
   * <br/><br/>
   * Rules:
   *
   * <ol>
   * <li> shouldn't start or end with '.'
   * <li> shouldn't contain '..'
   * <li> max 64 characters
   * <li> any of the following: a-z A-Z 0-9 !#$%&'*+-/=?^_`{|}~
   * </ol>
   *
   * @param local - the string before the @ portion of an email address
   * @return <bold>true</bold> if the local part is valid, <bold>false</bold> if it is invalid
   */
  private static boolean isValidLocalPart(String local) {
    // make sure it has a value
    if (!LangUtils.hasValue(local)) {
      return false;
    }

    // can't start or end with a '.'
    if (local.startsWith(".") || local.endsWith(".")) {
      return false;
    }

    // can't have two '.'s right next to each other
    if (local.indexOf("..") >= 0) {
      return false;
    }

    // can't have the local part longer than 64 characters
    if (local.length() > 64) {
      return false;
    }

    // ensure it contains only valid characters
    return local.matches("^[a-zA-Z0-9.!#$%*/?|^{}`~&'+=_-]+$");
  }

  /**
   * Check the validity of the host portion of the email address [after the @].
   * <br/><br/>
   * Rules:
   *
   * <ol>
   * <li> shouldn't start or end with '.'
   * <li> shouldn't contain '..'
   * <li> max 255 characters
   * <li> contains at least one '.', followed by at least 2 valid characters
   * <li> any of the following: a-z A-Z 0-9 .-
   * </ol>
   *
   * @param domain - the string after the @ portion of an email address
   * @return <bold>true</bold> if the host part is valid, <bold>false</bold> if it is invalid
   */
  private static boolean isValidDomainPart(String domain) {
    // make sure it exists
    if (!LangUtils.hasValue(domain)) {
      return false;
    }

    // can't start or end with a '.'
    if (domain.startsWith(".") || domain.endsWith(".")) {
      return false;
    }

    // can't have two '.'s stand next to each other
    if (domain.indexOf("..") >= 0) {
      return false;
    }

    // can't have the domain part longer than 255 characters
    if (domain.length() > 255) {
      return false;
    }

    // ensure it conforms with general domain format of name.TLD
    // valid characters are alpha numeric along with .-
    return domain.matches("^[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");
  }

}
