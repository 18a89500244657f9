package com.telteno.ms.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telteno.ms.R;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.PageNavigator;

import app.core.AppComponents;

/**
 * A page of the main screen: its title and whether the current licence lets it work. Pages that
 * have no screen of their own are shown by this view. Its view state is kept in its arguments.
 */
public class BaseFeatureView extends Fragment {
    private static final String PAGE = "page";
    private static final String TITLE = "title";
    private static final String VIEW_STATE = "view_state";

    public static Bundle arguments(PageType page, String title) {
        Bundle args = new Bundle();
        args.putString(PAGE, page.name());
        args.putString(TITLE, title);
        return args;
    }

    protected PageType getPage() {
        return PageType.valueOf(getArguments().getString(PAGE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        TextView title = new TextView(getActivity());
        title.setId(R.id.page_title);
        title.setText(getArguments().getString(TITLE));
        FeatureViewTitleTextSizeSetter.apply(title);
        page.addView(title);
        TextView status = new TextView(getActivity());
        status.setId(R.id.page_status);
        status.setText(getStatus());
        page.addView(status);
        SparseArray<Parcelable> state = getArguments().getSparseParcelableArray(VIEW_STATE);
        if (state != null) {
            page.restoreHierarchyState(state);
        }
        return page;
    }

    /** The line shown under the title. */
    protected String getStatus() {
        if (getPage() == PageType.ANTI_VIRUS && AppComponents.getInstance().getScanStateHandler().isScanRunning()) {
            return getString(R.string.scan_running);
        }
        return getString(PageNavigator.isPageAvailable(getActivity(), getPage(), false)
                ? R.string.page_status_on : R.string.page_status_off);
    }

    final String getString(int resId) {
        return getActivity().getString(resId);
    }

    /** Keeps the view's state in the arguments, which are saved with the fragment. */
    public void saveState() {
        if (getView() != null) {
            SparseArray<Parcelable> state = new SparseArray<>();
            getView().saveHierarchyState(state);
            getArguments().putSparseParcelableArray(VIEW_STATE, state);
        }
    }
}
