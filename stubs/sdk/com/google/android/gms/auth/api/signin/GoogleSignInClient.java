// Stand-in for Google sign-in (a sign-in service): signs in silently with the account the device
// keeps, or hands out the sign-in screen's intent.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInClient
{
    private final Context m_context;
    private final GoogleSignInOptions m_options;

    GoogleSignInClient(Context context, GoogleSignInOptions options)
    {
        m_context = context;
        m_options = options;
    }

    /** Succeeds with the kept account when it grants what this client asks for. */
    public Task<GoogleSignInAccount> silentSignIn()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(m_context);
        if (account == null || !account.m_scopes.containsAll(m_options.m_scopes)
            || (m_options.m_serverClientId != null && account.m_idToken == null))
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        return Tasks.forResult(account);
    }

    /** The sign-in screen; the device answers it with the account name and an id token. */
    public Intent getSignInIntent()
    {
        SharedPreferences store = GoogleSignIn.store(m_context);
        Set<String> asked = new HashSet<>(store.getStringSet("asked", new HashSet<String>()));
        asked.addAll(m_options.m_scopes);
        store.edit().putStringSet("asked", asked).commit();
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.store(m_context).edit().clear().commit();
        return Tasks.forResult(null);
    }
}
