package com.renrilin.auth;

import com.renrilin.crypto.SecureRandomUtil;

import java.security.SecureRandom;

/**
 * Rates and generates passwords.
 */
public class PasswordUtil {

    public static enum Strength {
        VERY_WEAK, WEAK, GOOD, STRONG, VERY_STRONG
    }

    private static final int DEFAULT_LENGTH = 16;
    private static final int MIN_LENGTH = 6;
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Counts the kinds of characters used (lower case, upper case, digits, others) and adds one for a length of 8 or
     * more and one for 12 or more. A password shorter than 6 is very weak.
     */
    public static Strength getPasswordStrength(String password) {
        if (password == null || password.length() < MIN_LENGTH) {
            return Strength.VERY_WEAK;
        }
        boolean lower = false, upper = false, digit = false, other = false;
        for (char c : password.toCharArray()) {
            if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                other = true;
            }
        }
        int score = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        score += (password.length() >= 8 ? 1 : 0) + (password.length() >= 12 ? 1 : 0);
        Strength[] strengths = Strength.values();
        return strengths[Math.min(score, strengths.length) - 1];
    }

    /**
     * @return true if the password is at least of the given strength.
     */
    public static boolean valid(String password, Strength strength) {
        return getPasswordStrength(password).ordinal() >= strength.ordinal();
    }

    public static String generatePassword() {
        return generatePassword(DEFAULT_LENGTH);
    }

    /**
     * @return a random password of letters and digits.
     */
    public static String generatePassword(int length) {
        SecureRandom random = SecureRandomUtil.getNewInstance();
        StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        return password.toString();
    }
}
