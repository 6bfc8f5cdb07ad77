/*
 * Stand-in for the support-v13 library's android.support.v13.app.FragmentStatePagerAdapter (no
 * registry serves support-v13). A small working support-v4 PagerAdapter over android.app
 * Fragments, written from the app's calls only (DetailDataViewActivity's DataViewPagerAdapter).
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Each page is a Fragment from getItem, added to the pager's container when the page is built
 * and removed when the pager lets the page go; the state of a removed fragment is kept and handed
 * to the fragment built again for that position. Transactions gathered during one pager update
 * run in finishUpdate.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;

    private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();
    private final SparseArray<Fragment.SavedState> mSavedState = new SparseArray<Fragment.SavedState>();
    private Fragment mCurrentPrimaryItem = null;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /**
     * The fragment shown at position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Gives the fragment already built for position, or builds one with getItem and adds it to
     * the container (the add runs at the next finishUpdate).
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = mFragments.get(position);
        if (fragment != null) {
            return fragment;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        Fragment.SavedState fss = mSavedState.get(position);
        if (fss != null) {
            fragment.setInitialSavedState(fss);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(position, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        if (fragment.isAdded()) {
            mSavedState.put(position, mFragmentManager.saveFragmentInstanceState(fragment));
        } else {
            mSavedState.remove(position);
        }
        mFragments.remove(position);
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
        mCurTransaction.remove(fragment);
    }

    /**
     * Marks the fragment of the page now in the middle as the visible one.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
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
            FragmentTransaction transaction = mCurTransaction;
            mCurTransaction = null;
            transaction.commitNowAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
