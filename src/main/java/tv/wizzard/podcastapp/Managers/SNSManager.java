/*
 * Keeps a device registered as an Amazon SNS mobile push endpoint and subscribes that endpoint to
 * one topic per show that has alerts. One lazily created instance owns a single SNS client built
 * from Cognito credentials; get() picks the ADM or GCM subclass for it. The push token and the
 * endpoint ARN live in string preferences. registerWithSNS creates or repairs the endpoint, and
 * whenever the endpoint is new or changed it clears and rebuilds every show subscription. Public
 * entry points move work off the main thread through a one-shot AsyncTask, while the do* methods
 * make the network calls directly and only log failures.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class SNSManager
{
    private static final String TAG = "SNSManager";

    /**
     * Shared instance, set by the first get(); the subclass chosen then is kept for as long as
     * this static field lives.
     */
    private static SNSManager sSNSManager;

    /**
     * Built once in the constructor; doRegisterWithSNS sets its region before making endpoint
     * calls.
     */
    private AmazonSNSClient SNS;

    public static SNSManager get()
    {
        if (sSNSManager == null) {

            // ADM is used when available, otherwise GCM.
            if (LibsynApp.isADMAvailable())
                sSNSManager = new  ADMSNSManager();
            else
                sSNSManager = new  GCMSNSManager();
        }

        return sSNSManager;
    }

    SNSManager()
    {
        // The same region string forms the identity pool id ("region:poolId") and selects the
        // Regions value, so it must be a name that Regions.fromName accepts.
        String region = FacebookSdk.getApplicationContext().getResources().getString(R.string.amazon_sns_region);
        String pool_id = FacebookSdk.getApplicationContext().getResources().getString(R.string.amazon_pool_id);

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                FacebookSdk.getApplicationContext(),
                region + ":" + pool_id, 	// identity pool id
                Regions.fromName(region));

        SNS = new AmazonSNSClient(credentialsProvider);
    }

    /**
     * Unit of work handed to BGTask so that a call can run on a background thread.
     */
    interface Closure {
        public void exec();
    }

    public abstract void doInit(Context c);

    public abstract String getPlatformArn();

    public void registerWithSNS()
    {
        // Network calls must not run on the main looper, so from the UI thread the work is queued
        // on an AsyncTask and this returns at once; from any other thread it runs synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            new BGTask().execute(new Closure() {
                @Override
                public void exec() {
                    doRegisterWithSNS();
                }
            });

        } else {
            doRegisterWithSNS();
        }
    }

    public static String getRegistrationToken()
    {
        return Utils.readStringPreference("LibsynSNSToken");
    }

    /**
     * Brings the stored endpoint in line with the saved token. It creates the endpoint if no ARN
     * is stored, recreates it if SNS reports it gone, and rewrites Token and Enabled if either
     * differs. Any of these cases forces every show to be resubscribed. With no saved token it
     * does nothing, and any failure is only logged.
     */
    void doRegisterWithSNS()
    {
        try {

            String endpointArn = null;
            boolean updateNeeded = false;
            boolean createNeeded = false;
            boolean resubscribe = false;

            String registrationToken = getRegistrationToken();
            if (Utils.empty(registrationToken))
                return;

            // Check to see if we have an endpoint ARN in local preferences
            endpointArn = retrieveEndpointArn();
            if (endpointArn == null)
                createNeeded = true;

            String region = LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region);
            SNS.setRegion(Region.getRegion(Regions.fromName(region)));

            if (createNeeded) {
                // No platform endpoint ARN is stored; need to call createEndpoint.
                endpointArn = createEndpoint(registrationToken);
                createNeeded = false;
                // A fresh endpoint has no subscriptions, so every show must be subscribed again.
                resubscribe = true;     // force them all.
            }

            Log.i(TAG, "Retrieving platform endpoint data...");
            // Look up the platform endpoint and make sure the data in it is current, even if
            // it was just created.
            try {
                GetEndpointAttributesRequest geaReq =
                        new GetEndpointAttributesRequest().withEndpointArn(endpointArn);
                GetEndpointAttributesResult geaRes =
                        SNS.getEndpointAttributes(geaReq);

                // Example: the saved token is "abc" and the endpoint holds "abc" but Enabled is
                // "false", so updateNeeded becomes true and the endpoint is re-enabled below.
                if ( !geaRes.getAttributes().get("Token").equals(registrationToken)
                        || !geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true") ) {
                    updateNeeded = true;
                }
            } catch (NotFoundException nfe) {
                // We had a stored ARN, but the platform endpoint associated with it
                // disappeared. Recreate it.
                createNeeded = true;
            }

            if (createNeeded) {
                endpointArn = createEndpoint(registrationToken);
                resubscribe = true;
            }

            Log.i(TAG, "updateNeeded = " + updateNeeded);

            if (updateNeeded) {
                // The platform endpoint is out of sync with the current data;
                // update the token and enable it.
                Log.i(TAG, "Updating platform endpoint " + endpointArn);
                // Both attributes are written together, so a disabled endpoint comes back enabled
                // with the current token.
                Map<String, String> attribs = new HashMap<>();
                attribs.put("Token", registrationToken);
                attribs.put("Enabled", "true");
                SetEndpointAttributesRequest saeReq =
                        new SetEndpointAttributesRequest().withEndpointArn(endpointArn)
                                .withAttributes(attribs);
                SNS.setEndpointAttributes(saeReq);
                // Subscriptions are rebuilt after the endpoint changes.
                resubscribe = true;
            }

            if (resubscribe)
                resubscribeExistingSubscriptions();
        }
        catch (Exception e) {
            // Request failed
            Log.i(TAG, "Exception "  + e.getLocalizedMessage());
        }
    }

    /**
     * Only stores the token; it reaches SNS at the next registerWithSNS.
     */
    public void setRegistrationToken(String token)
    {
        Utils.saveStringPreference(token, "LibsynSNSToken");
    }

    /**
     * Returns the ARN of a new endpoint for the token. If SNS rejects the request because an
     * endpoint with that token already exists, the ARN is parsed from the error message instead.
     * Either way the ARN is saved to preferences. Any other InvalidParameterException propagates
     * to doRegisterWithSNS, which logs it.
     */
    private String createEndpoint(String token)
    {
        // Create a platform endpoint resource including the device token.
        String endpointArn;

        try {
            Log.i(TAG, "Creating platform endpoint");
            CreatePlatformEndpointRequest cpeReq =
                    new CreatePlatformEndpointRequest()
                            .withPlatformApplicationArn(getPlatformArn() + "com.aeronova.android.nova").withToken(token);
            CreatePlatformEndpointResult epResult = SNS.createPlatformEndpoint(cpeReq);
            endpointArn = epResult.getEndpointArn();

        } catch (InvalidParameterException ipe) {

            // Exception thrown if the token already exists.
            // Get existing endpoint.
            String message = ipe.getErrorMessage();
            Log.i(TAG, "Exception message: " + message);
            // The pattern must match the whole message, and group 1 takes the ARN up to the next
            // space: "...Endpoint arn:aws:sns:r:1:app/X/Y already exists with the same Token..."
            // yields "arn:aws:sns:r:1:app/X/Y".
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                    "with the same Token.*");
            Matcher m = p.matcher(message);

            if (m.matches()) {
                // The platform endpoint already exists for this token;
                // use the existing platform endpoint.
                endpointArn = m.group(1);
            } else {
                // Rethrow the exception.
				throw ipe;
            }
        }

        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    /**
     * Each show's stored subscription ARN is cleared and saved first, because doSubscribeToShow
     * skips any show that still has one. Shows without alerts end up with no subscription.
     */
    private void resubscribeExistingSubscriptions()
    {
        ShowDatabase.ShowCursor cursor = ShowManager.get().getShows();
        // Places the cursor before the first row so the moveToNext loop also visits row 0.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Show show = cursor.getShow();

            // Clear the stored subscription so it is created again
            show.setSNSSubscriptionArn(null);
            ShowManager.get().updateShow(show);

            doSubscribeToShow(show);
        }
        cursor.close();
    }

    /**
     * Maps a missing or empty preference to null, so callers test one case.
     */
    private String retrieveEndpointArn()
    {
        String endpointArn = Utils.readStringPreference("LibsynSNSEndpointArn");
        if (Utils.empty(endpointArn))
            return null;

        return endpointArn;
    }

    private void storeEndpointArn(String endpointArn)
    {
        Utils.saveStringPreference(endpointArn, "LibsynSNSEndpointArn");
    }

    /**
     * Follows the same threading rule as registerWithSNS.
     */
    public void unsubscribeFromShow(final Show show)
    {
        if (Looper.myLooper() == Looper.getMainLooper()) {

            new BGTask().execute(new Closure() {
                @Override
                public void exec() {
                    doUnsubscribeToShow(show);
                }
            });

        } else {
            doUnsubscribeToShow(show);
        }
    }

    /**
     * Needs both a stored subscription ARN and a registered endpoint, and returns quietly without
     * either. On success it clears and saves the show's ARN and broadcasts a show update carrying
     * its destId.
     */
    private void doUnsubscribeToShow(Show show)
    {
        try {
            String subscriptionArn =  show.getSNSSubscriptionArn();
            if (Utils.empty(subscriptionArn))
                return;

            String endpointArn = retrieveEndpointArn();
            if (Utils.empty(endpointArn))
                return;

            UnsubscribeRequest usRequest = new UnsubscribeRequest(show.getSNSSubscriptionArn());
            SNS.unsubscribe(usRequest);

            show.setSNSSubscriptionArn(null);
            ShowManager.get().updateShow(show);
            LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
            Bundle bundle = new Bundle();
            bundle.putLong("destId", show.getDestId());
            broadcast.sendBroadcast(LibsynBroadcast.ACTION_DB_SHOW_UPDATED, bundle);
        }
        catch (Exception e) {
            Log.i(TAG,  "Exception "  + e.getLocalizedMessage());
        }
    }

    public void subscribeToShow(final Show show) {

        // Shows without alerts are dropped before any thread hop; doSubscribeToShow checks again
        // for the resubscribe path.
        if (!show.hasAlerts())
            return;

        if (Looper.myLooper() == Looper.getMainLooper()) {

            new BGTask().execute(new Closure() {
                @Override
                public void exec() {
                    doSubscribeToShow(show);
                }
            });

        } else {
            doSubscribeToShow(show);
        }
    }

    /**
     * Returns early when alerts are off or an ARN is already stored, so repeated calls don't
     * create duplicate subscriptions. A non-empty result ARN is saved to the show and broadcast
     * like an unsubscribe.
     */
    private void doSubscribeToShow(Show show)
    {
        try {

            if (!show.hasAlerts())
                return;

            String subscriptionArn =  show.getSNSSubscriptionArn();
            if (!Utils.empty(subscriptionArn))
                return;

            // The topic is created before the endpoint check, so it exists even when the device
            // has no endpoint yet.
            createSNSTopic(show);

            String endpointArn = retrieveEndpointArn();
            if (Utils.empty(endpointArn))
                return;

            String region = LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region);
            String accountNum = LibsynApp.getContext().getResources().getString(R.string.amazon_account_num);

            // Must match the name used by createSNSTopic. Example: region "us-east-1", account
            // "123" and show id 42 give "arn:aws:sns:us-east-1:123:mobilepush_42".
            String topic = "arn:aws:sns:" + region + ":" + accountNum +  ":mobilepush_" +  show.getShowId();
            SubscribeRequest subRequest = new SubscribeRequest(topic, "application", endpointArn);
            SubscribeResult subResult = SNS.subscribe(subRequest);
            subscriptionArn = subResult.getSubscriptionArn();

            if (!Utils.empty(subscriptionArn)) {
                show.setSNSSubscriptionArn(subscriptionArn);
                ShowManager.get().updateShow(show);
                LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
                Bundle bundle = new Bundle();
                bundle.putLong("destId", show.getDestId());
                broadcast.sendBroadcast(LibsynBroadcast.ACTION_DB_SHOW_UPDATED, bundle);
            }
        }
        catch (Exception e) {
            Log.i(TAG,  "Exception "  + e.getLocalizedMessage());
        }
    }

    /**
     * SNS createTopic returns the existing topic when the name is already taken, so calling this
     * on every subscribe is harmless.
     */
    private void createSNSTopic(Show show)
    {
        CreateTopicRequest ctRequest = new CreateTopicRequest("mobilepush_" + show.getShowId());
        SNS.createTopic(ctRequest);
    }

    /**
     * Runs only the first closure passed to execute and returns no result.
     */
    private class BGTask  extends AsyncTask<Closure, Void, Void> {
        @Override
        protected Void doInBackground(Closure... params) {
            params[0].exec();
            return null;
        }
    }

    /**
     * Returns true if any relevant show has alerts. When a catalog id is configured, the
     * application itself must also have alerts, and only "my shows" are checked. Errors count as
     * disabled.
     */
    public static boolean pushesEnabled()
    {
        try {

            boolean mobileApp = false;
            String catalogId = LibsynApp.getContext().getString(R.string.app_catalog_id);
            // A non-empty catalog id switches on the stricter mobileApp rules below.
            if (!Utils.empty(catalogId))
               mobileApp = true;

            if (mobileApp) {
                Application app = ApplicationManager.get().getApplication();
                if (app == null || !app.hasAlerts())
                    return false;
            }

            ShowDatabase.ShowCursor cursor;
            // With mobileApp only the result of queryMyShows("") is scanned; otherwise all shows
            // are.
            if (mobileApp)
                cursor = ShowManager.get().queryMyShows("");
            else
                cursor = ShowManager.get().getShows();

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Show show = cursor.getShow();
                if (show.hasAlerts()) {
                    // The cursor is closed before the early return as well as after the loop.
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.i(TAG,  "Exception "  + e.getLocalizedMessage());
        }

        return false;
    }
}
