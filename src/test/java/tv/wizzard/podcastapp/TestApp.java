package tv.wizzard.podcastapp;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app as the tests start it: the SNS and Cognito stand-in is up before the app registers for
 * pushes, background tasks run to their end in turn, and the app's singletons start afresh for
 * each test.
 */
public class TestApp extends LibsynApp {
    @Override
    public void onCreate() {
        // AsyncTask work runs on the calling thread, so each task finishes before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AndroidSystem.reset();
        // Must come before super.onCreate, which registers for pushes.
        AndroidSystem.sns();
        super.onCreate();
    }
}
