// Stand-in for Google sign-in (a sign-in service): a signed-in account as the device keeps it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import java.util.Set;

public class GoogleSignInAccount
{
    final String m_name;
    final String m_idToken;
    final Set<String> m_scopes;

    GoogleSignInAccount(String name, String idToken, Set<String> scopes)
    {
        m_name = name;
        m_idToken = idToken;
        m_scopes = scopes;
    }

    public String getIdToken()
    {
        return m_idToken;
    }

    public Account getAccount()
    {
        return new Account(m_name, "com.google");
    }
}
