/*
 * Lists the reduced versions of a PDF for OriginalPDFViewActivity. Each row shows the optimization
 * options, the reduced date and size with the percentage saved, and a fixed compress thumbnail.
 * Rows come from a private mutable copy of the given list, not from the ListAdapter's submitted
 * list, and a tap reports the row's PDFInfo back to the activity.
 */
package com.DalneNor.PDFOptim.ui.pdf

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
import com.DalneNor.PDFOptim.ui.util.getDateString
import com.DalneNor.PDFOptim.ui.util.getFileSize

import java.io.IOException

/*
* The adapter class of RecyclerView
*/

@Suppress("UNCHECKED_CAST")
class OptionAdapter(val pfrag: OriginalPDFViewActivity,
            val item_files: List<PDFInfo>)
        : ListAdapter<PDFInfo, OptionAdapter.ViewHolder>(PDFDiffCallback) {

    /**
     * A holder that displays the optimization options and details of a reduced PDF
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val pdfTextView: TextView = itemView.findViewById(R.id.pdfFile_text)
        private val pdfImageView: ImageView = itemView.findViewById(R.id.pdf_image)
        private val pdfDetailTextView: TextView = itemView.findViewById(R.id.pdfFileDetail_text)
        val pdfcheckbox: ImageView = itemView.findViewById(R.id.checkBox)
        private var currentPDF: PDFInfo? = null

        /* Bind the list option info*/
        fun bind(context: Context, pInfo: PDFInfo) {

            currentPDF = pInfo
            val fileSize: String = getFileSize(pInfo.redusedFileSize)
            val percentage: String = pInfo.redusedPercentage.toString()
            val pageCount: String = if(pInfo.pageCount <= 1) "${pInfo.pageCount} page"
                                    else "${pInfo.pageCount} pages"
            // Expands the Mono abbreviation for display, e.g. an option text of Mono shows as
            // Monochrome.
            val tVal = pInfo.optimOptions.replace("Mono", "Monochrome")
            pdfTextView.text = tVal
            // Uses the reduced modification date and size rather than the original ones, e.g. a
            // percentage of 25 shows as "(⬇︎25%)".
            pdfDetailTextView.text = "${getDateString(pInfo.redusedModificationDate)}, $fileSize (⬇︎$percentage%)"
            // If the asset cannot be opened, the image view keeps whatever the recycled view last
            // showed.
            try {
                val d = context.assets.open("CompressThumbImage@3x.png").use { ims -> Drawable.createFromStream(ims, null) }
                pdfImageView.setImageDrawable(d)
            } catch (_: IOException) {
            }
        }
    }

    /**
     * Copied so later changes to the caller's list don't reach the adapter; getItemCount and
     * onBindViewHolder read only this copy.
     */
    var items: MutableList<PDFInfo> = item_files.toMutableList()

    /**
     * Replaces the copy without notifying, so visible rows update only after the caller requests a
     * refresh or they rebind.
     */
    fun setListItems(item_files: List<PDFInfo>) {
        items = item_files.toMutableList()
    }

    /* Creates and inflates view and return ViewHolder  */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.pdf_item, parent, false)
        return ViewHolder(view)
    }

    /* Gets current list items and passes it to the holder  */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current: PDFInfo = items[position]
        // The activity also serves as the Context for loading the thumbnail asset.
        holder.bind(pfrag, current)
        // Set again on every bind so a recycled view reports the item it currently shows.
        holder.itemView.setOnClickListener {
            pfrag.adapterOnClick(current)
        }
    }

    /* Returns the size of the list */
    override fun getItemCount() = items.size

}
