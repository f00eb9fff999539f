/*
 * Describes one playable thing and keeps its saved position in step with the database.
 * playbackStarted starts a 5 second saver that writes the service's progress into the episode row
 * while playing, and playbackStopped stops it and writes a final value. getNextPlaybackItem walks
 * the same destination's episode list to build a neighbour.
 */
package tv.wizzard.podcastapp.Player;

import android.net.Uri;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

/**
 * What the player plays: an episode's media (type 1) or its bonus (type 2), with the list it was
 * started from. Positions are in seconds.
 */
public class PlaybackItem {
    private final int mType;
    private Uri mUri;
    private final long mAssociatedItemId;
    private final boolean mIsAudio;
    private final String mTitle;
    private final String mText;
    private final String mImageUrl;
    private final ListDescriptor mListDescriptor;

    private MediaPlayerService mService;
    private int mLastProgress;
    /**
     * Built at construction, so a PlaybackItem needs a thread with a Looper, because
     * PeriodicHandler's Handler binds to the constructing thread's looper.
     */
    private final PeriodicHandler mSaver = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
        @Override
        public void onPeriodicUpdate() {
            if (mService != null && mService.isPlaying()) savePosition(mService.getProgress());
        }
    });

    public PlaybackItem(int type, Uri uri, long associatedItemId, boolean isAudio, String title,
                        String text, String imageUrl, ListDescriptor listDescriptor) {
        mType = type;
        mUri = uri;
        mAssociatedItemId = associatedItemId;
        mIsAudio = isAudio;
        mTitle = title;
        mText = text;
        mImageUrl = imageUrl;
        mListDescriptor = listDescriptor;
    }

    public int getType() {
        return mType;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

    public long getAssociatedItemId() {
        return mAssociatedItemId;
    }

    public boolean isAudio() {
        return mIsAudio;
    }

    /** The show's title. */
    public String getTitle() {
        return mTitle;
    }

    /** The episode's title. */
    public String getText() {
        return mText;
    }

    public String getStringImageUrl() {
        return mImageUrl;
    }

    public ListDescriptor getListDescriptor() {
        return mListDescriptor;
    }

    public boolean isLocalFile() {
        return mUri != null && "file".equals(mUri.getScheme());
    }

    /**
     * The override when it is 0 or more, else the episode's saved position.
     */
    public int getStartPos(int override, int duration) {
        // For example, an override of 120 starts at 120 seconds, while -1 falls back to the row's
        // last played value, or to 0 when the episode row is gone.
        if (override >= 0) return override;
        Item item = ItemManager.get().getItem(mAssociatedItemId);
        return item == null ? 0 : item.getLastPlayed();
    }

    public void playbackStarted(MediaPlayerService service) {
        mService = service;
        mSaver.startUpdates(5000);
    }

    public void playbackStopped() {
        mSaver.stopUpdates();
        // A paused service gives its current progress; otherwise the last value this item saved is
        // written again.
        if (mService != null) savePosition(mService.isPaused() ? mService.getProgress() : mLastProgress);
    }

    private void savePosition(int seconds) {
        mLastProgress = seconds;
        Item item = ItemManager.get().getItem(mAssociatedItemId);
        // Only media items (type 1) write to the row, and only when the value changed, which skips
        // an update and its broadcast when the position is unchanged.
        if (mType == 1 && item != null && item.getLastPlayed() != seconds) {
            item.setLastPlayed(seconds);
            ItemManager.get().updateItem(item);
        }
    }

    /**
     * The playable neighbour in its list (forward: the next row down), or null.
     */
    public PlaybackItem getNextPlaybackItem(boolean forward, boolean live) {
        if (mListDescriptor == null) return null;
        ShowDatabase.ItemCursor c = ItemManager.get().queryItems(mListDescriptor.getDestId());
        try {
            // The whole list, newest first, is scanned for this episode's row. pos stays -1 when
            // the episode has left the list, and then there is no neighbour.
            int pos = -1;
            for (int i = 0; c.moveToPosition(i); i++) {
                if (c.getItem().getItemId() == mAssociatedItemId) pos = i;
            }
            if (pos < 0) return null;
            // Forward steps to older rows, passing over rows that are locked or are neither audio
            // nor video. In [A, B, C], newest first, moving forward from B gives C and moving
            // backward gives A.
            for (int i = pos + (forward ? 1 : -1); c.moveToPosition(i); i += forward ? 1 : -1) {
                Item item = c.getItem();
                String fileClass = item.getFileClass();
                if ((fileClass.equals("audio") || fileClass.equals("video")) && !item.locked()) {
                    // The neighbour keeps this item's show title and list descriptor.
                    return new PlaybackItem(1, item.getPlaybackUri(), item.getItemId(),
                            fileClass.equals("audio"), mTitle, item.getTitle(), item.getThumb(), mListDescriptor);
                }
            }
            return null;
        } finally {
            c.close();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaybackItem)) return false;
        PlaybackItem other = (PlaybackItem) o;
        // Uri and titles are ignored, so items for the same episode still compare equal after
        // setUri. hashCode uses the same two fields.
        return mType == other.mType && mAssociatedItemId == other.mAssociatedItemId;
    }

    @Override
    public int hashCode() {
        return (int) mAssociatedItemId * 31 + mType;
    }
}
