/*
 * Hosts a two-tab pager (a PDF list and an Optim list) with one shared options menu, a purchase
 * prompt and a banner ad. View and sort choices live in a single MenuOption: onResume restores
 * them from shared preferences and onPause writes them back. The menu is built in
 * onCreateOptionsMenu and kept in m_menu. enableDisableMenuItem then shows, enables and dims items
 * from the item counts reported by the active tab's fragment. Tab switches and menu clicks go to
 * PDFFragment or OptimFragment through their getInstance singletons, and only when that fragment
 * isAdded.
 */
package com.DalneNor.PDFOptim.ui.home

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.ui.data.MenuOption
import com.DalneNor.PDFOptim.ui.optim.OptimFragment
import com.DalneNor.PDFOptim.ui.pdf.PDFFragment
import com.DalneNor.PDFOptim.ui.purchase.PurchaseActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class HomeFragment : Fragment() {

    companion object {
        /**
         * Set in onCreate, so any read before that throws UninitializedPropertyAccessException;
         * each newly created HomeFragment overwrites it.
         */
        lateinit var instance: HomeFragment
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var tabPageAdapter: TabPageAdapter
    private lateinit var tryView : View
    private lateinit var tryText1 : TextView
    private lateinit var tryText2 : TextView

    private lateinit var tryButton: Button

    private lateinit var adView: AdView

    /**
     * Stays null until onCreateOptionsMenu runs, which is why onResume and enableDisableMenuItem
     * check it before touching items.
     */
    var m_menu: Menu? = null
    var m_editFlag: Boolean = false
    var m_selectedMenuItemID: Int = 0
    var m_dropUp_flag = true
    var IslistViewActive = true
    var IsSelectAll = true

    /**
     * Holds editFlag, listViewActive, selectedSortMenuItemID, dropUpFlag and selectAll, which are
     * read and written across the lifecycle and menu methods below.
     */
    var menuOption = MenuOption()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_home, container, false)

        tabLayout = root.findViewById(R.id.tabBar)
        val viewPager: ViewPager2 = root.findViewById(R.id.viewPager)
        tabPageAdapter = TabPageAdapter(this)
        viewPager.adapter = tabPageAdapter
        // Position 0 is titled PDFs and every other position Optim. Index 0 means the PDF list
        // throughout this class: in processSelectedTab, enableDisableMenuItem and
        // onOptionsItemSelected.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            if (position == 0) {
                tab.text = "PDFs"
            } else {
                tab.text = "Optim"
            }
        }.attach()

        // Only a change of tab triggers a refresh; tapping the tab that is already selected does
        // nothing.
        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                processSelectedTab(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

        })

        tryView = root.findViewById(R.id.viewForBuy)
        tryText1 = root.findViewById(R.id.text1ForBuy)
        tryText2 = root.findViewById(R.id.text2ForBuy)

        tryButton = root.findViewById(R.id.buttonForBuy)
        tryButton.setOnClickListener {
            startActivity(Intent(context, PurchaseActivity::class.java))
        }

        adView = root.findViewById(R.id.adView)
        // The ad is requested every time the view is created, even if hideUnHideTrialControls
        // hides it afterwards.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        return root
    }

    /**
     * Returns the companion's instance, which is the most recently created HomeFragment and not
     * necessarily the receiver.
     */
    fun getInstance() : HomeFragment {
        return instance
    }

    /**
     * Delegates to the adapter; processSelectedTab uses this as a gate before refreshing the Optim
     * tab.
     */
    fun IsOptimFragment() : Boolean {
        return tabPageAdapter.IsOptimFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this call the host would not call onCreateOptionsMenu or onOptionsItemSelected
        // on this fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onResume() {
        super.onResume()
        // The !! throws a NullPointerException if the fragment is not attached to an activity at
        // this point.
        val sharedPref = activity
            ?.getSharedPreferences("PDFOptimSharedPref", Context.MODE_PRIVATE)!!

        // Defaults apply when nothing has been saved yet: list view, sort by name, and SortKind
        // true.
        val viewType = sharedPref.getBoolean("ViewType", true)
        val sortType = sharedPref.getInt("SortType", R.id.byName)
        val sortKind = sharedPref.getBoolean("SortKind", true)

        menuOption.listViewActive = viewType
        menuOption.selectedSortMenuItemID = sortType
        menuOption.dropUpFlag = sortKind

        // On the first resume the menu may not exist yet; onCreateOptionsMenu applies the same
        // icons once it is built.
        if (m_menu != null) {

            // The icon shows the mode a tap switches to, so an active list view shows the grid
            // icon.
            if (menuOption.listViewActive) {
                m_menu!!.findItem(R.id.action_view).setIcon(R.drawable.ic_baseline_grid_view_24)
            } else {
                m_menu!!.findItem(R.id.action_view).setIcon(R.drawable.ic_baseline_list_24)
            }

            if (menuOption.editFlag) {
                m_menu!!.findItem(R.id.action_edit).setIcon(R.drawable.ic_edit_off)
            } else {
                m_menu!!.findItem(R.id.action_edit).setIcon(R.drawable.ic_edit)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // here save to shared pref
        val sharedPref = activity
            ?.getSharedPreferences("PDFOptimSharedPref", Context.MODE_PRIVATE)!!
        // Uses the same preference file and keys that onResume reads, so the values survive a
        // pause and resume; apply writes in the background.
        val myEditor: SharedPreferences.Editor = sharedPref.edit()
        myEditor.putBoolean("ViewType", menuOption.listViewActive)
        myEditor.putInt("SortType", menuOption.selectedSortMenuItemID)
        myEditor.putBoolean("SortKind", menuOption.dropUpFlag)
        myEditor.apply()
    }

    fun enableDisableMenuItem() {
        var totalCount = 0
        var selectedItemCount = 0

        if (m_menu != null) {
            var viewItem = m_menu!!.findItem(R.id.action_view)
            var editItem = m_menu!!.findItem(R.id.action_edit)
            var sortItem = m_menu!!.findItem(R.id.action_sort)

            // If the fragment for the chosen tab is not added, both counts stay 0 and the
            // empty-list branch below runs.
            if (tabLayout.selectedTabPosition == 0) {
                if(PDFFragment.getInstance().isAdded) {
                    totalCount = PDFFragment.getInstance().pdfViewModel.getTotalCount()
                    selectedItemCount = PDFFragment.getInstance().pdfViewModel.getSelectedTotalCount()
                }
            } else {
                if(OptimFragment.getInstance().isAdded) {
                    totalCount = OptimFragment.getInstance().optimViewModel.getTotalCount()
                    selectedItemCount = OptimFragment.getInstance().optimViewModel.getSelectedTotalCount()
                }
            }

            // With an empty list, edit mode is forced off and delete, select-all and share are
            // hidden. View and sort stay visible but are disabled and dimmed to alpha 130 of 255.
            if (totalCount == 0) {
                menuOption.editFlag = false
                m_menu!!.findItem(R.id.action_edit).setIcon(R.drawable.ic_edit)
                m_menu!!.findItem(R.id.action_delete).setVisible(false)
                m_menu!!.findItem(R.id.action_selectAll).setVisible(false)
                m_menu!!.findItem(R.id.action_share).setVisible(false)

                viewItem.setVisible(true)
                sortItem.setVisible(true)

                viewItem.setEnabled(false)
                editItem.setEnabled(false)
                sortItem.setEnabled(false)

                viewItem.icon.alpha = 130
                editItem.icon.alpha = 130
                sortItem.icon.alpha = 130
            } else {
                viewItem.setEnabled(true)
                editItem.setEnabled(true)
                sortItem.setEnabled(true)

                viewItem.icon.alpha = 255
                editItem.icon.alpha = 255
                sortItem.icon.alpha = 255

                // A hidden delete item means the edit actions are not on screen, so editFlag is
                // reset to keep the edit icon and the flag in agreement.
                if (!m_menu!!.findItem(R.id.action_delete).isVisible()) {
                    menuOption.editFlag = false
                    m_menu!!.findItem(R.id.action_edit).setIcon(R.drawable.ic_edit)
                }
            }

            // Example: in edit mode with 5 of 5 selected, selectAll becomes false and the
            // clear-all icon appears, so the next tap clears. With 3 of 5 selected, selectAll is
            // true and the select-all icon appears.
            if (selectedItemCount > 0 && menuOption.editFlag) {
                m_menu!!.findItem(R.id.action_delete).setEnabled(true)
                m_menu!!.findItem(R.id.action_share).setEnabled(true)

                m_menu!!.findItem(R.id.action_delete).icon.alpha = 255
                m_menu!!.findItem(R.id.action_share).icon.alpha = 255

                if (selectedItemCount == totalCount) {

                    menuOption.selectAll = false
                    m_menu!!.findItem(R.id.action_selectAll).setIcon(R.drawable.ic_clear_all)
                } else {
                    menuOption.selectAll = true
                    m_menu!!.findItem(R.id.action_selectAll).setIcon(R.drawable.ic_select_all)
                }

            } else {
                // Reached with no selection or outside edit mode: delete and share are disabled
                // and dimmed, and select-all is reset to its select state.
                m_menu!!.findItem(R.id.action_delete).setEnabled(false)
                m_menu!!.findItem(R.id.action_share).setEnabled(false)

                m_menu!!.findItem(R.id.action_delete).icon.alpha = 130
                m_menu!!.findItem(R.id.action_share).icon.alpha = 130

                menuOption.selectAll = true
                m_menu!!.findItem(R.id.action_selectAll).setIcon(R.drawable.ic_select_all)
            }
        }
    }

    /**
     * Needs onCreateView to have run first, because every control here is lateinit. When purState
     * is true, the ad and the trial panel are hidden; the panel is set to GONE so it frees its
     * space, while its texts and button are only made INVISIBLE.
     */
    fun hideUnHideTrialControls(purState: Boolean) {

        if (purState) {
            adView.setEnabled(false)
            adView.visibility = View.GONE

            tryView.visibility = View.GONE

            tryText1.visibility = View.INVISIBLE
            tryText2.visibility = View.INVISIBLE
            tryButton.visibility = View.INVISIBLE

        } else {
            adView.setEnabled(true)
            adView.visibility = View.VISIBLE

            tryView.setEnabled(true)
            tryView.visibility = View.VISIBLE

            tryText1.setEnabled(true)
            tryText1.visibility = View.VISIBLE

            tryText2.setEnabled(true)
            tryText2.visibility = View.VISIBLE

            tryButton.setEnabled(true)
            tryButton.visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.pdf_menu, menu)
        m_menu = menu

        // Outside edit mode the edit-only actions start hidden; enableDisableMenuItem relies on
        // the delete item's visibility afterwards.
        if (!menuOption.editFlag) {
            m_menu!!.findItem(R.id.action_edit).setIcon(R.drawable.ic_edit)
            m_menu!!.findItem(R.id.action_delete).setVisible(false)
            m_menu!!.findItem(R.id.action_selectAll).setVisible(false)
            m_menu!!.findItem(R.id.action_share).setVisible(false)
        }

        if (m_menu != null) {

            if (menuOption.listViewActive) {
                m_menu!!.findItem(R.id.action_view).setIcon(R.drawable.ic_baseline_grid_view_24)
            } else {
                m_menu!!.findItem(R.id.action_view).setIcon(R.drawable.ic_baseline_list_24)
            }

            if (menuOption.editFlag) {
                m_menu!!.findItem(R.id.action_edit).setIcon(R.drawable.ic_edit_off)
            } else {
                m_menu!!.findItem(R.id.action_edit).setIcon(R.drawable.ic_edit)
            }
        }

        // 0 means no sort item has been chosen yet, so sorting falls back to byName.
        if (menuOption.selectedSortMenuItemID == 0) {
            menuOption.selectedSortMenuItemID = R.id.byName
        }

        // Refreshes the PDF tab once the menu exists, so that tab can work from the freshly built
        // items.
        if(PDFFragment.getInstance().isAdded) {
            PDFFragment.getInstance().updatePDFFragment()
        }

        super.onCreateOptionsMenu(m_menu!!, inflater)
    }

    fun getCurrMenuOption() : MenuOption {
        return menuOption
    }

    /**
     * Tab 0 refreshes the PDF list. Tab 1 refreshes the Optim list only if the adapter reports it
     * and the fragment is added. Any other position is ignored.
     */
    fun processSelectedTab(tab: TabLayout.Tab) {

        if (tab.position == 0) {

            if(PDFFragment.getInstance().isAdded) {
                PDFFragment.getInstance().updatePDFFragment()
            }
        } else if (tab.position == 1) {
            if (IsOptimFragment()) {
                if(OptimFragment.getInstance().isAdded) {
                    OptimFragment.getInstance().updateOptimFragment()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The click goes only to the fragment of the active tab. The value returned is always
        // super's result, not the child fragment's.
        if (tabLayout.selectedTabPosition == 0){
            if(PDFFragment.getInstance().isAdded) {
                PDFFragment.getInstance().onOptionsMenuItemSelected(item)
            }
        } else {
            if(OptimFragment.getInstance().isAdded) {
                OptimFragment.getInstance().onOptionsMenuItemSelected(item)
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
