/*
 * Supplies the pager with four fragments created once at construction, in the fixed order
 * training, battle, ranking, practice room.
 */
package com.dalvato.bounce.Adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dalvato.bounce.Main.BattleFragment
import com.dalvato.bounce.Main.PracticeRoomFragment
import com.dalvato.bounce.Main.RankingFragment
import com.dalvato.bounce.Main.TrainingFragment

class ViewPagerAdapter (
	fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
	private val fragments : ArrayList<Fragment> = ArrayList()

	init {
		//Add Fragment
		fragments.add(TrainingFragment())
		fragments.add(BattleFragment())
		fragments.add(RankingFragment())
		fragments.add(PracticeRoomFragment())
	}

	override fun getCount(): Int {
		return fragments.size
	}

	/**
	 * Returns the same instance each time; position must be 0 to 3.
	 */
	override fun getItem(position: Int): Fragment {
		return fragments.get(position)
	}
}
