package app.utils;

//
// The session token in memory, shared by the screens and SessionPreferences; guarded by this class
//

public class SessionTokenCache {
    public static String sessionToken;
}
