package com.zalvalor.freestate.helpers;

/**
 * Settings that are kept out of the code: each value is read once from a system property, with a
 * local placeholder as the default. apiUrl must end with "/".
 */
public class PrivateConstants {

    /**
     * Read only once, when the class is first loaded, so a property set after that point is never
     * seen here.
     */
    public static String apiUrl = System.getProperty("freestate.apiUrl", "http://127.0.0.1:8080/");
    public static String authToken = System.getProperty("freestate.authToken", "local-auth-token");
    public static String stripeKey = System.getProperty("freestate.stripeKey", "local-stripe-key");
    public static String PlaidEnvironment = System.getProperty("freestate.plaidEnvironment", "sandbox");
    public static String OneSignalEnvironment = System.getProperty("freestate.oneSignalEnvironment", "sandbox");
}
