/*
 * Builds the detail screen for one episode item. newInstance picks a subclass by the item's file
 * class, and onCreate loads the item and its show and clears the item's new flag. onCreateView
 * binds the views, wires the comment, bonus and share buttons and sets up a header image that
 * collapses as the content scrolls, then fills the screen through updateDisplay. Two broadcast
 * receivers live from onCreate to onDestroy; when the database changes they reload mItem and
 * redraw only the dynamic widgets (premium, download, favorite). Subclasses supply the layout
 * resource and the activity title text.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynMediaFragment;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.CustomDetailsLayout;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;
import tv.wizzard.podcastapp.Widgets.LibsynSmallButton;
import tv.wizzard.podcastapp.Widgets.LibsynSmallDownloadButton;
import tv.wizzard.podcastapp.Widgets.ObservableScrollView;
import tv.wizzard.podcastapp.Widgets.ScrollViewListener;
import tv.wizzard.podcastapp.Widgets.WebTextView;

/**
 * Abstract base for the audio, video, pdf and text detail fragments. It listens to its scroll view
 * so that it can resize the image header.
 */
public abstract class ItemDetailFragment extends LibsynMediaFragment implements ScrollViewListener{
    private static final String TAG = "ItemDetailFragment";
    /**
     * Argument keys. The element id is stored as a serialized Long, and a value of 0 means no
     * item. In that case onCreate reads the show id key instead.
     */
    public static final String EXTRA_LIST_ELEMENT_ID = "tv.wizzard.podcastapp.list_element_id";
    public static final String EXTRA_LIST_SHOW_ID = "tv.wizzard.podcastapp.list_show_id";
    public static final String EXTRA_LIST_POSITION = "tv.wizzard.podcastapp.list_position";

    private LibsynShareManager mShareManager;

    protected Item mItem;
    protected Show mShow;

    protected LibsynImageView mImageView;
    private TextView mTextView;
    protected TextView mTitle;
    private WebTextView mDescription;

    protected ViewGroup mRootContainer;

    protected LibsynSmallButton mCommentButton;
    protected LibsynSmallButton mShareButton;
    protected LibsynSmallButton mBonusButton;
    private LibsynSmallButton mFavoriteButton;
    private LibsynSmallDownloadButton mDownloadButton;
    private LibsynInfoButton mPremiumButton;

    private CustomDetailsLayout mImageContainer;
    private ObservableScrollView mScrollView;
    private View mSpacer, mActionBarSpacer;
    /**
     * Tallest image container height seen so far. It never shrinks, and onScrollChanged subtracts
     * the scroll offset from it.
     */
    private int mSpacerHeight;

    /**
     * Returns null when the id is 0 or no stored item has it. Otherwise the file class chooses the
     * subclass: "audio", "video" and "pdf" each map to their own fragment, and any other value
     * falls through to the text fragment. The argument bundle is built before these checks but is
     * only attached to a fragment that is returned.
     */
    public static ItemDetailFragment newInstance (long listElementId) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_LIST_ELEMENT_ID, listElementId);

        if (listElementId == 0) return null;
        Item item = ItemManager.get().getItem(listElementId);
        if (item == null) return null;

        if(item.getFileClass().equals("audio")) {
            AudioItemDetailFragment fragment = new AudioItemDetailFragment();
            fragment.setArguments(args);
            return fragment;
        }
        else if(item.getFileClass().equals("video")) {
            VideoItemDetailFragment fragment = new VideoItemDetailFragment();
            fragment.setArguments(args);
            return fragment;
        }
        else if(item.getFileClass().equals("pdf"))
        {
            PdfItemDetailFragment fragment = new PdfItemDetailFragment();
            fragment.setArguments(args);
            return fragment;
        }
        else
        {
            TextItemDetailFragment fragment  = new TextItemDetailFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    protected Item loadItem (long id) {
        return ItemManager.get().getItem(id);
    }

    private Show loadShow (long id) {
        return ShowManager.get().getShow(id);
    }

    /**
     * Unboxes the Long that newInstance stored, so the arguments must carry this key.
     */
    public long getItemId() {
        return (Long)getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Reads the same Long as getItemId, but only after confirming the arguments bundle
            // exists.
            long id = (Long)getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
            if (id != 0) {
                mItem = loadItem(id);
                // loadItem returns null for an id with no stored item; mItem and mShow then stay
                // null.
                if (mItem != null) {
                    mShow = loadShow(mItem.getDestId());
                    // Opening the detail marks the item as seen and writes that back through
                    // ItemManager right away.
                    mItem.setIsNew(false);
                    ItemManager.get().updateItem(mItem);
                }
            }
            else {
                // Show-only mode: mItem stays null, so updateDisplay runs but fills no widget.
                mShow = loadShow((Long)getArguments().getSerializable(EXTRA_LIST_SHOW_ID));
            }
        }
        else {
            mItem = null;
            mShow = null;
        }

        // Both receivers go on the application context with the private broadcast permission, so
        // only senders holding that permission reach them. With no handler given, onReceive runs
        // on the main thread. Each registration here pairs with one unregister in onDestroy.
        IntentFilter filter = new IntentFilter (LibsynBroadcast.ACTION_DB_ITEM_UPDATED);
        LibsynApp.getContext().registerReceiver(mOnDbItemUpdatedNotification, filter,
                LibsynBroadcast.PERM_PRIVATE, null);
        filter = new IntentFilter(LibsynBroadcast.ACTION_DB_UPDATE_COMPLETE);
        LibsynApp.getContext().registerReceiver (mOnDbUpdateCompleteNotification, filter,
                LibsynBroadcast.PERM_PRIVATE, null);
    }

    @Override
    protected void serviceBound () {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers are always registered in onCreate, so both can be unregistered here
        // without checks.
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbItemUpdatedNotification);
    }

    protected abstract int getLayoutResId ();

    private BroadcastReceiver mOnDbItemUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // A missing extra reads as 0 and is ignored. So are broadcasts about other items.
            long id = i.getLongExtra("itemId", 0);
            if (mItem == null || id == 0 || id != mItem.getItemId()) return;
            mItem = loadItem(id);
            updateDynamicWidgets();
        }
    };
    /**
     * Fires after a bulk database update that does not name one item. It re-reads the current item
     * by id and keeps the old copy if the reload finds nothing.
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive (Context c, Intent i) {
            if (mItem == null) return;
            Item tempItem = loadItem (mItem.getItemId());
            if (tempItem != null) {
                mItem = tempItem;
                updateDynamicWidgets();
            }
        }
    };

    protected abstract String getFragmentTitleText ();

    /**
     * Shrinks the header as the content scrolls. For example, with a 600 px spacer and a scroll
     * offset of 200, the container is asked for 400 px.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
        if (mImageContainer != null) {
            mImageContainer.setRequestedHeight(mSpacerHeight - t);
            mImageContainer.requestLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        // The view is not attached here. The parent is kept only so that its height can be
        // measured in the layout listener and used as a fallback anchor for the bonus popup.
        View v = inflater.inflate(getLayoutResId(), parent, false);
        mRootContainer = parent;

        // Subclass layouts may omit any of these views, so findViewById can return null. Most
        // later code checks for that before use.
        mTextView = (TextView)v.findViewById(R.id.textView);
        mTitle = (TextView)v.findViewById(R.id.itemTitle);
        mImageView = (LibsynImageView)v.findViewById(R.id.itemImage);
        mDescription = (WebTextView)v.findViewById(R.id.itemDescription);
        mFavoriteButton = (LibsynSmallButton)v.findViewById(R.id.favoriteButton);
        mDownloadButton = (LibsynSmallDownloadButton)v.findViewById(R.id.downloadButton);
        mCommentButton = (LibsynSmallButton)v.findViewById(R.id.commentButton);
        mBonusButton = (LibsynSmallButton)v.findViewById(R.id.bonusButton);
        mShareButton = (LibsynSmallButton)v.findViewById(R.id.shareButton);
        mPremiumButton = (LibsynInfoButton)v.findViewById(R.id.premiumButton);
        mSpacer = v.findViewById(R.id.descriptionSpacer);
        mImageContainer = (CustomDetailsLayout)v.findViewById(R.id.imageContainer);
        mScrollView = (ObservableScrollView)v.findViewById(R.id.observableScrollview);
        if (mScrollView != null) mScrollView.setScrollViewListener(this);

        // With no image header, the spacer collapses to zero height so the content starts at the
        // top.
        if (mImageContainer == null) {
            if (mSpacer != null) {
                ViewGroup.LayoutParams params = mSpacer.getLayoutParams();
                params.height = 0;
                mSpacer.setLayoutParams(params);
            }
        }
        else {
            // Runs on every layout pass. The spacer grows to match the tallest image container so
            // the content begins below the header. The description is kept at least as tall as the
            // root height minus the container's minimum height. Example: a 1000 px root and a 200
            // px minimum force the description to at least 800 px, so the page can scroll far
            // enough to collapse the header.
            mSpacer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout () {
                    ViewGroup.LayoutParams params = mSpacer.getLayoutParams();
                    if (mImageContainer.getHeight() > mSpacerHeight) {
                        mSpacerHeight = mImageContainer.getHeight();
                        params.height = mSpacerHeight;
                        mSpacer.setLayoutParams(params);
                    }
                    int margins = mRootContainer.getHeight() - mImageContainer.getMinLayoutHeight();
                    ViewGroup.LayoutParams textParams = mDescription.getLayoutParams();
                    if (mDescription.getHeight() < margins) {
                        textParams.height = margins;
                        mDescription.setLayoutParams(textParams);
                    }
                }
            });
        }

        // The button is hidden for locked items or items without a comment URL, but its listener
        // is still attached. onResume undoes the invert by calling restoreBitmap.
        if (mCommentButton != null && mItem != null) {
            if (mItem.locked() || Utils.empty(mItem.getCommentUrl())) {
                mCommentButton.setVisibility(View.GONE);
            }
            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCommentButton.invert();
                    Intent i = new Intent(getActivity(), CommentActivity.class);
                    i.setData (Uri.parse(mItem.getCommentUrl()));
                    i.putExtra ("comment_title", mItem.getTitle());
                    startActivity (i);
                }
            });
        }

        // Hidden when the item is locked, or when the bonus, pdf and wallpaper fields are all
        // empty. Any one of the three keeps it visible.
        if (mBonusButton != null && mItem != null) {
            if (mItem.locked() || (Utils.empty(mItem.getBonus()) &&
                    Utils.empty(mItem.getPdf()) && Utils.empty(mItem.getWallpaper()))) {
                mBonusButton.setVisibility(View.GONE);
            }
            mBonusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LibsynApp.getContext().getResources().getColor(R.color.accent);
                    mBonusButton.invert();

                    // The top of the visible display frame is taken as the status bar height.
                    Rect statusBarRect = new Rect();
                    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarRect);

                    int statusBarHeight = statusBarRect.top;
                    int[] location = new int[2];
                    View attachView = mScrollView;
                    if (attachView == null) attachView = mRootContainer;
                    // Measures the scroll view, or the root container if there is none, in screen
                    // coordinates. Its left, top, width and height go to BonusActivity as the
                    // floating_* extras. The top is shifted up by the status bar: a view at screen
                    // y 300 under a 72 px bar is sent as 228.
                    attachView.getLocationOnScreen (location);
                    Intent i = new Intent(getActivity(), BonusActivity.class);
                    i.putExtra ("tv.wizzard.podcastapp.info_item_id", mItem.getItemId());
                    i.putExtra ("tv.wizzard.podcastapp.floating_left", location[0]);
                    i.putExtra ("tv.wizzard.podcastapp.floating_top", location[1] - statusBarHeight);
                    i.putExtra ("tv.wizzard.podcastapp.floating_width", attachView.getWidth());
                    i.putExtra ("tv.wizzard.podcastapp.floating_height", attachView.getHeight());
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.fastfadein, 0);
                }
            });
        }

        // The is_private string resource set to "1" removes sharing entirely. Any other value
        // allows sharing for unlocked items.
        if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
            if (mShareButton != null) mShareButton.setVisibility(View.GONE);
        }
        else {
            if (mShareButton != null && mItem != null) {
                if (mItem.locked()) mShareButton.setVisibility(View.GONE);
                mShareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The quoted title is capped. A 60-character title becomes 62 characters
                        // with its quotes, is cut to the first 47 (the opening quote plus 46 title
                        // characters), and gets `..."` appended, for 51 characters in all.
                        String title = "\"" + mItem.getTitle() + "\"";
                        if (title.length() > 50) title = title.substring(0, 47) + "...\"";
                        String messageText = "Check out " + title;
                        // The item permalink is preferred, then the show website. If both are
                        // empty, the message has no link.
                        if (!Utils.empty(mItem.getPermalink())) messageText += " via web: " + mItem.getPermalink();
                        else if (!Utils.empty(mShow.getWebsite())) messageText += " via web: " + mShow.getWebsite();
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        startActivity(Intent.createChooser(shareIntent, "Share " + mItem.getTitle()));
                    }
                });
            }
        }

        updateDisplay();

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Notifies the share manager, if one is held, and drops the reference.
        if (mShareManager != null) {
            mShareManager.activityStopping();
            mShareManager = null;
        }
    }

    @Override
    public void onResume () {
        super.onResume();
        // Restores the button images that invert changed when these buttons launched their
        // activities.
        if (mBonusButton != null) mBonusButton.restoreBitmap();
        if (mCommentButton != null) mCommentButton.restoreBitmap();
        checkTitleUpdate();
    }

    /**
     * The title changes only when this fragment is both visible and resumed and its show mixes
     * media types. It is called from onResume and from setUserVisibleHint, so in a pager the title
     * follows whichever page ends up current. The 100 ms delayed post runs later on the current
     * thread's looper, and getActivity is checked again because the fragment may have detached in
     * the meantime.
     */
    private void checkTitleUpdate () {
        if (getUserVisibleHint() && isResumed() && mShow != null && mShow.hasMultipleMediaTypes()) {
            (new Handler()).postDelayed (new Runnable() {
                @Override
                public void run () {
                    String titleText = getFragmentTitleText();
                    if (titleText != null) {
                        Activity parent = getActivity();
                        if (parent != null) parent.setTitle(titleText);
                    }
                }
            }, 100);
        }
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint (isVisibleToUser);
        checkTitleUpdate();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.spacer, menu);

        // The spacer menu item's action view carries the view that gets resized here.
        mActionBarSpacer = menu.findItem (R.id.menu_spacer).getActionView().findViewById(R.id.spacer_view);
        Activity a = FragmentUtils.getParent(this, null);
        // Inside the pager or the standalone detail activity, the spacer takes zero width.
        if (a instanceof ItemPagerActivity || a instanceof ItemDetailActivity) {
            mActionBarSpacer.setLayoutParams(new RelativeLayout.LayoutParams (0, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    View parent = getView();
                    if (parent != null) {
                        int width = parent.getWidth();
                        mActionBarSpacer.setLayoutParams(new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
            }, 0);
        }
    }

    /**
     * Runs on first display and again on every database broadcast for this item. Each run re-reads
     * the item's state and re-attaches the click callbacks, so they always see the current mItem.
     */
    protected void updateDynamicWidgets() {

        if(mPremiumButton != null && mItem != null) {
            if (mItem.locked()) {
                mPremiumButton.setVisibility(View.VISIBLE);
            }
            else {
                mPremiumButton.setVisibility(View.GONE);
            }
            // The callback always returns false, so the button's checked state never changes. It
            // starts one of three flows. If the app has no fixed destination id and the show is
            // not installed (install position below 0), it asks to add the show, then installs it
            // and opens login. If the user is already logged in, it offers to resend the
            // activation email. Otherwise it opens login directly.
            mPremiumButton.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
                public boolean allowCheckChange(boolean checked) {
                    if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)) && mShow.getInstallPosition() < 0) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Add to My Shows")
                                .setMessage("This will add \"" + mShow.getTitle() + "\" to My Shows\n\nDo you still want to continue?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mShow.installShow(getActivity());
                                        Intent i = new Intent (getActivity(), LoginActivity.class);
                                        i.putExtra (LoginActivity.DEST_ID, mItem.getDestId() + "");
                                        getActivity().startActivity(i);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                    else if (LoginFragment.isLoggedIn()) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("No Access")
                                .setMessage("This account does not have premium access activated.  Click \"Resend\" for activation instructions")
                                .setPositiveButton("Resend", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        (new MobileBackend()).sendRegistration(LoginFragment.getLoginEmail(), "" + mShow.getDestId());
                                        Bundle b = new Bundle();
                                        b.putString("title", "Resend Requested");
                                        b.putString("message", "Please check " + LoginFragment.getLoginEmail() + " for registration email.");
                                        (new LibsynBroadcast(LibsynApp.getContext())).sendBroadcast(LibsynBroadcast.ACTION_SYSTEM_MESSAGE, b);
                                    }
                                })
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                    else {
                        Intent i = new Intent (getActivity(), LoginActivity.class);
                        i.putExtra (LoginActivity.DEST_ID, mItem.getDestId() + "");
                        getActivity().startActivity(i);
                    }
                    return false;
                }
            });
        }

        if(mDownloadButton != null && mItem != null) {
            // Locked items that are not downloaded hide the button. Otherwise only audio, video
            // and pdf items show it, so a locked audio item that is already downloaded still shows
            // the button.
            boolean isDownloaded = !Utils.empty(mItem.getDownloaded());
            String fileClass = mItem.getFileClass();
            if (mItem.locked() && !isDownloaded) {
                mDownloadButton.setVisibility(View.GONE);
            }
            else if (fileClass.equals("audio") || fileClass.equals("video") || fileClass.equals("pdf")) {
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setItem(mItem);
            }
            else {
                mDownloadButton.setVisibility(View.GONE);
            }
        }

        if(mFavoriteButton != null && mItem != null) {
            if (!mItem.locked()) {
                mFavoriteButton.setVisibility(View.VISIBLE);
                // The star icon reflects the favorite state at the time of the last update.
                if (mItem.isStar()) {
                    mFavoriteButton.setImageResource(R.drawable.ic_star_filled);
                }
                else {
                    mFavoriteButton.setImageResource(R.drawable.ic_star);
                }
                mFavoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When askToggle returns true, the toggle happens at once. Otherwise it
                        // happens only if the yes callback runs. Both paths flip the item's
                        // current star state.
                        if (FavoritesManager.get().askToggle(getActivity(), mItem.isStar(), mItem, new FavoritesManager.yesToggleListener() {
                            @Override
                            public void askToggleYes() {
                                FavoritesManager.get().toggleFavorites(!mItem.isStar(), mItem);
                            }
                        })) {
                            FavoritesManager.get().toggleFavorites(!mItem.isStar(), mItem);
                        }
                    }
                });
            }
            else {
                mFavoriteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the fields that do not change with download or lock state. It runs from updateDisplay,
     * not from the database receivers.
     */
    protected void updateStaticWidgets() {
        if(mItem != null) {

            if(mTitle != null) {
                Log.i(TAG, "updating title to " + mItem.getTitle());
                mTitle.setText(mItem.getTitle());
            }

            if(mDescription != null) {
                // Integer.MAX_VALUE lifts any line limit so the full body shows inside the scroll
                // view.
                mDescription.setHTMLText(mItem.getBodyDirty());
                mDescription.setMaxLines(Integer.MAX_VALUE);
            }

            // When the item has no thumbnail, the show's image URL is used. If both are empty, no
            // image load is started.
            String imageUrl = mItem.getThumb();
            if (Utils.empty (imageUrl) && mShow != null) {
                imageUrl = mShow.getUrl();
            }

            if(mImageView != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name is unique per item id. The check guards
                    // setTransitionName, which needs Lollipop or later.
                    mImageView.setTransitionName("TransitionImage" + mItem.getItemId());
                }

                if (!Utils.empty(imageUrl)) {
                    // Requests a 750 by 750 image, passing the launcher icon for both drawable
                    // arguments.
                    mImageView.imageLoadUrl(getActivity(), imageUrl, 750, 750, R.drawable.ic_launcher, R.drawable.ic_launcher);
                }
            }

            if(mTextView != null)
                mTextView.setText(mItem.getReleased());
        }
    }

    protected void updateDisplay() {
        // Returns early only when both are null. With a show but no item, the two update calls
        // still run, but each of them checks mItem and changes nothing.
        if (mItem == null && mShow == null) return;
        updateStaticWidgets();
        updateDynamicWidgets();
    }
}
