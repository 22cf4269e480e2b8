package android.supports.v4.app;

/**
 * Stand-in for the support library's activity, under the hidden name the code gives it;
 * it is a plain android.app.Activity.
 */
public class x extends android.app.Activity {
}
