/*
 * Lets a fragment take the BACK press: a visible fragment first pops its own child back stack,
 * then offers the press to each child BaseFragment in turn, and falls back to the parent behaviour
 * only when none of them handles it.
 */
package app.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import bratania.android.fad7.Fad7;

import java.util.List;

/**
 * If you need the fragment can do something when user hits BACK button, try
 * this fragment.
 * 
 */
public class BaseFragment extends Fad7 {

    @Override
    public boolean onBackPressed() {
        // A fragment whose user-visible hint is false skips all child handling.
        if (!getUserVisibleHint())
            return super.onBackPressed();
        final FragmentManager childFragmentManager = getChildFragmentManager();
        // One press undoes only the newest child transaction and counts as handled.
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            childFragmentManager.popBackStack();
            return true;
        }
        final List<Fragment> childFragments = childFragmentManager != null ? childFragmentManager
                .getFragments() : null;
        if (childFragments != null) {
            for (Fragment fragment : childFragments)
                if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed())
                    return true;
        }
        return super.onBackPressed();
    }
}
