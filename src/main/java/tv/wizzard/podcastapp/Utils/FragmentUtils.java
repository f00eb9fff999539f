package tv.wizzard.podcastapp.Utils;

import android.app.Fragment;

public class FragmentUtils {
    /**
     * The nearest parent fragment, or else the activity, that implements the class; with null, the
     * activity.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParent(Fragment fragment, Class<T> parentClass) {
        if (parentClass == null) return (T) fragment.getActivity();
        // Searches the innermost parent first, so a closer implementer wins over an outer one or
        // over the activity.
        for (Fragment f = fragment.getParentFragment(); f != null; f = f.getParentFragment()) {
            if (parentClass.isInstance(f)) return (T) f;
        }
        return parentClass.isInstance(fragment.getActivity()) ? (T) fragment.getActivity() : null;
    }
}
