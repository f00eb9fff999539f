package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * An episode's extras (bonus media, PDF, wallpaper), floating over the area of the detail screen.
 */
public class BonusActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Item item = ItemManager.get().getItem(in.getLongExtra("tv.wizzard.podcastapp.info_item_id", 0));
        if (item == null) {
            finish();
            return;
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = in.getIntExtra("tv.wizzard.podcastapp.floating_left", 0);
        lp.y = in.getIntExtra("tv.wizzard.podcastapp.floating_top", 0);
        lp.width = in.getIntExtra("tv.wizzard.podcastapp.floating_width", WindowManager.LayoutParams.MATCH_PARENT);
        lp.height = in.getIntExtra("tv.wizzard.podcastapp.floating_height", WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setAttributes(lp);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(android.R.color.white);
        addLink(layout, "Bonus", item.getBonus());
        addLink(layout, "PDF", item.getPdf());
        if (!Utils.empty(item.getWallpaper())) {
            LibsynImageView wallpaper = new LibsynImageView(this, null);
            layout.addView(wallpaper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            wallpaper.imageLoadUrl(this, item.getWallpaper(), 1024, 1024, R.drawable.ic_launcher, R.drawable.ic_launcher);
        }
        setContentView(layout);
    }

    private void addLink(LinearLayout layout, String label, final String url) {
        if (Utils.empty(url)) return;
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        layout.addView(button);
    }
}
