/*
 * Shows the user's imported PDFs in a RecyclerView that switches between a divided list and a
 * two-column grid, and handles selection, deletion, sharing, sorting and view changes for menu
 * items that HomeFragment forwards. Menu state lives in a MenuOption object shared with
 * HomeFragment. updatePDFFragment copies that object and the menu reference, and menu handling
 * does nothing until it has run. New files arrive from the system picker opened by the FAB or from
 * URIs held by MainActivity. openFileWithListData copies them into filesDir/PDFFiles on a worker
 * thread, then inserts records through PDFViewModel on the main thread. Most changes end in
 * notifyDataSetChangedToAdapter, which redraws the list and asks HomeFragment to refresh its menu.
 */
package com.DalneNor.PDFOptim.ui.pdf

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.DalneNor.PDFOptim.MainActivity
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.logger
import com.DalneNor.PDFOptim.ui.data.MenuOption
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.data.deleteOptimFiles
import com.DalneNor.PDFOptim.ui.home.HomeFragment
import com.DalneNor.PDFOptim.ui.optim.OptimFragment
import com.DalneNor.PDFOptim.ui.util.GetPageCountNPasswordInPDF
import com.DalneNor.PDFOptim.ui.util.getFileFromUri
import com.DalneNor.PDFOptim.ui.util.getProperUniqueFile
import com.DalneNor.PDFOptim.ui.util.moveFile
import com.DalneNor.PDFOptim.ui.util.shareFiles
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File

class PDFFragment : Fragment() {
    /**
     * Set only by updatePDFFragment from HomeFragment; while it is null, onOptionsMenuItemSelected
     * returns at once.
     */
    private var m_menu: Menu? = null
    /**
     * After updatePDFFragment this is the same object HomeFragment holds, so flag changes made
     * here are seen there as well.
     */
    var menuOption = MenuOption()


    /**
     * Built by PDFViewModelFactory with this fragment and scoped to it through the viewModels
     * delegate.
     */
    val pdfViewModel: PDFViewModel by viewModels {
        PDFViewModelFactory(this)
    }
    private lateinit var pdfsAdapter: PDFSAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var m_linearLayoutManager: LinearLayoutManager
    private lateinit var m_gridLayoutManager: GridLayoutManager
    /**
     * A single divider instance is kept so it can be removed and re-added by identity when the
     * layout switches between grid and list.
     */
    lateinit var m_itemDecoration: RecyclerView.ItemDecoration
    /**
     * Visible only while openFileWithListData is importing files.
     */
    private var m_addFileProgressBar: ProgressBar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The list starts in linear mode with the divider attached; updatePDFFragment or the view
        // menu item can swap in the grid manager.
        val view: View = inflater.inflate(R.layout.fragment_pdf, container, false)
        m_linearLayoutManager = LinearLayoutManager(context)
        // The grid shows two columns.
        m_gridLayoutManager = GridLayoutManager(context, 2)
        m_itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

        pdfsAdapter = PDFSAdapter(this)


        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = m_linearLayoutManager
        recyclerView.adapter = pdfsAdapter

        recyclerView.addItemDecoration(m_itemDecoration)


        pdfsAdapter.notifyDataSetChanged()


        val fab: FloatingActionButton = view.findViewById(R.id.fab)
        fab.setOnClickListener { fabOnClick() }

        m_addFileProgressBar = view.findViewById<ProgressBar>(R.id.progressBarFiles)
        // Hidden until an import starts.
        m_addFileProgressBar!!.visibility = View.GONE

        if (pdfViewModel == null) {
            activity?.logger("pdfViewModel = null")
        }

        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // URIs already held by MainActivity are imported once the view exists; the import clears
        // them again, so they are not imported twice. The cast throws if the host activity is not
        // MainActivity.
        val filesList = (activity as MainActivity).getFilesUri()
        if (filesList.size > 0) {
            openFileWithListData(filesList)
        }

    }

    override fun onResume() {
        super.onResume()
        // Redraws on every resume, so the list and HomeFragment's menu state match the current
        // data after another screen closes.
        notifyDataSetChangedToAdapter()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }


    /**
     * Takes the menu and MenuOption from HomeFragment.instance, re-sorts, applies the stored view
     * mode and clears the selection. It must run before any menu item is handled; the !! throws if
     * HomeFragment has no menu yet.
     */
    fun updatePDFFragment() {
        m_menu = HomeFragment.instance.m_menu!!

        menuOption = HomeFragment.instance.menuOption
        activity?.logger("switch_start")

        if (pdfViewModel != null)
            pdfViewModel.sortedby(menuOption.selectedSortMenuItemID, menuOption.dropUpFlag)


        if (!menuOption.listViewActive) {
            recyclerView.layoutManager = m_gridLayoutManager
            recyclerView.removeItemDecoration(m_itemDecoration)

        } else {
            // Only the decoration at index 0 is compared, so the divider is not added twice when
            // it already sits first.
            if (recyclerView.itemDecorationCount > 0) {
                val decor = recyclerView.getItemDecorationAt(0)

                // check for that decoration if it is already attached
                if (decor != m_itemDecoration) {
                    recyclerView.addItemDecoration(m_itemDecoration)
                }
            } else {
                recyclerView.addItemDecoration(m_itemDecoration)
            }
            recyclerView.layoutManager = m_linearLayoutManager

        }

        pdfsAdapter.setViewType(menuOption.listViewActive)
        // Any change of view mode also drops the current selection.
        pdfViewModel.selectAllPDF(false)

        notifyDataSetChangedToAdapter()
        activity?.logger("switch_end")
    }

    fun onOptionsMenuItemSelected(item: MenuItem) {
        if (m_menu == null) return
        when (item.itemId) {
            // Edit toggles selection mode. Entering it sets selectAll, so the next select-all
            // press selects everything. Leaving it clears the selection. Then delete, select-all,
            // sort and view each flip their visibility, so the first pair and the second pair
            // always show in opposite modes.
            R.id.action_edit -> {
                if (!menuOption.editFlag) {
                    menuOption.editFlag = true
                    m_menu!!.findItem(R.id.action_edit).setIcon(R.drawable.ic_edit_off)
                    menuOption.selectAll = true
                    m_menu!!.findItem(R.id.action_selectAll)
                        .setIcon(R.drawable.ic_select_all)
                    m_menu!!.findItem(R.id.action_share).isVisible = true
                } else {
                    menuOption.editFlag = false
                    m_menu!!.findItem(R.id.action_edit).setIcon(R.drawable.ic_edit)
                    m_menu!!.findItem(R.id.action_share).isVisible = false
                    pdfViewModel.selectAllPDF(false)
                }
                if (!m_menu!!.findItem(R.id.action_delete).isVisible) m_menu!!.findItem(R.id.action_delete).isVisible =
                    true else m_menu!!.findItem(R.id.action_delete).isVisible = false
                if (!m_menu!!.findItem(R.id.action_selectAll).isVisible) m_menu!!.findItem(R.id.action_selectAll).isVisible =
                    true else m_menu!!.findItem(R.id.action_selectAll).isVisible = false
                if (!m_menu!!.findItem(R.id.action_sort).isVisible) m_menu!!.findItem(R.id.action_sort).isVisible =
                    true else m_menu!!.findItem(R.id.action_sort).isVisible = false
                if (!m_menu!!.findItem(R.id.action_view).isVisible) m_menu!!.findItem(R.id.action_view).isVisible =
                    true else m_menu!!.findItem(R.id.action_view).isVisible = false

                notifyDataSetChangedToAdapter()
            }
            R.id.action_delete -> {
                // The dialog can't be dismissed by tapping outside it, so the user must choose
                // delete or Cancel.
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Do you want to delete PDF files?")
                    .setMessage("Choose delete to permanently delete files. You can't undo the action.")
                    .setCancelable(false)
                    .setPositiveButton(
                        "delete"
                    ) { dialog, _ ->
                        val fileList = pdfViewModel.deleteSelectedPDF()
                        notifyDataSetChangedToAdapter()
                        if (HomeFragment.instance.IsOptimFragment() && OptimFragment.getInstance().isAdded)
                            OptimFragment.getInstance().optimViewModel.deletePDFFromList(fileList)
                        else
                            deleteOptimFiles(context, fileList)

                        dialog.dismiss()
                    }
                    .setNegativeButton(
                        "Cancel"
                    ) { dialog, _ ->
                        dialog.dismiss()
                    }
                val alert = builder.create()
                alert.show()
            }
            R.id.action_selectAll -> {
                // selectAll true means the next press selects every item; the icon then changes to
                // the clear action, and the next press reverses it.
                if (menuOption.selectAll) {
                    pdfViewModel.selectAllPDF(true)
                    menuOption.selectAll = false
                    m_menu!!.findItem(R.id.action_selectAll).setIcon(R.drawable.ic_clear_all)
                } else {
                    pdfViewModel.selectAllPDF(false)
                    menuOption.selectAll = true
                    m_menu!!.findItem(R.id.action_selectAll)
                        .setIcon(R.drawable.ic_select_all)
                }
                notifyDataSetChangedToAdapter()
            }
            // Shares the files the view model returns for the current selection.
            R.id.action_share -> shareFiles(activity, pdfViewModel.getFilesToSend(context))
            R.id.action_view -> {
                // The icon always shows the mode the next press switches to: the list icon while
                // in grid mode, the grid icon while in list mode.
                if (menuOption.listViewActive) {
                    m_menu!!.findItem(R.id.action_view)
                        .setIcon(R.drawable.ic_baseline_list_24)
                    recyclerView.layoutManager = m_gridLayoutManager
                    recyclerView.removeItemDecoration(m_itemDecoration)
                    pdfsAdapter.setViewType(false)
                    menuOption.listViewActive = false
                } else {
                    m_menu!!.findItem(R.id.action_view)
                        .setIcon(R.drawable.ic_baseline_grid_view_24)
                    recyclerView.layoutManager = m_linearLayoutManager
                    recyclerView.addItemDecoration(m_itemDecoration)
                    pdfsAdapter.setViewType(true)
                    menuOption.listViewActive = true
                }
                notifyDataSetChangedToAdapter()
            }
            // Pressing the current sort key flips its direction. Pressing another key resets all
            // five arrows to transparent, marks the new key with an up arrow and sets dropUpFlag.
            // Example: byName is up; pressing byName makes it down with dropUpFlag false; then
            // pressing bySize shows bySize up with dropUpFlag true.
            R.id.bySize, R.id.byRecent, R.id.byPageCount, R.id.byName, R.id.byDate -> {
                if (menuOption.selectedSortMenuItemID == item.itemId) {
                    if (menuOption.dropUpFlag) {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                            .setIcon(R.drawable.ic_baseline_arrow_drop_down_24)
                        menuOption.dropUpFlag = false
                    } else {
                        m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                            .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                        menuOption.dropUpFlag = true
                    }
                } else {
                    m_menu!!.findItem(R.id.byName)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.bySize)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byDate)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byPageCount)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    m_menu!!.findItem(R.id.byRecent)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_trans_24)
                    menuOption.selectedSortMenuItemID = item.itemId
                    m_menu!!.findItem(menuOption.selectedSortMenuItemID)
                        .setIcon(R.drawable.ic_baseline_arrow_drop_up_24)
                    menuOption.dropUpFlag = true
                }
                pdfViewModel.sortedby(menuOption.selectedSortMenuItemID, menuOption.dropUpFlag)
                // Calls the adapter directly, so HomeFragment's menu enablement is not refreshed
                // after a sort.
                pdfsAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun fabOnClick() {
        // Asks for openable PDF content and allows several picks; the result reaches
        // onActivityResult through resultFilesLauncher.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.type = "application/pdf"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        resultFilesLauncher.launch(intent)
    }

    /**
     * The viewer receives only the record id.
     */
    fun adapterOnClick(pdf: PDFInfo) {
        val intent = Intent(
            activity,
            OriginalPDFViewActivity::class.java
        )
        intent.putExtra("PDFId", pdf.id)
        startActivity(intent)
    }

    /**
     * Reads DISPLAY_NAME from the first row of the query. It returns null when the fragment has no
     * context or when anything throws, including the !! on a null cursor, because the catch takes
     * every exception.
     */
    private fun getRealFileNameFromURI(contentURI: Uri): String? {
        var result: String? = null
        if (context != null) try {
            context!!.contentResolver.query(contentURI, null, null, null, null)!!.use { cursor ->
                cursor.moveToFirst()
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    private fun onActivityResult(requestCode: Int, result: ActivityResult) {
        // The launcher passes only PDF_SELECTION_CODE, so this check always holds on that path.
        if (requestCode == PDF_SELECTION_CODE) {
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data == null) {
                    //no data present
                    return
                }
                val fileList: ArrayList<Uri> = ArrayList()
                // Several picks arrive in clipData and a single pick in data.data. Example:
                // choosing three PDFs gives itemCount 3 and three URIs in fileList.
                if (data.clipData != null) {
                    var i = 0
                    val count = data.clipData!!.itemCount
                    if (count > 0) do {
                        fileList.add(data.clipData!!.getItemAt(i).uri)
                        i += 1
                    } while (i < count)
                } else {
                    // Throws if the result has neither clipData nor data.
                    val pdfUri = data.data!!
                    fileList.add(pdfUri)
                }
                if (fileList.size > 0) {
                    openFileWithListData(fileList)
                }
            }
        }
    }

    fun openFileWithListData(files: ArrayList<Uri>){

        // Copying runs on a worker thread, and every view change is posted back through
        // runOnUiThread. FLAG_NOT_TOUCHABLE blocks input on the whole window from here until the
        // second UI block clears it. The context is taken here, as the fragment may be detached
        // while the worker copies.
        val appContext = requireContext().applicationContext
        Thread {

            // getting file from all   pdf viewer
            if (activity != null)
                activity!!.runOnUiThread {
                    m_addFileProgressBar!!.visibility = View.VISIBLE
                    if (activity != null) {
                        val window: Window? = activity!!.window
                        window?.setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                    }
                }

            // Holds only the files that were both copied and moved into PDFFiles.
            val listOfFolderFiles: ArrayList<File> = ArrayList()

            var i = 0
            if(files.size > 0) do {
                val uri = files[i]

                activity?.logger(uri.toString())
                // File(it).name keeps only the last path segment of the display name, so "a/b.pdf"
                // becomes "b.pdf". Together with the checks for empty, "." and "..", this keeps
                // the target directly under PDFFiles.
                val filename = getRealFileNameFromURI(uri)?.let { File(it).name }
                if (filename != null) {
                    if (filename.isNotEmpty() && filename != "." && filename != "..") {
                        // copy file to our folder
                        val file: File? = getFileFromUri(appContext.contentResolver, uri, appContext.cacheDir)
                        if (file != null) {

                            // The PDFFiles path goes through getProperUniqueFile before the move,
                            // and a file is kept only if moveFile returns true.
                            val tmpFile = getProperUniqueFile(
                                File(
                                    appContext.filesDir.absolutePath + "/PDFFiles/" + filename
                                )
                            )

                            if (moveFile(file, tmpFile))
                                listOfFolderFiles.add(tmpFile)
                        }
                    }
                }
                i++
            } while (i < files.size)

            // The page count and password check and the inserts run on the main thread. filename
            // and pdfInfo keep only the last file's values, so the viewer launch
            // below depends on that file alone; the refresh follows any insert.
            activity?.runOnUiThread {
                activity?.logger("add_file_start")

                // These are declared outside the loop, so after it they hold the last file's
                // values.
                var filename: String? = null
                var pdfInfo: PDFInfo? = null
                var added = false
                var i = 0
                if(listOfFolderFiles.size > 0) do {
                    val file = listOfFolderFiles[i]
                    filename = file.path.substringAfterLast("/")
                    val size = file.length()

                    // get the number of pages in a pdf file
                    pdfInfo = GetPageCountNPasswordInPDF(appContext, file)

                    if (pdfInfo != null) {
                        pdfViewModel.insertPDF(
                            pdfInfo!!,
                            filename,
                            size,
                            file.lastModified()
                        )
                        added = true
                    }
                    i++
                } while (i < listOfFolderFiles.size)

                activity?.logger("add_file_end")

                (activity as? MainActivity)?.clearFilesUri()
                m_addFileProgressBar!!.visibility = View.GONE
                if (activity != null) {
                    val window: Window? = activity!!.window
                    // Touch input comes back whether or not any file was imported.
                    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }

                // update list with new file
                if (added) {
                    // If edit mode is on, running the edit handler leaves it, clears the selection
                    // and restores the menu before the refresh.
                    if (menuOption.editFlag) {
                        val item = m_menu!!.findItem(R.id.action_edit)
                        onOptionsMenuItemSelected(item)
                    }
                    notifyDataSetChangedToAdapter()
                }

                // The viewer opens only when exactly one file was moved and its record was
                // inserted; importing two files opens nothing.
                if (listOfFolderFiles.size == 1 && filename != null && pdfInfo != null) {
                    val intent = Intent(
                        activity,
                        OriginalPDFViewActivity::class.java
                    )
                    intent.putExtra("PDFFileName", filename)
                    intent.putExtra("IsPDFProtected", pdfInfo!!.isProtected)
                    intent.putExtra("PDFId", pdfInfo!!.id)
                    startActivity(intent)
                }
            }
        }.start()
    }



    /**
     * HomeFragment's menu refresh is skipped while it is not added.
     */
    fun notifyDataSetChangedToAdapter() {
        pdfsAdapter.notifyDataSetChanged()
        if (HomeFragment.instance.isAdded)
            HomeFragment.instance.enableDisableMenuItem()
    }

    /**
     * Registered as the fragment is constructed, since registerForActivityResult must be called
     * before the fragment is created.
     */
    var resultFilesLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onActivityResult(
            PDF_SELECTION_CODE,
            result
        )
    }

    companion object {
        /**
         * The only request code passed to onActivityResult.
         */
        private const val PDF_SELECTION_CODE = 99
        private var instance: PDFFragment? = null
        /**
         * Creates one PDFFragment on first use and returns it to every caller; the second null
         * check runs while holding the companion's lock.
         */
        fun getInstance(): PDFFragment {

            if(instance == null){
                synchronized(this){
                    if (instance == null)
                        instance = PDFFragment()
                }
            }

            return instance!!
        }
    }
}
