/*
 * Stand-in for the Android support library's Fragment type (not served by any registry here). The
 * app never uses it: it is here only so that Glide 3's with(...) overloads resolve at compile time.
 */
package android.support.v4.app;

/**
 * Empty, unlike the support library's Fragment.
 */
public class Fragment {
}
