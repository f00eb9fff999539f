/*
 * Robolectric tests for push registration against an SNS stub whose endpoints and topics maps the
 * tests read and edit directly to stage each case. The cases are: the stored endpoint ARN
 * preference names an endpoint holding the current token; a cleared ARN with a known token gets
 * the same endpoint back and enabled; a removed endpoint is replaced and show 4242 subscribed
 * again; a new token is written into the existing endpoint; subscribe and unsubscribe store and
 * clear the show's subscription ARN. setUp blocks until the stub has seen GetEndpointAttributes
 * for the stored ARN, so no test races that first registration.
 */
package tv.wizzard.podcastapp.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.BackendStub;
import stubs.SnsStub;
import tv.wizzard.podcastapp.AndroidSystem;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class SNSManagerTest {
    private BackendStub mBackend;
    /**
     * Stub recording each request as a string and holding endpoint attributes by ARN and topic
     * subscriptions by topic ARN.
     */
    private SnsStub mSns;

    @Before
    public void setUp() throws Exception {
        mSns = AndroidSystem.sns();
        mBackend = AndroidSystem.backend(AndroidSystem.copyOfSampleData());
        // the registration the app started at its start
        AndroidSystem.waitFor(() -> mSns.requests.contains("GetEndpointAttributes " + storedArn()));
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /**
     * The endpoint ARN as kept in preferences. An empty string stands for no endpoint, as the
     * tests that clear it show.
     */
    private String storedArn() {
        return Utils.readStringPreference("LibsynSNSEndpointArn");
    }

    /**
     * Runs the started services so show 4242 is fetched and stored, then reads it back.
     * pushesEnabledFollowsTheShowsAlerts shows that loading it turns pushes on.
     */
    private Show loadShowWithAlerts() throws Exception {
        AndroidSystem.runStartedServices();
        return ShowManager.get().getShow(4242);
    }


    @Test
    public void startRegistersAnEndpointForTheToken() {
        Map<String, String> attrs = mSns.endpoints.get(storedArn());
        assertEquals(SNSManager.getRegistrationToken(), attrs.get("Token"));
        assertTrue(storedArn().startsWith("arn:aws:sns:us-east-1:000000000000:endpoint/GCM/com.aeronova.android.nova/"));
    }

    @Test
    public void knownTokenRecoversTheExistingEndpoint() throws Exception {
        String arn = storedArn();
        // Disabling the endpoint and blanking the stored ARN sends registration down the
        // known-token path. It must enable that same endpoint again and store its ARN, not create
        // a second one.
        mSns.endpoints.get(arn).put("Enabled", "false");
        Utils.saveStringPreference("", "LibsynSNSEndpointArn");
        SNSManager.get().registerWithSNS();
        AndroidSystem.waitFor(() -> "true".equals(mSns.endpoints.get(arn).get("Enabled")));
        assertEquals(arn, storedArn());
    }

    @Test
    public void lostEndpointIsRecreatedAndShowsSubscribedAgain() throws Exception {
        Show show = loadShowWithAlerts();
        String old = storedArn();
        // The stored ARN still names an endpoint the stub no longer has, so registration must
        // create a new one. The wait ends once show 4242 holds a subscription ARN again.
        mSns.endpoints.remove(old);
        SNSManager.get().registerWithSNS();
        AndroidSystem.waitFor(() -> !Utils.empty(ShowManager.get().getShow(4242).getSNSSubscriptionArn()));
        assertNotEquals(old, storedArn());
        // Each topic maps subscription ARN to endpoint ARN, so the show's new subscription must
        // point at the new endpoint.
        Map<String, String> subs = mSns.topics.get("arn:aws:sns:us-east-1:000000000000:mobilepush_77");
        assertEquals(storedArn(), subs.get(ShowManager.get().getShow(4242).getSNSSubscriptionArn()));
    }

    @Test
    public void changedTokenUpdatesTheEndpoint() throws Exception {
        String arn = storedArn();
        // The token changes but the ARN stays: the existing endpoint's Token attribute is updated
        // in place.
        SNSManager.get().setRegistrationToken("changed-token");
        SNSManager.get().registerWithSNS();
        AndroidSystem.waitFor(() -> "changed-token".equals(mSns.endpoints.get(arn).get("Token")));
        assertEquals(arn, storedArn());
    }

    @Test
    public void subscribeStoresTheSubscriptionAndUnsubscribeClearsIt() throws Exception {
        Show show = loadShowWithAlerts();
        // Clearing earlier broadcasts makes index 0 the one sent for this subscribe: a show update
        // for destination 4242.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        SNSManager.get().subscribeToShow(show);
        AndroidSystem.waitFor(() -> !Utils.empty(ShowManager.get().getShow(4242).getSNSSubscriptionArn()));
        String sub = ShowManager.get().getShow(4242).getSNSSubscriptionArn();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("tv.wizzard.podcastapp.DB_SHOW_UPDATED", sent.getAction());
        assertEquals(4242, sent.getLongExtra("destId", 0));

        // The show is read again so it carries the stored subscription ARN that unsubscribe has to
        // remove from the topic.
        SNSManager.get().unsubscribeFromShow(ShowManager.get().getShow(4242));
        AndroidSystem.waitFor(() -> Utils.empty(ShowManager.get().getShow(4242).getSNSSubscriptionArn()));
        assertFalse(mSns.topics.get("arn:aws:sns:us-east-1:000000000000:mobilepush_77").containsKey(sub));
    }

    @Test
    public void pushesEnabledFollowsTheShowsAlerts() throws Exception {
        // No show is stored yet, so pushes are off until one is loaded.
        assertFalse(SNSManager.pushesEnabled());
        loadShowWithAlerts();
        assertTrue(SNSManager.pushesEnabled());
    }

    @Test
    public void withoutTokenNothingIsSent() throws Exception {
        // With an empty token and no stored ARN, registration must send nothing. The half-second
        // sleep and idle give any started request time to finish before the endpoint count is
        // compared.
        int endpoints = mSns.endpoints.size();
        SNSManager.get().setRegistrationToken("");
        Utils.saveStringPreference("", "LibsynSNSEndpointArn");
        SNSManager.get().registerWithSNS();
        Thread.sleep(500);
        AndroidSystem.idle();
        assertEquals(endpoints, mSns.endpoints.size());
        assertTrue(Utils.empty(storedArn()));
    }
}
