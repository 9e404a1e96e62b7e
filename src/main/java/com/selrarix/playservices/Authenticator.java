/*
 * Obtains a Google ID token for the signed-in account. Silent sign-in is tried first; if the
 * service answers that sign-in is required, the interactive sign-in screen is launched and its
 * result comes back through onActivityResult. Both paths end in handleSignInResult, which stores
 * the account and token, saves the account name in preferences and reports it through INotifyID.
 * m_isAuthenticating keeps attempts from overlapping: it stays set while the sign-in screen is
 * open and is cleared on success or on any other failure.
 */
package com.selrarix.playservices;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.qualetra.olympusrising.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.selrarix.base.IPreferences;

public class Authenticator implements IAuthenticator {
    private GoogleSignInAccount m_signInAccount = null;
    private static final String TAG = "keen";
    private static final String PROPERTY_ACCOUNT_NAME = "userId";
    private static final int AUTHORIZE_NEW_ACCOUNT_REQUEST = RequestCodes.REQUEST_GOOGLE_OAUTH_TOKEN;
    private String m_authToken = null;
    private Handler m_handler;
    private IPreferences m_preferences;
    private Activity m_activity;
    private GoogleSignInClient m_signInClient;
    private boolean m_isAuthenticating = false;
    private INotifyID m_notifyId;

    public Authenticator(Activity activity, Handler handler, IPreferences preferences, INotifyID notifyId) {
        m_activity = activity;
        m_handler = handler;
        m_preferences = preferences;
        m_notifyId = notifyId;

        // requestIdToken with the web client id is what lets getIdToken return a token after
        // sign-in; requestEmail adds the email scope.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder()
            .requestEmail()
            .requestIdToken(m_activity.getString(R.string.oauth2_web_client_id))
            .build();
        m_signInClient = GoogleSignIn.getClient(m_activity, signInOptions);
    }

    public void onResume() {
        // An attempt starts only when there is no account and none is running, so coming back from
        // the sign-in screen does not start a second one.
        if (m_signInAccount == null && !m_isAuthenticating) {
            authenticate();
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results with other request codes belong to other components and are ignored here.
        if (requestCode == AUTHORIZE_NEW_ACCOUNT_REQUEST) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task);
        }
    }

    @Override
    public String getAuthenticationToken() {
        // Does not block: the first call starts an attempt and returns null, and null is also
        // returned while an attempt runs, so callers must ask again later.
        if (m_authToken == null && !m_isAuthenticating) {
            authenticate();
        }

        return m_authToken;
    }

    @Override
    public void authenticate() {
        if (!m_isAuthenticating) {
            Log.d(TAG, "[Authenticator] Start authentication");
            m_isAuthenticating = true;
            // The old token is dropped at the start, so getAuthenticationToken returns null rather
            // than a stale token until the new result arrives.
            m_authToken = null;

            // The listener is tied to the activity, so the Tasks API removes it when the activity
            // stops.
            m_signInClient.silentSignIn().addOnCompleteListener(m_activity, new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    handleSignInResult(task);
                }
            });
        } else {
            Log.d(TAG, "[Authenticator] authentication is already running!");
        }
    }

    public void reauthenticate() {
        // Posting to the handler makes authenticate run on the handler's thread instead of the
        // caller's, so the flag and token are changed there.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                authenticate();
            }
        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException on failure, so the account and token below are set
            // only on success.
            m_signInAccount = task.getResult(ApiException.class);
            m_authToken = m_signInAccount.getIdToken();
            m_isAuthenticating = false;

            // The account can be null; then the token is still kept but nothing is saved or
            // reported.
            Account account = m_signInAccount.getAccount();
            if (account != null) {
                setPreferenceAccount(account.name);

                m_notifyId.onNotifyID("GOOGLE_ACCOUNT", account.name);
            }
        } catch (ApiException e) {
            if (e.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                // m_isAuthenticating stays true here, so onResume and getAuthenticationToken start
                // no new attempt while the screen is open; the result returns through
                // onActivityResult with the same request code.
                m_activity.startActivityForResult(m_signInClient.getSignInIntent(), AUTHORIZE_NEW_ACCOUNT_REQUEST);
            } else {
                // Any other failure ends the attempt, so a later call can start a new one.
                m_isAuthenticating = false;
                Util.showPlayServiceErrorDialog(m_activity, e.getStatusCode());
            }
        }
    }

    private void clearPreferenceAccount() {
        setPreferenceAccount("");
    }

    private void setPreferenceAccount(String account) {
        m_preferences.setPreference(PROPERTY_ACCOUNT_NAME, account);
    }

    public String getPreferenceAccountName() {
        return m_preferences.getPreference(PROPERTY_ACCOUNT_NAME, "");
    }
}
