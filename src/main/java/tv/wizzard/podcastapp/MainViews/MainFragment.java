/*
 * Base for the main-screen sections. newInstance builds a subclass holding its section number, and
 * onAttach reports that number to the hosting activity. Once the activity exists, the fragment
 * asks it to lay out the secondary pane. Opening or clearing the secondary view goes through the
 * same Callbacks, so each call is skipped when the activity doesn't implement them.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A section of the main screen, which may open a secondary (detail) view beside it or as its own
 * activity.
 */
public abstract class MainFragment extends Fragment {
    private static final String ARG_SECTION_NUMBER = "section_number";

    public interface Callbacks {
        void onSectionAttached(int number);

        void onLayoutSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity);

        /**
         * Null classes ask the activity to remove the secondary view.
         */
        void onSecondaryView(Class<?> secondaryFragment, Class<?> secondaryActivity, Bundle b,
                             boolean startActivityIfPossible, View sourceView);
    }

    /**
     * Extras handed to the secondary view. Subclasses set it before openSecondaryView; otherwise
     * null is passed.
     */
    protected Bundle extrasBundle;

    public static MainFragment newInstance(Class<? extends MainFragment> fragmentClass, int sectionNumber) {
        try {
            // Needs a public no-argument constructor, and any reflection failure becomes an
            // IllegalArgumentException.
            MainFragment fragment = fragmentClass.newInstance();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected abstract int getLayoutResId();

    protected abstract Class<?> getSecondaryFragment();

    protected abstract Class<?> getSecondaryActivity();

    private Callbacks callbacks() {
        // Null when the fragment is detached or the activity doesn't implement Callbacks.
        return getActivity() instanceof Callbacks ? (Callbacks) getActivity() : null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fragments not made through newInstance have no arguments, so they report no section.
        if (callbacks() != null && getArguments() != null) {
            callbacks().onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the activity's onCreate, so the activity's layout exists when it is asked.
        if (callbacks() != null) callbacks().onLayoutSecondaryView(getSecondaryFragment(), getSecondaryActivity());
    }

    public void openSecondaryView(boolean startActivityIfPossible, View sourceView) {
        if (callbacks() != null) {
            callbacks().onSecondaryView(getSecondaryFragment(), getSecondaryActivity(), extrasBundle,
                    startActivityIfPossible, sourceView);
        }
    }

    public void removeSecondaryView() {
        // All-null arguments with false mark removal.
        if (callbacks() != null) callbacks().onSecondaryView(null, null, null, false, null);
    }
}
