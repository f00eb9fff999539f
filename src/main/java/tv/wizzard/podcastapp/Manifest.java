/*
 * Holds permission names as string constants, grouped under the nested class permission, so that
 * code can refer to them.
 */
package tv.wizzard.podcastapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.aeronova.android.nova.permission.C2D_MESSAGE";
        public static final String PRIVATE="com.aeronova.android.nova.PRIVATE";
        public static final String RECEIVE_ADM_MESSAGE="com.aeronova.android.nova.permission.RECEIVE_ADM_MESSAGE";
    }
}
