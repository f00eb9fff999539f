/*
 * Runs the main catalog screen. It finds a destination id, either from a string resource or from
 * the ListDescriptor it was launched with. It shows an item list in the left container, a right
 * pane used only on landscape tablets, and a sliding now-playing panel. A Show for that
 * destination is loaded in the background by a loader, with delayed retries. Each loaded show is
 * pushed to the fragments that implement showUpdatedCallback. A receiver registered in onCreate
 * and removed in onDestroy reloads the show when the database reports an update for this
 * destination. mDestId, set by initShow, is shared by the login check and the loader.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.reflect.Method;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.ShowLoader;
import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

public class CatalogMainActivity extends LibsynActionBarActivity implements MainFragment.Callbacks, NowPlayingFragment.OnNowPlayingCancelledListener{

    private static final String TAG = "CatalogMainActivity";

    public static final String EXTRA_LIST_DESCRIPTOR = "tv.wizzard.android.list_descriptor";
    private final static String ARG_DEST_ID = "DEST_ID";
    private CharSequence mTitle;
    private CharSequence mSuperscript;
    private String mTitleImage;
    private FrameLayout mRightContainer;
    protected LibsynImageView mBackgroundImage;
    protected Show mShow;

    /**
     * Fragments receive the show through this only if they sit in the right container or carry a
     * tag from "0" to "19".
     */
    public interface showUpdatedCallback {
        public void onShowUpdated(Show show);
    }

    public interface ShownCallback {
        public void onFragmentShown();
    }

    /**
     * Counts null results from the loader. Once the count passes 10 it goes back to 0 and no
     * further retry is scheduled.
     */
    protected int mRetryCount = 0;

    private SlidingUpPanelLayout mSlidingLayout;

    public interface screenShot {
        void doScreenshot();
    }

    @Override
    public void onNowPlayingCancelled() {
        // A panel height of zero hides the collapsed strip, so the panel stays hidden until
        // something resizes it.
        mSlidingLayout.setPanelHeight(0);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }


    /**
     * The login check runs on every show-update broadcast. The show is reloaded only when the
     * broadcast's destId matches the current show.
     */
    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            checkPrivatePremium();
            long destId = intent.getLongExtra("destId", -1);
            if (mShow != null && destId == mShow.getDestId()){
                Log.i(TAG, "show updated");
                bgLoadShow();
            }
        }

    };
    
	/**
	 * Protected so that subclasses can inflate another layout. The views looked up in onCreate may
	 * then be absent and come back null.
	 */
	protected int getLayoutResId() {
        return R.layout.activity_catalog_main;
    }

    /**
     * Runs at most once per instance, because it returns as soon as mShow is set. A non-empty
     * app_dest_id resource takes precedence over the intent's descriptor. With neither, the id
     * stays 0.
     */
    protected void initShow() {
        if (mShow != null) {
            return;
        }

        // get the DEST_ID
        long destId = 0;
        if (!Utils.empty(getResources().getString(R.string.app_dest_id))) {
            // The resource must hold a decimal integer within int range, or parseInt throws
            // NumberFormatException.
            destId = Integer.parseInt(getResources().getString(R.string.app_dest_id));
        } else{
            ListDescriptor listDescriptor = getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR); 
            if (listDescriptor != null) {
                destId = listDescriptor.getDestId();
            } 
        }
        
        // Set before the early return, so the login intent and bgLoadShow still see 0 or 1.
        // bgLoadShow itself skips 0 and -1.
        mDestId = destId;
        // 0 and 1 carry no show to load
        if (destId == 0 || destId == 1){
            return;
        }
        // The show is read synchronously first so the background can be chosen in onCreate.
        // bgLoadShow then fetches it again through the loader.
        mShow = ShowManager.get().getShow(destId);
        bgLoadShow();

        if (mShow != null && mShow.hasAlerts()) {
            // SNS registration happens only for shows with alerts, and only when no catalog id is
            // configured.
            if (Utils.empty(LibsynApp.getContext().getString(R.string.app_catalog_id))) {
                SNSManager.get().registerWithSNS();
            }
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before the background is chosen further down, since that choice reads mShow.
        initShow();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ListDescriptor listDescriptor = getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR);
        // A fragment left under tag "0" from a previous instance is removed and replaced. This
        // keeps exactly one list fragment carrying the current descriptor.
        if (listDescriptor != null){
            Fragment startingFragment = fm.findFragmentByTag(Integer.toString(0));
            if (startingFragment != null) {
                ft.remove(startingFragment);
                startingFragment = null;
            }
            if (startingFragment == null) {
                startingFragment = ItemListMainFragment.newInstance(ItemListMainFragment.class, 0);

                // Arguments set by newInstance are kept, and the descriptor is added beside them.
                Bundle args = startingFragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putParcelable("tv.wizzard.podcastapp.fragment_user_object", listDescriptor);
                startingFragment.setArguments(args);
                // Tag "0" is also among the tags the loader callback scans for
                // showUpdatedCallback.
                ft.add(R.id.leftContainer, startingFragment, Integer.toString(0));
            }

        }
		// The transaction is committed only after this layout exists, so leftContainer and
		// nowPlayingContainerMain can be resolved.
		setContentView(getLayoutResId());
		mRightContainer = (FrameLayout)findViewById(R.id.rightContainer);
        mBackgroundImage = (LibsynImageView)findViewById(R.id.backgroundImage);
        // The image view is handed over before any background URL is set.
        BgImageManager.get().setImageView(mBackgroundImage);

        IntentFilter intentFilter = new IntentFilter(LibsynBroadcast.ACTION_DB_SHOW_UPDATED);
        // Registered on the application context with PERM_PRIVATE, so only senders holding that
        // permission reach it. The same context must be used to unregister in onDestroy.
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification,
                intentFilter, LibsynBroadcast.PERM_PRIVATE, null);

        // The now-playing fragment and panel listener are set up only when no fragment is in that
        // container yet; the panel itself is looked up after recreation too.
        mSlidingLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
        if (fm.findFragmentById(R.id.nowPlayingContainerMain) == null){
            NowPlayingFragment nowPlayingFragment = new NowPlayingFragment();
            ft.add(R.id.nowPlayingContainerMain, nowPlayingFragment);
            if(mSlidingLayout!=null){
                // Only expand and collapse are forwarded to the now-playing fragment. The other
                // panel events do nothing.
                mSlidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {

                    }

                    @Override
                    public void onPanelExpanded(View panel) {
                        nowPlayingFragment.expanded();
                    }

                    @Override
                    public void onPanelCollapsed(View panel) {
                        nowPlayingFragment.collapsed();
                    }

                    @Override
                    public void onPanelAnchored(View panel) {

                    }

                    @Override
                    public void onPanelHidden(View view) {

                    }


                });
            }
        }

        ft.commit();

        // A show background wins. A show with an empty background URL falls back to the
        // application's background.
        if (mShow != null && mBackgroundImage != null && !Utils.empty(mShow.getBgUrl())){
            BgImageManager.get().setBgUrl(mShow.getBgUrl());
        }else {
        	Application application = ApplicationManager.get().getApplication();
        	if (application != null){
        	    BgImageManager.get().setBgUrl(application.getBgUrl());
        	}

        }
		// mTitle and mTitleImage are set only through onSectionAttached. The custom action bar
		// view is installed only if a fragment already reported a section; restoreActionBar fills
		// it in.
		if (mTitle != null || mTitleImage != null){
		    getSupportActionBar().setDisplayShowCustomEnabled(true);
		    getSupportActionBar().setCustomView(R.layout.actionbar);
		    
		}
	}

    @Override
    protected void onResume() {
		super.onResume();
        checkPrivatePremium();
	}

    /**
     * Login is required only when is_private is "1" and init_token is empty, and the check is
     * skipped while screenshotting. The LoginActivityRunning preference keeps a second login
     * screen from opening when onResume and the receiver both call this.
     */
    private void checkPrivatePremium(){
        if (getResources().getString(R.string.is_private).equals("1") &&
                Utils.empty(getResources().getString(R.string.init_token))){
            if (LibsynApp.isScreenshotting()) return;

            if (!LoginFragment.isLoggedIn() ){
                if (!Utils.readBooleanPreference("LoginActivityRunning")) {
	            	Intent intent = new Intent(CatalogMainActivity.this, LoginActivity.class);
	                // The destination is sent as a string, so a 0 from initShow arrives as "0".
	                intent.putExtra(LoginActivity.DEST_ID, "" + mDestId);
	                startActivityForResult(intent, 0);
	            }
            }
        }
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // The request code is ignored. Any activity started for a result from here that does not
        // return RESULT_OK, such as a cancelled login, closes this screen.
        if (resultCode != RESULT_OK){
            finish();
        }
     }


    @Override
    public void onSectionAttached(int number) {
        mSuperscript = MainMenuManager.get().getSuperscriptForPosition(number);
        mTitle = MainMenuManager.get().getTitleForPosition(number);
        mTitleImage = MainMenuManager.get().getMenuImageForPosition(number);
    }

	
	@Override
	public void onDestroy(){
		super.onDestroy();
		LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
	}

	/**
	 * Does nothing until onSectionAttached has set a title or an image. An image takes precedence
	 * over text. mSuperscript is dereferenced, so it must be non-null whenever there is no title
	 * image.
	 */
	public void restoreActionBar() {
		if (mTitle == null && mTitleImage == null){
			return;
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		if (actionBar.getCustomView() != null){
			TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
			ImageView imageView = (ImageView) actionBar.getCustomView().findViewById(R.id.actionbar_image);

			if (Utils.empty(mTitleImage)){
				if (mSuperscript.length() > 0) {
					SpannableStringBuilder str = new SpannableStringBuilder(mTitle.toString() + mSuperscript.toString());
					// For a title "Shows" and a superscript "2", the span covers [5, 6), so "2" is
					// drawn raised at half size.
					int start = mTitle.length();
					int end = start + mSuperscript.length();

					str.setSpan(new SuperscriptSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					str.setSpan(new RelativeSizeSpan(0.5f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					textView.setText(str);
				} else {
					textView.setText(mTitle);
				}
				textView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				// The image is decoded at 500x500 at most and fit-centered into the action bar
				// image.
				Glide.with(LibsynApp.getContext())
					.load(mTitleImage)
					.override(500, 500)
					.fitCenter()
					.into(imageView);
			}
		}
	}	


    @Override
    public void onLayoutSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity) {
        int orientation = getResources().getConfiguration().orientation;
        // The right pane is shown only on landscape tablets. It gets width 0 when there is no
        // secondary fragment and wrap-content when there is one. Every other device keeps it at
        // width 0 with a resizing soft input.
        if(getResources().getBoolean(R.bool.isTablet) && orientation == Configuration.ORIENTATION_LANDSCAPE && mRightContainer != null) {
            
            if (secondaryFragment == null){
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(params);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(params);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

        } else {
            if (mRightContainer != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(params);
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

    }
    @Override
    public void onSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity, Bundle b, boolean startActivityIfPossible, View sourceView) {
        int orientation = getResources().getConfiguration().orientation;

        // On a landscape tablet the right container's fragment is replaced in place instead of
        // starting an activity.
        if(getResources().getBoolean(R.bool.isTablet) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // pop the existing fragment out
            Fragment fragment = fm.findFragmentById(R.id.rightContainer);
            if (fragment != null) {
                ft.remove(fragment);
            }

            if (secondaryFragment != null && b != null){
                try {
                    // The bundle must hold a Long under this key. A missing or wrongly typed value
                    // throws, the error is caught and logged, and the committed transaction leaves
                    // the right pane empty.
                    long elementId = (Long) b.getSerializable(ItemDetailFragment.EXTRA_LIST_ELEMENT_ID);
					Method method = secondaryFragment.getDeclaredMethod("newInstance", long.class);
					Fragment newFragment = (Fragment) method.invoke(null, elementId);
					Bundle defaultBundle = newFragment.getArguments();
					// Default arguments are copied over b, so on a shared key the fragment's own
					// default wins.
					b.putAll(defaultBundle);
					newFragment.setArguments(b);
					ft.add(R.id.rightContainer, newFragment);
                }  catch (Exception ex){
                    Log.e(TAG, Log.getStackTraceString(ex));
                }
            } 
            ft.commit();
        } else {
            // An activity starts only when the caller allows it and supplies both the class and a
            // bundle. Otherwise nothing happens on phones or in portrait.
            if (startActivityIfPossible && secondaryActivity != null && b != null) {
                Intent intent = new Intent(this, secondaryActivity);
                intent.putExtras(b);
                if (sourceView != null){
                    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                    {
                        String transitionName = sourceView.getTransitionName();

                        // On Lollipop and later, the source view's transition name is used for a
                        // shared-element animation.
                        ActivityOptions transitionActivityOptions = ActivityOptions.makeSceneTransitionAnimation(this, sourceView, transitionName);
                        startActivity(intent, transitionActivityOptions.toBundle());
                    } else {
                        startActivity(intent);
                    }
                } else {
                    startActivity(intent);
                }
            }
        }
    }

	private long mDestId;
    /**
     * The loader id is mDestId cast to int, so each destination has its own loader. restartLoader
     * drops an earlier run with the same id, so repeated broadcasts do not stack loads.
     */
    private void bgLoadShow()  {
        if (mDestId == 0 || mDestId == -1){
            return;
        }
        Bundle args = new Bundle();

        LoaderManager lm = getLoaderManager();
        args.putSerializable(ARG_DEST_ID, mDestId);
        lm.restartLoader((int) mDestId, args, new ShowLoaderCallbacks());
    }

    /**
     * Subclass hook, called after each non-null load. newlyLoaded is true only when the activity
     * had no show before.
     */
    protected void loaderLoadedShow(final boolean newlyLoaded) {
    }

    private class ShowLoaderCallbacks implements LoaderManager.LoaderCallbacks<Show> {

        @Override
        public Loader<Show> onCreateLoader(int id, Bundle args) {
            return new ShowLoader(LibsynApp.getContext(),
                    args.getLong(ARG_DEST_ID));
        }

        @Override
        public void onLoadFinished(Loader<Show> loader, Show show) {

            // A null result schedules another load in 5 seconds. After the 11th consecutive null,
            // the counter passes 10 and retrying stops, so there are 10 delayed retries in all.
            if (show == null) {
                mRetryCount++;
                if (mRetryCount > 10) {
                    mRetryCount = 0;
                    return;
                }
                new Handler().postDelayed(new Runnable() {@Override public void run() {bgLoadShow();}}, 5000);
                return;
            }
            // This is true only when the earlier synchronous lookup found nothing. That is why SNS
            // registration below runs just once per instance.
            boolean newlyLoaded = mShow == null && show != null;
            mShow = show;
            if (mShow != null && mBackgroundImage != null && !Utils.empty(mShow.getBgUrl())) {
                BgImageManager.get().setBgUrl(mShow.getBgUrl());
            }
            if (mShow != null){
                // Scans tags "0" to "19", the string-form tags given to fragments, such as the "0"
                // added in onCreate.
                for (int i = 0; i < 20; i++) {
                    Fragment fragment = getFragmentManager().findFragmentByTag(Integer.toString(i));
                    if (fragment instanceof showUpdatedCallback) {
                        ((showUpdatedCallback)fragment).onShowUpdated(mShow);
                    }
                }
                Fragment fragment = getFragmentManager().findFragmentById(R.id.rightContainer);
                if (fragment instanceof showUpdatedCallback) {
                    ((showUpdatedCallback)fragment).onShowUpdated(mShow);
                }
                if (newlyLoaded && mShow.hasAlerts()) {
                    if (Utils.empty(LibsynApp.getContext().getString(R.string.app_catalog_id))) {
                        SNSManager.get().registerWithSNS();
                    }
                }
                loaderLoadedShow(newlyLoaded);
            }
        }

        @Override
        public void onLoaderReset(Loader<Show> loader) {
        }
    }	
}
