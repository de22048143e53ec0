/*
 * Builds the two pages of a ViewPager2. Position 1 gets an OptimFragment instance and any other
 * position gets a PDFFragment instance. Every fragment created is appended to mFragmentList, which
 * the other methods read.
 */
package com.DalneNor.PDFOptim.ui.home

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.DalneNor.PDFOptim.ui.optim.OptimFragment
import com.DalneNor.PDFOptim.ui.pdf.PDFFragment

class TabPageAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    val mFragmentList = ArrayList<Fragment>()
    fun IsOptimFragment() : Boolean {
        return mFragmentList.size == 2
    }

    override fun getItemCount(): Int  = 2

    /**
     * The list index follows creation order, not pager position, and null means fewer fragments
     * than that have been created.
     */
    fun getFragmentAtIndex(pos: Int) : Fragment? {
        if (pos < mFragmentList.size) {
            return mFragmentList[pos]
        }
        return null
    }
    override fun createFragment(position: Int): Fragment {
        if (position == 1) {
            val instance = OptimFragment.getInstance()
            mFragmentList.add(instance)
            return instance
        } else {
            val instance = PDFFragment.getInstance()
            mFragmentList.add(instance)
            return instance
        }
    }
}
