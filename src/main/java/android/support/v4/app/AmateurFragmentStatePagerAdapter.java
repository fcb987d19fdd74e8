package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A {@link FragmentStatePagerAdapter} alike that lets subclasses tag their fragments and keep some of them
 * <i>permanent</i>: a permanent fragment is neither removed nor state-saved when its page goes away, and is
 * re-used as it is (not added again) when its page comes back.
 */
public abstract class AmateurFragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;

    private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<>();
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private Fragment mCurrentPrimaryItem = null;

    public AmateurFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    /**
     * @return the tag the fragment is added with, {@code null} by default.
     */
    public String getFragmentTag(Fragment fragment, int position) {
        return null;
    }

    /**
     * @return {@code true} if the fragment must stay in the fragment manager when its page is destroyed.
     */
    public boolean isPermanentFragment(Fragment fragment) {
        return false;
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID)
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mFragments.size() > position) {
            final Fragment f = mFragments.get(position);
            if (f != null) return f;
        }

        if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();

        final Fragment fragment = getItem(position);
        final boolean reuse = isPermanentFragment(fragment) && fragment.isAdded();
        if (!reuse && mSavedState.size() > position) {
            final Fragment.SavedState fss = mSavedState.get(position);
            if (fss != null) fragment.setInitialSavedState(fss);
        }
        while (mFragments.size() <= position) mFragments.add(null);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        if (!reuse) mCurTransaction.add(container.getId(), fragment, getFragmentTag(fragment, position));
        else mCurTransaction.show(fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        final boolean permanent = isPermanentFragment(fragment);

        while (mSavedState.size() <= position) mSavedState.add(null);
        mSavedState.set(position, !permanent && fragment.isAdded()
                ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        if (mFragments.size() > position && mFragments.get(position) == fragment) mFragments.set(position, null);

        if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
        // A permanent fragment keeps its view in the pager: hidden, so it draws over no other page.
        if (permanent) mCurTransaction.hide(fragment);
        else mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (mSavedState.size() > 0) {
            state = new Bundle();
            state.putParcelableArray("states", mSavedState.toArray(new Fragment.SavedState[mSavedState.size()]));
        }
        for (int i = 0; i < mFragments.size(); i++) {
            final Fragment f = mFragments.get(i);
            if (f != null && f.isAdded()) {
                if (state == null) state = new Bundle();
                mFragmentManager.putFragment(state, "f" + i, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) return;

        final Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        final Parcelable[] fss = bundle.getParcelableArray("states");
        mSavedState.clear();
        mFragments.clear();
        if (fss != null)
            for (Parcelable p : fss) mSavedState.add((Fragment.SavedState) p);
        for (String key : bundle.keySet()) {
            if (!key.startsWith("f")) continue;
            final int index = Integer.parseInt(key.substring(1));
            final Fragment f = mFragmentManager.getFragment(bundle, key);
            if (f == null) continue;
            while (mFragments.size() <= index) mFragments.add(null);
            f.setMenuVisibility(false);
            mFragments.set(index, f);
        }
    }
}
