/*
 * Binds item rows from a cursor into list_row views, building an Item for each row. It also offers
 * lookups by position and by item id for the list screens. Those lookups move the same shared
 * cursor that bindView reads.
 */
package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * The episode rows of a list.
 */
public class LibsynCursorAdapter extends CursorAdapter {

    public LibsynCursorAdapter(Context context, Cursor c) {
        // Flags 0 means no auto-requery and no content observer, so new data arrives only through
        // refill.
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_row, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Item item = new Item(cursor);
        ((TextView) view.findViewById(R.id.rowTitle)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.rowDate)).setText(item.getReleased());
        LibsynImageView image = (LibsynImageView) view.findViewById(R.id.rowImage);
        // The item id makes each row's transition name unique, so it can be paired with the detail
        // view's image.
        image.setTransitionName("TransitionImage" + item.getItemId());
        // Without a thumbnail, no image load is started.
        if (!Utils.empty(item.getThumb())) {
            image.imageLoadUrl(context, item.getThumb(), 150, 150, R.drawable.ic_launcher, R.drawable.ic_launcher);
        }
    }

    /**
     * Episode rows have no edit mode of their own (only reorderable lists do); the rows are redrawn.
     */
    public void setEditMode(boolean editMode) {
        notifyDataSetChanged();
    }

    public Object getObjectAtPosition(int position) {
        Cursor c = getCursor();
        // Null when no cursor is set or the position is outside 0..count-1.
        if (c == null || !c.moveToPosition(position)) return null;
        return new Item(c);
    }

    public View extractTransitionViewFromView(View view) {
        return view == null ? null : view.findViewById(R.id.rowImage);
    }

    /**
     * The row of the element with that id, or -1 when it is not in the list.
     */
    public int getPositionWithLibsynId(long libsynId) {
        Cursor c = getCursor();
        if (c == null) return -1;
        // Scans linearly from row 0; moveToPosition returns false past the last row, which ends
        // the loop.
        for (int i = 0; c.moveToPosition(i); i++) {
            if (c.getLong(c.getColumnIndexOrThrow("item_id")) == libsynId) return i;
        }
        return -1;
    }

    public void refill(Cursor c) {
        // changeCursor closes the previous cursor.
        changeCursor(c);
    }
}
