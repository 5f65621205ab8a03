/*
 * Checks a number against a precompiled pattern; matches() needs the whole text to fit, so spaces,
 * a country code or null fail the check.
 */
package com.elrotro.mgarden.utils;

import java.util.regex.Pattern;

public class PhoneUtils {
    /** A mainland mobile number: 11 digits, starting 13 to 19. */
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");

    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }
}
