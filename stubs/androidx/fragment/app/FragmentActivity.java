// Stands in for androidx.fragment.app.FragmentActivity (not served by the registries here): an
// activity whose fragment manager follows its lifecycle and keeps its fragments over recreation.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

import app.core.FragmentManager;

public class FragmentActivity extends Activity {
    private static final String FRAGMENTS_KEY = "app:fragments";
    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager.stateSaved = false;
        if (savedInstanceState != null) {
            fragmentManager.restoreState(savedInstanceState.getBundle(FRAGMENTS_KEY));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        fragmentManager.stateSaved = false;
        fragmentManager.moveToState(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /** Resumes the fragments; runs after the activity has resumed. */
    protected void onResumeFragments() {
        fragmentManager.stateSaved = false;
        fragmentManager.moveToState(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragmentManager.moveToState(Fragment.STARTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(FRAGMENTS_KEY, fragmentManager.saveState());
        fragmentManager.stateSaved = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        fragmentManager.moveToState(Fragment.CREATED);
    }

    @Override
    protected void onDestroy() {
        fragmentManager.moveToState(Fragment.INITIALIZING);
        super.onDestroy();
    }
}
