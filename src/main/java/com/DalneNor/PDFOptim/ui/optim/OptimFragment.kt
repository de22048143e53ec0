/*
 * Shows the optimized PDFs in a RecyclerView, backed by OptimViewModel, and reacts to toolbar menu
 * actions for edit mode, selection, delete, share, layout and sorting. When HomeFragment.instance
 * is added, this fragment takes that fragment's Menu and MenuOption, so both read and write the
 * same sort, layout and edit state. Each menu action follows the same path: update MenuOption and
 * the menu icons or visibility, call the view model to re-sort, select or delete, then refresh the
 * adapter. onCreateView must run before any method that touches optimsAdapter, and onViewCreated
 * must run before menu actions take effect.
 */
package com.DalneNor.PDFOptim.ui.optim

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.ui.data.MenuOption
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.home.HomeFragment
import com.DalneNor.PDFOptim.ui.util.shareFiles
import java.io.File

class OptimFragment : Fragment() {

    /**
     * Created lazily by the viewModels delegate on first access, using a factory that receives
     * this fragment, so the view model lives as long as this fragment.
     */
    val optimViewModel: OptimViewModel by viewModels { OptimViewModelFactory(this) }
    /**
     * Assigned in onCreateView; calling updateOptimFragment, addOptimizedFile or
     * notifyDataSetChangedToAdapter earlier throws UninitializedPropertyAccessException.
     */
    lateinit var optimsAdapter: OptimsAdapter
    lateinit var m_root: View
    lateinit var recyclerView: RecyclerView

    /**
     * Stays null until onViewCreated copies HomeFragment's menu, and onOptionsMenuItemSelected
     * ignores every item while it is null.
     */
    var m_menu: Menu? = null
    /**
     * Replaced in onViewCreated by HomeFragment's MenuOption reference, so flag changes made here
     * are seen by that fragment too.
     */
    var menuOption: MenuOption = MenuOption()



    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        m_root = inflater.inflate(R.layout.fragment_optim, container, false)
        optimsAdapter = OptimsAdapter(this)
        recyclerView = m_root.findViewById(R.id.recycler_optim_view)
        recyclerView.adapter = optimsAdapter
        optimsAdapter.notifyDataSetChanged()
        return m_root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only when HomeFragment is attached are its menu and options borrowed; otherwise m_menu
        // stays null and menu handling stays disabled.
        if(HomeFragment.instance.isAdded) {
            HomeFragment.instance.enableDisableMenuItem()
            // The !! requires HomeFragment to have created its menu before this view exists, or
            // this line throws.
            m_menu=HomeFragment.instance.m_menu!!
            menuOption = HomeFragment.instance.menuOption
            // Applies the borrowed sort key, direction and layout to this list right away.
            updateOptimFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the rows and HomeFragment's menu state each time the fragment becomes visible
        // again.
        notifyDataSetChangedToAdapter()
    }

    /**
     * Sorts first, then sets the layout, then clears any selection, and only then redraws, so one
     * refresh shows the final state.
     */
    fun updateOptimFragment(){
        optimViewModel.sortedby(menuOption.selectedSortMenuItemID , menuOption.dropUpFlag)
        optimsAdapter.setViewType(menuOption.listViewActive)
        optimViewModel.selectAllPDF(false)
        notifyDataSetChangedToAdapter()
    }

    fun onOptionsMenuItemSelected(item: MenuItem) {
        // Guard for the case where onViewCreated found HomeFragment not added and no menu was
        // borrowed.
        if(m_menu == null)
            return
        when (item.itemId) {

            R.id.action_delete -> {
                // The dialog is not cancelable, so only the two buttons can close it, and deletion
                // happens only on the positive button.
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Do you want to delete PDF files?")
                    .setMessage("Choose delete to permanently delete files. You can't undo the action.")
                    .setCancelable(false)
                    .setPositiveButton("delete") { dialog, which ->
                        optimViewModel.deleteSelectedPDF()
                        // After deletion, the adapter redraws and HomeFragment re-evaluates its
                        // menu items.
                        notifyDataSetChangedToAdapter()
                        dialog.dismiss()
                    }
                    .setNegativeButton("Cancel") { dialog, which ->
                        dialog.dismiss()
                    }
                val alert: AlertDialog = builder.create()
                alert.show()
            }
            R.id.action_edit -> {
                // Entering edit mode swaps the edit icon, resets selectAll to true so the next
                // select-all tap selects everything, and shows share; leaving edit mode restores
                // the icon, hides share and clears all selections.
                if(!menuOption.editFlag) {
                    menuOption.editFlag = true
                    m_menu!!.findItem(R.id.action_edit)
                        .setIcon(R.drawable.ic_edit_off)
                    menuOption.selectAll = true
                    m_menu!!.findItem(R.id.action_selectAll)
                        .setIcon(R.drawable.ic_select_all)
                    m_menu!!.findItem(R.id.action_share).isVisible = true
                    optimsAdapter.notifyDataSetChanged()
                }
                else {
                    menuOption.editFlag = false
                    m_menu!!.findItem(R.id.action_edit )
                        .setIcon(R.drawable.ic_edit)
                    m_menu!!.findItem(R.id.action_share).isVisible = false
                    optimViewModel.selectAllPDF(false)
                    optimsAdapter.notifyDataSetChanged()
                }
                // Delete, select-all, sort and view each get their visibility inverted rather than
                // set from editFlag; for example, a delete item hidden before the tap becomes
                // visible after it, and a second tap hides it again.
                val isDeleteVisible = m_menu!!.findItem(R.id.action_delete).isVisible
                if (!isDeleteVisible) {
                    m_menu!!.findItem(R.id.action_delete)
                        .isVisible = true
                } else {
                    m_menu!!.findItem(R.id.action_delete)
                        .isVisible = false
                }

                val isSelectAllVisible = m_menu!!.findItem(R.id.action_selectAll).isVisible
                if (!isSelectAllVisible) {
                    m_menu!!.findItem(R.id.action_selectAll)
                        .isVisible = true
                } else {
                    m_menu!!.findItem(R.id.action_selectAll)
                        .isVisible = false
                }

                val isActionSortVisible = m_menu!!.findItem(R.id.action_sort).isVisible
                if (!isActionSortVisible) {
                    m_menu!!.findItem(R.id.action_sort)
                        .isVisible = true
                } else {
                    m_menu!!.findItem(R.id.action_sort)
                        .isVisible = false
                }

                val isActionViewVisible = m_menu!!.findItem(R.id.action_view).isVisible
                if (!isActionViewVisible) {
                    m_menu!!.findItem(R.id.action_view)
                        .isVisible = true
                } else {
                    m_menu!!.findItem(R.id.action_view)
                        .isVisible = false
                }
            }
            R.id.action_selectAll ->{
                // selectAll true means the next tap selects every PDF; after that the icon becomes
                // clear-all and the flag turns false, so the following tap deselects everything
                // and restores the select-all icon.
                if(menuOption.selectAll) {
                    optimViewModel.selectAllPDF(true)
                    menuOption.selectAll = false
                    m_menu!!.findItem(R.id.action_selectAll)
                        .setIcon(R.drawable.ic_clear_all)
                }
                else {
                    optimViewModel.selectAllPDF(false)
                    menuOption.selectAll = true
                    m_menu!!.findItem(R.id.action_selectAll)
                        .setIcon(R.drawable.ic_select_all)
                }
                // Goes through notifyDataSetChangedToAdapter, not the adapter directly, so
                // HomeFragment's menu also reacts to the new selection.
                notifyDataSetChangedToAdapter()
            }
            R.id.action_view -> {
                // Flips listViewActive and passes the new value to setViewType; the icon set is
                // the other layout's icon, e.g. active list switches to grid and shows the list
                // icon.
                if(menuOption.listViewActive) {
                    m_menu!!.findItem(R.id.action_view)
                        .setIcon(R.drawable.ic_baseline_list_24)
                    optimsAdapter.setViewType(false)
                    optimsAdapter.notifyDataSetChanged()
                    menuOption.listViewActive = false
                }
                else {
                    m_menu!!.findItem(R.id.action_view)
                        .setIcon(R.drawable.ic_baseline_grid_view_24)
                    optimsAdapter.setViewType(true)
                    optimsAdapter.notifyDataSetChanged()
                    menuOption.listViewActive = true
                }
            }
            R.id.action_share -> {
                // The view model builds the file list using the fragment's context, and shareFiles
                // sends it through the hosting activity.
                shareFiles(activity, optimViewModel.getFilesToSend(context))
            }

            // Tapping the already-selected sort item flips its direction; tapping a different one
            // resets all five sort icons to the transparent arrow, marks the new item with the up
            // arrow and starts at dropUpFlag true. Example: byName up, tap byName gives down icon
            // and false; then tap bySize gives bySize up and true.
            R.id.byName -> {
                if(menuOption.selectedSortMenuItemID == R.id.byName) {
                    if(menuOption.dropUpFlag) {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                            .setIcon(R.drawable.ic_baseline_arrow_drop_down_24)
                        menuOption.dropUpFlag = false
                    }
                    else {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID )
                            .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                        menuOption.dropUpFlag = true
                    }
                }
                else { //as item not selected yet
                    //first deselect previous sort menu icon
                    m_menu!!.findItem(R.id.byName).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.bySize).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byDate).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byPageCount).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byRecent).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)

                    menuOption.selectedSortMenuItemID = item.itemId
                    m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                    menuOption.dropUpFlag = true
                }
                // Re-sorts with the updated key and direction before redrawing, so the list and
                // the arrow icon agree.
                optimViewModel.sortedby(menuOption.selectedSortMenuItemID, menuOption.dropUpFlag)
                optimsAdapter.notifyDataSetChanged()
            }
            // Same toggle-or-select logic as byName, applied to the size sort item.
            R.id.bySize -> {
                if(menuOption.selectedSortMenuItemID == R.id.bySize) {
                    if(menuOption.dropUpFlag) {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                            .setIcon(R.drawable.ic_baseline_arrow_drop_down_24)
                        menuOption.dropUpFlag = false
                    }
                    else {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID )
                            .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                        menuOption.dropUpFlag = true
                    }
                }
                else { //as item not selected yet
                    //first deselect previous sort menu icon
                    m_menu!!.findItem(R.id.byName).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.bySize).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byDate).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byPageCount).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byRecent).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)

                    menuOption.selectedSortMenuItemID = item.itemId
                    m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                    menuOption.dropUpFlag = true
                }
                optimViewModel.sortedby(menuOption.selectedSortMenuItemID, menuOption.dropUpFlag)
                optimsAdapter.notifyDataSetChanged()
            }
            // Same toggle-or-select logic as byName, applied to the date sort item.
            R.id.byDate -> {
                if(menuOption.selectedSortMenuItemID == R.id.byDate) {
                    if(menuOption.dropUpFlag) {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                            .setIcon(R.drawable.ic_baseline_arrow_drop_down_24)
                        menuOption.dropUpFlag = false
                    }
                    else {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID )
                            .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                        menuOption.dropUpFlag = true
                    }
                }
                else { //as item not selected yet
                    //first deselect previous sort menu icon
                    m_menu!!.findItem(R.id.byName).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.bySize).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byDate).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byPageCount).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byRecent).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)

                    menuOption.selectedSortMenuItemID = item.itemId
                    m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                    menuOption.dropUpFlag = true
                }
                optimViewModel.sortedby(menuOption.selectedSortMenuItemID, menuOption.dropUpFlag)
                optimsAdapter.notifyDataSetChanged()
            }
            // Same toggle-or-select logic as byName, applied to the page-count sort item.
            R.id.byPageCount -> {
                if(menuOption.selectedSortMenuItemID == R.id.byPageCount) {
                    if(menuOption.dropUpFlag) {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                            .setIcon(R.drawable.ic_baseline_arrow_drop_down_24)
                        menuOption.dropUpFlag = false
                    }
                    else {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID )
                            .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                        menuOption.dropUpFlag = true
                    }
                }
                else { //as item not selected yet
                    //first deselect previous sort menu icon
                    m_menu!!.findItem(R.id.byName).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.bySize).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byDate).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byPageCount).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byRecent).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)

                    menuOption.selectedSortMenuItemID = item.itemId
                    m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                    menuOption.dropUpFlag = true
                }
                optimViewModel.sortedby(menuOption.selectedSortMenuItemID, menuOption.dropUpFlag)
                optimsAdapter.notifyDataSetChanged()
            }
            // Same toggle-or-select logic as byName, applied to the recent sort item.
            R.id.byRecent -> {
                if(menuOption.selectedSortMenuItemID == R.id.byRecent) {
                    if(menuOption.dropUpFlag) {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                            .setIcon(R.drawable.ic_baseline_arrow_drop_down_24)
                        menuOption.dropUpFlag = false
                    }
                    else {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID )
                            .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                        menuOption.dropUpFlag = true
                    }
                }
                else { //as item not selected yet
                    //first deselect previous sort menu icon
                    m_menu!!.findItem(R.id.byName).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.bySize).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byDate).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byPageCount).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byRecent).setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)

                    menuOption.selectedSortMenuItemID = item.itemId
                    m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                    menuOption.dropUpFlag = true
                }
                optimViewModel.sortedby(menuOption.selectedSortMenuItemID, menuOption.dropUpFlag)
                optimsAdapter.notifyDataSetChanged()
            }
        } //end when
    }

    // Launches PDFViewer Module when we click on recyclerView
    fun adapterOnClick(pdf: PDFInfo) {
        // The extra keys "PDFFileName" and "PDFFileIsProtected" must match what
        // OptimPDFViewActivity reads; the name passed is the reduced file name, not the source
        // file.
        val pdfViewIntent = Intent(activity, OptimPDFViewActivity::class.java)
        pdfViewIntent.putExtra("PDFFileName", pdf.redusedFileName)
        pdfViewIntent.putExtra("PDFFileIsProtected", pdf.isProtected)
        // Uses the view's context, so if the view is null nothing is launched and the click is
        // silently dropped.
        view?.context?.startActivity(pdfViewIntent)
    }


    /**
     * Delegates straight to the view model, filtering the optimized entries by the given ID.
     */
    fun getOptimizedList(pID: Long): List<PDFInfo> {
        return optimViewModel.getOptimizedList(pID)
    }

    fun addOptimizedFile(
        optionStr: String,
        desfile: File,
        currPDFInfo: PDFInfo,
        reducePercent: Float,
    ) {
        // Stores only the name after the last '/' plus the file's byte length and last-modified
        // time in milliseconds; e.g. a path ending in "/out/a.pdf" is saved as "a.pdf".
        optimViewModel.insertPDF(currPDFInfo, desfile.path.substringAfterLast("/"), desfile.length(), desfile.lastModified(), reducePercent, optionStr)
        // Calls the adapter directly, so unlike notifyDataSetChangedToAdapter this does not ask
        // HomeFragment to refresh its menu.
        optimsAdapter.notifyDataSetChanged()
    }



    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataSetChangedToAdapter(){
        optimsAdapter.notifyDataSetChanged()
        // Skips the menu refresh when HomeFragment is not attached, so updating the list never
        // depends on that fragment being present.
        if(HomeFragment.instance.isAdded) {
            HomeFragment.instance.enableDisableMenuItem()
        }
    }


    /**
     * Holds one shared OptimFragment so other code can reach the same fragment and its list state.
     */
    companion object {
        private const val PDF_SELECTION_CODE = 99
        private var instance: OptimFragment? = null

        /**
         * Returns the same instance on every call; the second null check inside synchronized keeps
         * two threads that both saw null from creating two fragments.
         */
        fun getInstance(): OptimFragment {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = OptimFragment()
                    }
                }
            }
            return instance!!
        }
    }
}
