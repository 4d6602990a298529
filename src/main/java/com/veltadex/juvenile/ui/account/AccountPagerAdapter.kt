/*
 * Supplies the two account pages to a ViewPager. Position 0 gets a LikeFragment and any other
 * position gets an AccountCollectFragment.
 */
package com.veltadex.juvenile.ui.account

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.veltadex.juvenile.ui.account.collect.AccountCollectFragment
import com.veltadex.juvenile.ui.like.LikeFragment

class AccountPagerAdapter(
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        return if (position == 0) LikeFragment.newInstance() else AccountCollectFragment.newInstance()
    }

    override fun getItemPosition(`object`: Any): Int {
        // Reports every page as changed, so notifyDataSetChanged makes the pager drop and re-add
        // its pages instead of keeping them in place.
        return PagerAdapter.POSITION_NONE
    }

    override fun getCount(): Int = 2
}
