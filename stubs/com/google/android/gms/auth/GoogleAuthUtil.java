// Stand-in for Google sign-in (play-services-auth), which is not rebuilt here: it hands out an
// access token for an account and a scope, the same one each time, with no Google server behind it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() { }

    public static String getToken(Context context, Account account, String scope) {
        return "ya29." + UUID.nameUUIDFromBytes((account.name + " " + scope).getBytes(StandardCharsets.UTF_8));
    }
}
