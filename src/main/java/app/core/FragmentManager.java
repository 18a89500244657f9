package app.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity's fragments and moves them with the activity's lifecycle. Transactions
 * (BackStackRecord) add and remove them; the list is saved and restored over recreation.
 */
public final class FragmentManager {
    private final FragmentActivity activity;
    private final List<Fragment> added = new ArrayList<Fragment>();
    /** The state the activity allows its fragments to reach. */
    private int state = Fragment.INITIALIZING;
    /** Set once the activity saved its state; a commit that may not lose state then fails. */
    public boolean stateSaved;

    public FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (tag != null && tag.equals(added.get(i).tag)) {
                return added.get(i);
            }
        }
        return null;
    }

    /** @return The fragment last added to the container, or null. */
    public Fragment findFragmentById(int containerId) {
        for (int i = added.size() - 1; i >= 0; i--) {
            if (added.get(i).containerId == containerId) {
                return added.get(i);
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return new ArrayList<Fragment>(added);
    }

    void add(Fragment fragment, int containerId, String tag) {
        if (added.contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        fragment.containerId = containerId;
        fragment.tag = tag;
        added.add(fragment);
        fragment.moveToState(state, activity);
    }

    void remove(Fragment fragment) {
        if (added.remove(fragment)) {
            fragment.moveToState(Fragment.INITIALIZING, activity);
        }
    }

    /** Brings every fragment to the activity's new state. */
    public void moveToState(int newState) {
        state = newState;
        for (Fragment f : getFragments()) {
            f.moveToState(newState, activity);
        }
    }

    /** @return Class, container, tag, arguments and saved state of each fragment, in order. */
    public Bundle saveState() {
        ArrayList<Bundle> list = new ArrayList<Bundle>();
        for (Fragment f : added) {
            Bundle b = new Bundle();
            b.putString("class", f.getClass().getName());
            b.putInt("container", f.containerId);
            b.putString("tag", f.tag);
            b.putBundle("arguments", f.getArguments());
            Bundle saved = new Bundle();
            f.onSaveInstanceState(saved);
            b.putBundle("state", saved);
            list.add(b);
        }
        Bundle out = new Bundle();
        out.putParcelableArrayList("fragments", list);
        return out;
    }

    /** Creates the saved fragments anew; they come up as the activity's lifecycle goes on. */
    public void restoreState(Bundle in) {
        ArrayList<Bundle> list = in == null ? null : in.<Bundle>getParcelableArrayList("fragments");
        if (list == null) {
            return;
        }
        for (Bundle b : list) {
            Fragment f;
            try {
                f = (Fragment) Class.forName(b.getString("class")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot recreate fragment " + b.getString("class"), e);
            }
            f.setArguments(b.getBundle("arguments"));
            f.savedState = b.getBundle("state");
            add(f, b.getInt("container"), b.getString("tag"));
        }
    }
}
