// Stand-in for Google sign-in (a sign-in service). The signed-in account is kept on the device in
// the preferences file "google_sign_in": its name, id token and granted scopes. The sign-in
// screen's result carries the account name (EXTRA_ACCOUNT_NAME) and an id token (EXTRA_ID_TOKEN);
// signing in grants the scopes that the sign-in screens were asked for.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn
{
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_NAME = "authAccount";
    public static final String EXTRA_ID_TOKEN = "idToken";

    private static Context s_context;

    static SharedPreferences store(Context context)
    {
        s_context = context.getApplicationContext();
        return s_context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options)
    {
        store(activity);
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context)
    {
        SharedPreferences prefs = store(context);
        String name = prefs.getString("name", null);
        if (name == null)
            return null;
        return new GoogleSignInAccount(name, prefs.getString("idToken", null), prefs.getStringSet("scopes", new HashSet<String>()));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes)
    {
        for (Scope scope : scopes)
        {
            if (!account.m_scopes.contains(scope.getScopeUri()))
                return false;
        }
        return true;
    }

    /** Keeps the account that answered the sign-in screen. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data)
    {
        String name = (data != null) ? data.getStringExtra(EXTRA_ACCOUNT_NAME) : null;
        if (name == null || s_context == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));

        GoogleSignInAccount last = getLastSignedInAccount(s_context);
        Set<String> scopes = new HashSet<>(store(s_context).getStringSet("asked", new HashSet<String>()));
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (last != null && last.m_name.equals(name))
        {
            scopes.addAll(last.m_scopes);
            if (idToken == null)
                idToken = last.m_idToken;
        }

        store(s_context).edit()
            .putString("name", name)
            .putString("idToken", idToken)
            .putStringSet("scopes", scopes)
            .remove("asked")
            .commit();
        return Tasks.forResult(getLastSignedInAccount(s_context));
    }

    private GoogleSignIn()
    {
    }
}
