package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Downloads the episode's media into the app's storage, so that it plays from the file; pressed
 * again, deletes the file.
 */
public class LibsynSmallDownloadButton extends LibsynSmallButton implements View.OnClickListener {
    private Item mItem;
    private boolean mBusy;

    public LibsynSmallDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setItem(Item item) {
        mItem = item;
        setImageResource(Utils.empty(item.getDownloaded()) ? R.drawable.ic_download : R.drawable.ic_downloaded);
    }

    @Override
    public void onClick(View view) {
        if (mItem == null || mBusy) return;
        final Item item = mItem;
        if (!Utils.empty(item.getDownloaded())) {
            new File(item.getDownloaded()).delete();
            item.setDownloaded(null);
            ItemManager.get().updateItem(item);
            return;
        }
        if (Utils.empty(item.getUrl())) return;
        mBusy = true;
        final File file = new File(new File(getContext().getFilesDir(), "downloads"), item.getItemId() + ".media");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    file.getParentFile().mkdirs();
                    try (InputStream in = new URL(item.getUrl()).openStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    item.setDownloaded(file.getAbsolutePath());
                    ItemManager.get().updateItem(item);
                } catch (Exception e) {
                    file.delete();
                    Log.i("Download", "failed: " + e);
                }
                mBusy = false;
            }
        }).start();
    }
}
