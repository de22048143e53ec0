/*
 * Shows PDFInfo records as list rows or grid cells, chosen once by the flag passed in. Rows are
 * read from items, a mutable copy of item_files, rather than from the ListAdapter's submitted
 * list. While the owning OptimFragment's menuOption.editFlag is set, a tap toggles the row's
 * selection in both items and optimViewModel, redraws all rows and asks HomeFragment to refresh
 * its menu. Otherwise the tap goes to gFrag.adapterOnClick.
 */
package com.DalneNor.PDFOptim.ui.optim

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.home.HomeFragment
import com.DalneNor.PDFOptim.ui.pdf.PDFDiffCallback
import com.DalneNor.PDFOptim.ui.util.getDateString
import com.DalneNor.PDFOptim.ui.util.getFileSize
import java.io.IOException
import java.io.InputStream

class OptimChildAdapter(val gFrag: OptimFragment, flag: Boolean, val item_files: List<PDFInfo>)
    : ListAdapter<PDFInfo,OptimChildAdapter.ViewHolder>(PDFDiffCallback){

    /**
     * The click handler writes isSelected into this copy, and getItemCount reads its size.
     */
    var items = item_files.toMutableList()
    private var IsListTypeView = flag

    /**
     * Every row shares one view type, 0 for the list layout and 1 for the grid layout, so one
     * adapter never mixes the two.
     */
    override fun getItemViewType(position: Int): Int {
        return if(IsListTypeView) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.pdf_item, parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.pdf_grid_item, parent, false)
            ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = items[position]
        val ctx = gFrag.requireContext()
        holder.bind(ctx, IsListTypeView, info)
        // show the selection mark only while editing
        if (gFrag.menuOption.editFlag) {
            holder.pdfcheckbox.visibility = View.VISIBLE
        } else {
            holder.pdfcheckbox.visibility = View.GONE
        }
        // toggle selection while editing, otherwise open the item
        holder.itemView.setOnClickListener {
            if (gFrag.menuOption.editFlag) {
                // Selection is stored in the view model under info.id and info.redusedFileName and
                // copied into items, so the full redraw below shows the new check icon.
                if (info.isSelected) {
                    gFrag.optimViewModel.selectPDFAtIndex(info.id, info.redusedFileName, false)
                    items[position].isSelected = false
                } else {
                    gFrag.optimViewModel.selectPDFAtIndex(info.id, info.redusedFileName, true)
                    items[position].isSelected = true
                }
                this.notifyDataSetChanged()
                val homeFrg = HomeFragment.instance
                // enableDisableMenuItem is only called while HomeFragment.instance is attached.
                if (homeFrg.isAdded) {
                    homeFrg.enableDisableMenuItem()
                }
            } else {
                holder.pdfcheckbox.visibility = View.GONE
                gFrag.adapterOnClick(info)
            }
        }
    }
    override fun getItemCount() = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val pdfTextView: TextView = itemView.findViewById(R.id.pdfFile_text)
        private val pdfImageView: ImageView = itemView.findViewById(R.id.pdf_image)
        private val pdfDetailTextView: TextView = itemView.findViewById(R.id.pdfFileDetail_text)
        val pdfcheckbox: ImageView = itemView.findViewById(R.id.checkBox)
        /**
         * List rows show the modification date, size and percentage saved, while grid cells show
         * only size and percentage. The check icon follows isSelected.
         */
        @SuppressLint("SetTextI18n")
        fun bind(context: Context, isListTypeView: Boolean, pInfo: PDFInfo) {
            currentPDF = pInfo
            val fileSize = getFileSize(pInfo.redusedFileSize)
            val redusedPercentage = pInfo.redusedPercentage
            // A count of 3 gives "3 pages", while 1 and 0 both take the singular form.
            val strPgCount = if (pInfo.pageCount > 1) "${pInfo.pageCount} pages"
                                else "${pInfo.pageCount} page"
            // Each occurrence of Mono in the options text is replaced with Monochrome before it is
            // shown as the detail line.
            val strOptimDetail = pInfo.optimOptions.replace("Mono", "Monochrome")
            pdfDetailTextView.text = strOptimDetail

            if(isListTypeView) {
                val redusedModificationDate = pInfo.redusedModificationDate
                val strDate = getDateString(redusedModificationDate)
                pdfTextView.text = "$strDate, $fileSize (⬇︎$redusedPercentage%)"
            } else {
                pdfTextView.text = "$fileSize (⬇︎$redusedPercentage%)"
            }
            if (pInfo.isSelected) {
                pdfcheckbox.setImageResource(R.drawable.ic_baseline_check_circle_24)
            } else {
                pdfcheckbox.setImageResource(R.drawable.ic_outline_circle_24)
            }
            try {
                // Every row gets the same bundled asset image, and use closes the stream after
                // decoding. A missing or unreadable asset leaves the recycled view's previous
                // image in place.
                val thumb = context.assets.open("CompressThumbImage@3x.png").use { fis: InputStream -> Drawable.createFromStream(fis, null) }
                pdfImageView.setImageDrawable(thumb);
            } catch (e: IOException) {

            }
        }

        private var currentPDF: PDFInfo? = null
    }
}
