// Stands in for androidx.fragment.app.Fragment (not served by the registries here): a piece of an
// activity's screen with its own lifecycle, moved through it by app.core.FragmentManager.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    public static final int INITIALIZING = 0;
    public static final int CREATED = 1;
    public static final int STARTED = 2;
    public static final int RESUMED = 3;

    /** Lifecycle state the fragment has reached. */
    public int state = INITIALIZING;
    /** Id of the view the fragment's view is placed in; 0 for none. */
    public int containerId;
    public String tag;
    /** State saved by onSaveInstanceState before a recreation, handed back to onCreate. */
    public Bundle savedState;
    FragmentActivity activity;
    private Bundle arguments;
    private View view;

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public final Context getContext() {
        return activity;
    }

    public final Resources getResources() {
        return activity.getResources();
    }

    public final String getTag() {
        return tag;
    }

    public final View getView() {
        return view;
    }

    public final boolean isAdded() {
        return activity != null;
    }

    public final boolean isResumed() {
        return state == RESUMED;
    }

    /**
     * Moves the fragment one way or the other through its lifecycle up to newState, creating its
     * view in its container on the way up and taking it out on the way down.
     */
    public final void moveToState(int newState, FragmentActivity host) {
        while (state < newState) {
            switch (state) {
                case INITIALIZING:
                    activity = host;
                    onAttach(host);
                    onCreate(savedState);
                    ViewGroup container = containerId != 0 ? (ViewGroup) host.findViewById(containerId) : null;
                    view = onCreateView(host.getLayoutInflater(), container, savedState);
                    if (view != null && container != null) {
                        container.addView(view);
                    }
                    savedState = null;
                    break;
                case CREATED:
                    onStart();
                    break;
                case STARTED:
                    onResume();
                    break;
            }
            state++;
        }
        while (state > newState) {
            switch (state) {
                case RESUMED:
                    onPause();
                    break;
                case STARTED:
                    onStop();
                    break;
                case CREATED:
                    if (view != null && view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    onDestroyView();
                    view = null;
                    onDestroy();
                    onDetach();
                    activity = null;
                    break;
            }
            state--;
        }
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
