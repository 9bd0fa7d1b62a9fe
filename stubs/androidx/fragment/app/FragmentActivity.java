// Stand-in for androidx.fragment's FragmentActivity: the served androidx.fragment brings androidx.lifecycle's ViewModelProvider, which can't share a class path with the project's stand-in of it.
package androidx.fragment.app;

/**
 * Empty here. androidx's FragmentActivity extends ComponentActivity and offers
 * getSupportFragmentManager(), but this class adds nothing to Activity.
 */
public class FragmentActivity extends android.app.Activity {
}
