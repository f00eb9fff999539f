package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Logs in with the backend; the account's email and premium access are kept in the preferences.
 */
public class LoginFragment extends Fragment {
    private EditText mEmail;
    private EditText mPassword;
    private TextView mMessage;

    public static boolean isLoggedIn() {
        return !Utils.empty(getLoginEmail());
    }

    public static String getLoginEmail() {
        return Utils.readStringPreference("LoginEmail");
    }

    public static boolean hasPremium() {
        return Utils.readBooleanPreference("LoginPremium");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        mEmail = (EditText) v.findViewById(R.id.loginEmail);
        mPassword = (EditText) v.findViewById(R.id.loginPassword);
        mMessage = (TextView) v.findViewById(R.id.loginMessage);
        v.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        return v;
    }

    private void login() {
        final String email = mEmail.getText().toString().trim();
        final String password = mPassword.getText().toString();
        final String destId = getArguments() == null ? "" : getArguments().getString(LoginActivity.DEST_ID);
        if (Utils.empty(email)) {
            mMessage.setText("Please enter your email.");
            return;
        }
        mMessage.setText("Logging in...");
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject account = null;
                String failure = "Login failed: unknown email or password.";
                try {
                    account = new MobileBackend().login(email, password, destId);
                } catch (Exception e) {
                    failure = "Login failed: the server could not be reached.";
                }
                final JsonObject result = account;
                final String message = failure;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            mMessage.setText(message);
                            return;
                        }
                        Utils.saveStringPreference(email, "LoginEmail");
                        Utils.saveBooleanPreference(result.get("premium").getAsBoolean(), "LoginPremium");
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                });
            }
        }).start();
    }
}
