package com.teltano.randc.utilities;

/**
 * What SplashScreen found about the signed-in user: "anonymous", the e-mail, or "User is NULL".
 */
public class GeneralHelper {
    public static String authProvider = "";
}
