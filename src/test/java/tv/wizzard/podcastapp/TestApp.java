package tv.wizzard.podcastapp;

/**
 * The app as the tests start it: the SNS and Cognito stand-in is up before the app registers for
 * pushes, and the app's singletons start afresh for each test.
 */
public class TestApp extends LibsynApp {
    @Override
    public void onCreate() {
        AndroidSystem.reset();
        AndroidSystem.sns();
        super.onCreate();
    }
}
