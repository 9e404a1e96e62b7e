// Stand-in for Google sign-in (a sign-in service): the options a client asks the sign-in for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions
{
    /**
     * Built empty, so this asks for no scopes and no id token, unlike the library, whose default
     * games sign-in asks for the games-lite scope.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new Builder().build();

    final Set<String> m_scopes;
    final String m_serverClientId;

    private GoogleSignInOptions(Set<String> scopes, String serverClientId)
    {
        m_scopes = scopes;
        m_serverClientId = serverClientId;
    }

    public static final class Builder
    {
        private final Set<String> m_scopes = new LinkedHashSet<>();
        private String m_serverClientId;

        public Builder()
        {
        }

        public Builder(GoogleSignInOptions options)
        {
            m_scopes.addAll(options.m_scopes);
            m_serverClientId = options.m_serverClientId;
        }

        public Builder requestScopes(Scope scope, Scope... scopes)
        {
            m_scopes.add(scope.getScopeUri());
            for (Scope s : scopes)
                m_scopes.add(s.getScopeUri());
            return this;
        }

        public Builder requestEmail()
        {
            m_scopes.add("email");
            return this;
        }

        public Builder requestIdToken(String serverClientId)
        {
            m_serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(m_scopes, m_serverClientId);
        }
    }
}
