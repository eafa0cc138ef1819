/*
 * Supplies three ranking fragments to a ViewPager in a fixed order: all, area and friend at
 * positions 0, 1 and 2.
 */
package com.dalvato.bounce.Adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dalvato.bounce.RankingDetail.RankingAllFragment
import com.dalvato.bounce.RankingDetail.RankingAreaFragment
import com.dalvato.bounce.RankingDetail.RankingFriendFragment

class RankingViewPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    private val fragments : ArrayList<Fragment> = ArrayList()

    /**
     * The fragments are created once, so getItem hands back the same instance for a position every
     * time it is asked.
     */
    init {
        fragments.add(RankingAllFragment())
        fragments.add(RankingAreaFragment())
        fragments.add(RankingFriendFragment())
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.count()
    }
}
