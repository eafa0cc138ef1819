/*
 * Maps a locale or country code to the drawable resource named "flag_" plus the lowercased code,
 * falling back to flag__unknown when the code is empty or no such drawable exists.
 */
package com.caltelin.flags.lib;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class CountryFlag {

    public static int flag(Context context, Locale l) {
        return flag(context, l.getCountry().toLowerCase(Locale.ROOT));
    }

    public static int flag(Context context, String code){
        if (TextUtils.isEmpty(code)) {
            return R.drawable.flag__unknown;
        }
        // Codes longer than three characters keep only their first three, so "USAX" looks up
        // "flag_usa".
        String variableToCall = "flag_" + (code.length() > 3 ? code.substring(0, 3) : code).toLowerCase(Locale.ROOT);
        int resourceId = context.getResources().getIdentifier(variableToCall, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no resource matches that name.
        return resourceId  > 0  ? resourceId : R.drawable.flag__unknown;
    }
}
