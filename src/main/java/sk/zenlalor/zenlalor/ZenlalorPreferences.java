/*
 * Gives every caller the same private SharedPreferences file, named by a string resource, which
 * holds credentials, PLC lists and the last chosen PLC.
 */
package sk.zenlalor.zenlalor;

import android.content.Context;
import android.content.SharedPreferences;

public class ZenlalorPreferences {

    public static SharedPreferences getDomoPreferences(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

}
