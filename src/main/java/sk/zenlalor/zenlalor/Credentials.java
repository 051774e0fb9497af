/*
 * Holds a name and password pair and moves it to and from SharedPreferences under two fixed keys.
 * saveCredentials writes both keys and clearCredentials empties both, each committing
 * synchronously. loadCredentials rebuilds the pair and returns null unless both keys hold values.
 * MainActivity uses isDemo to keep the demo login out of storage.
 */
package sk.zenlalor.zenlalor;

import android.content.SharedPreferences;

public class Credentials {

    public static final String NAME_KEY = "name_key";
    public static final String PASSWORD_KEY = "password_key";
    private final String mName;
    private final String mPassword;

    public Credentials(String name, String password) {
        mName = name;
        mPassword = password;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }

    public static void saveCredentials(Credentials credentials, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(NAME_KEY, credentials.getName());
        editor.putString(PASSWORD_KEY, credentials.getPassword());
        editor.commit();
    }

    public static void clearCredentials(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Putting null removes the key, so a later loadCredentials returns null.
        editor.putString(NAME_KEY, null);
        editor.putString(PASSWORD_KEY, null);
        editor.commit();
    }

    public static Credentials loadCredentials(SharedPreferences sharedPreferences) {
        Credentials credentials = new Credentials(sharedPreferences.getString(NAME_KEY, null),
                sharedPreferences.getString(PASSWORD_KEY, null));
        // Either key missing counts as no stored login, so callers get a complete pair or null.
        if (credentials.getName() == null || credentials.getPassword() == null)
            credentials = null;
        return credentials;
    }

    int getCredentialHashCode() {
        // Only the name feeds the hash, so two logins with the same name and different passwords
        // give the same value.
        return mName.hashCode();
    }

    public boolean isDemo() {
        return "demo_user@demo.example".equals(mName);
    }
}
