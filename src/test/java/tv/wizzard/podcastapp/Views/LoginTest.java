/*
 * Checks the premium lock and login flow under Robolectric, against a BackendStub serving a copy
 * of the sample data, with media() run before the pager opens. The list's position 3 is a locked
 * episode: its play button is disabled and shows a lock, and its premium button opens
 * LoginActivity. The login screen is driven through its fields and button, and the tests then
 * check the locked flag, the preference LoginActivityRunning, the result code, the "No Access"
 * dialog's resend path and the catalog screen's reaction to a cancelled login.
 */
package tv.wizzard.podcastapp.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.BackendStub;
import tv.wizzard.podcastapp.AndroidSystem;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BackendStub mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = AndroidSystem.backend(AndroidSystem.copyOfSampleData());
        AndroidSystem.runStartedServices();
        AndroidSystem.media();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** The premium episode's detail, and the login screen its premium button opens. */
    private ItemPagerActivity premiumEpisode() {
        // No element id extra is given, so the page comes from position 3 of descriptor (0, 4242).
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ItemPagerActivity.class)
                .putExtra("tv.wizzard.podcastapp.list_position", 3)
                .putExtra("tv.wizzard.podcastapp.list_descriptor", new ListDescriptor(0, 4242));
        ItemPagerActivity pager = Robolectric.buildActivity(ItemPagerActivity.class, i).setup().get();
        AndroidSystem.idle();
        return pager;
    }

    /**
     * The premium button must pass "4242", the descriptor's second value, as DEST_ID. The login
     * activity is built from that intent so it sees the same extras.
     */
    private ActivityController<LoginActivity> login(Activity from) {
        from.findViewById(R.id.premiumButton).performClick();
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals("4242", i.getStringExtra(LoginActivity.DEST_ID));
        return Robolectric.buildActivity(LoginActivity.class, i).setup();
    }

    /**
     * Login finishes in the background. Success finishes the activity, and failure replaces the
     * "Logging" message, so the wait ends on either outcome.
     */
    private String submit(LoginActivity activity, String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        TextView message = activity.findViewById(R.id.loginMessage);
        AndroidSystem.waitFor(() -> activity.isFinishing() || !message.getText().toString().startsWith("Logging"));
        return message.getText().toString();
    }

    @Test
    public void lockedEpisodeShowsTheLockAndThePremiumAccountUnlocksIt() throws Exception {
        ItemPagerActivity pager = premiumEpisode();
        ImageButton play = pager.findViewById(R.id.playImageButton);
        assertEquals(R.drawable.ic_premium_lock, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertFalse(play.isEnabled());
        assertEquals(View.VISIBLE, pager.findViewById(R.id.premiumButton).getVisibility());

        ActivityController<LoginActivity> login = login(pager);
        // The flag is true while the login screen exists and is cleared by its destroy at 449.
        assertTrue(Utils.readBooleanPreference("LoginActivityRunning"));
        submit(login.get(), "member@example.com", "premium");
        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        login.pause().stop().destroy();
        assertFalse(Utils.readBooleanPreference("LoginActivityRunning"));

        // The pager updates its lock state after login, so one second of the looper runs before
        // its views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ItemManager.get().getItem(1004).locked());
        assertTrue(play.isEnabled());
        assertEquals(View.GONE, pager.findViewById(R.id.premiumButton).getVisibility());
    }

    @Test
    public void emptyEmailAndUnknownAccountAreRefused() throws Exception {
        LoginActivity login = login(premiumEpisode()).get();
        // An email of only spaces counts as empty. A known email with the wrong password is
        // refused by the backend, and in both cases the screen stays open and no one is logged in.
        assertEquals("Please enter your email.", submit(login, "  ", "x"));
        assertEquals("Login failed: unknown email or password.", submit(login, "member@example.com", "wrong"));
        assertFalse(login.isFinishing());
        assertFalse(LoginFragment.isLoggedIn());
    }

    @Test
    public void loggedInWithoutPremiumResendAsksTheBackendForTheMail() throws Exception {
        ItemPagerActivity pager = premiumEpisode();
        // An account without premium logs in, but item 1004 stays locked. The premium button then
        // offers a resend, which the BackendStub records as "email destId".
        submit(login(pager).get(), "listener@example.com", "free");
        assertTrue(ItemManager.get().getItem(1004).locked());
        pager.findViewById(R.id.premiumButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Access", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidSystem.waitFor(() -> mBackend.registrations().contains("listener@example.com 4242"));
        // Success is also announced by a broadcast whose "title" extra is "Resend Requested".
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "Resend Requested".equals(i.getStringExtra("title"))));
    }

    @Test
    public void cancelledLoginFinishesTheCatalogScreen() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CatalogMainActivity.class)
                .putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, new ListDescriptor(0, 4242));
        CatalogMainActivity catalog = Robolectric.buildActivity(CatalogMainActivity.class, i).setup().get();
        Intent loginIntent = new Intent(catalog, LoginActivity.class);
        catalog.startActivityForResult(loginIntent, 0);
        // Delivering RESULT_CANCELED for the login request must make the catalog screen finish.
        shadowOf(catalog).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
        assertTrue(catalog.isFinishing());
    }
}
