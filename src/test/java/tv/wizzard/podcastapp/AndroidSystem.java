package tv.wizzard.podcastapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.BackendStub;
import stubs.SnsStub;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

/**
 * Plays the parts of Android and the servers that Robolectric leaves out: it runs the services the
 * app starts and binds, hands media-session transport controls to the session, and starts the
 * stand-ins of stubs/.
 */
public class AndroidSystem {
    private static SnsStub sSns;
    private static MediaPlayerService sMedia;
    private static int sStartId;

    public static SnsStub sns() {
        try {
            if (sSns == null) sSns = new SnsStub("us-east-1", "000000000000");
            return sSns;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend stand-in at the backend setting's address, serving a copy of stubs/data. */
    public static BackendStub backend(Path data) throws Exception {
        return new BackendStub(data, 8089);
    }

    public static Path copyOfSampleData() throws Exception {
        Path dir = Files.createTempDirectory("backend");
        Path from = new File("stubs/data").toPath();
        try (var files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, dir.resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    static void reset() {
        sMedia = null;
        setStatic(ShowDatabase.class, "sDatabase");
        setStatic(SNSManager.class, "sSNSManager");
        MediaSessionShadow.sCallback = null;
        MediaSessionShadow.sState = null;
    }

    private static void setStatic(Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static MediaPlayerService media() {
        if (sMedia == null) {
            sMedia = Robolectric.buildService(MediaPlayerService.class).create().get();
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MediaPlayerService.class), sMedia.onBind(null));
        }
        return sMedia;
    }

    /** Runs every service start the app asked for, in order. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String cls = i.getComponent().getClassName();
            if (cls.equals(BackendService.class.getName())) {
                BackendService svc = Robolectric.buildService(BackendService.class, i).create().get();
                Method m = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                m.setAccessible(true);
                m.invoke(svc, i);
            } else if (cls.equals(MediaPlayerService.class.getName())) {
                media().onStartCommand(i, 0, ++sStartId);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background loads finish), 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }

    /**
     * The system's media session service: transport controls reach the session's callback, and
     * the system controls show the state the session gives.
     */
    @Implements(MediaSession.class)
    public static class MediaSessionShadow {
        public static MediaSession.Callback sCallback;
        public static PlaybackState sState;

        @Implementation
        protected void setCallback(MediaSession.Callback callback) {
            sCallback = callback;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            sState = state;
        }
    }

    /** The device's player keeps its playback parameters and display; Robolectric's native stand-in has none. */
    @Implements(MediaPlayer.class)
    public static class MediaPlayerShadow extends ShadowMediaPlayer {
        private PlaybackParams mParams = new PlaybackParams();
        public SurfaceHolder mDisplay;

        @Implementation
        protected void setDisplay(SurfaceHolder display) {
            mDisplay = display;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return mParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            mParams = params;
        }
    }

    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class TransportControlsShadow {
        @Implementation
        protected void play() {
            MediaSessionShadow.sCallback.onPlay();
        }

        @Implementation
        protected void pause() {
            MediaSessionShadow.sCallback.onPause();
        }

        @Implementation
        protected void skipToNext() {
            MediaSessionShadow.sCallback.onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            MediaSessionShadow.sCallback.onSkipToPrevious();
        }

        @Implementation
        protected void seekTo(long pos) {
            MediaSessionShadow.sCallback.onSeekTo(pos);
        }
    }
}
