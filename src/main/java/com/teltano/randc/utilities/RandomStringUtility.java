package com.teltano.randc.utilities;

import java.security.SecureRandom;

/**
 * Random letters and digits. RANDOM is made anew at each start of Home and goes into chat ids.
 */
public class RandomStringUtility {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom GENERATOR = new SecureRandom();

    public static String RANDOM = randomString(5);

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARACTERS.charAt(GENERATOR.nextInt(CHARACTERS.length())));
        }
        return builder.toString();
    }
}
