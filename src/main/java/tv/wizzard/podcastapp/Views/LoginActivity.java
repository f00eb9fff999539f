package tv.wizzard.podcastapp.Views;

import android.os.Bundle;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The login screen; its result is OK once logged in.
 */
public class LoginActivity extends LibsynActionBarActivity {
    public static final String DEST_ID = "DEST_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.saveBooleanPreference(true, "LoginActivityRunning");
        setResult(RESULT_CANCELED);
        if (savedInstanceState == null) {
            LoginFragment fragment = new LoginFragment();
            Bundle args = new Bundle();
            args.putString(DEST_ID, getIntent().getStringExtra(DEST_ID));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.saveBooleanPreference(false, "LoginActivityRunning");
    }
}
