/*
 * Shows the sections held by the fragment's OptimViewModel as RecyclerView rows. Each row is a
 * header describing the section's first PDF, above a nested list of all its PDFs. Row count and
 * content come from the view model by index rather than from the ListAdapter's submitted list. The
 * flag from setViewType is passed to every bind, where it picks the child layout manager and
 * divider and is also handed to each OptimChildAdapter.
 */
package com.DalneNor.PDFOptim.ui.optim

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.data.Section
import com.DalneNor.PDFOptim.ui.pdf.PDFDiffCallback
import com.DalneNor.PDFOptim.ui.util.getDateString
import com.DalneNor.PDFOptim.ui.util.getFileSize

import java.io.File
import java.io.IOException

import kotlin.math.absoluteValue

/*
* The adapter class of RecyclerView
*/

class OptimsAdapter(val gFrag: OptimFragment)
    : ListAdapter<PDFInfo, OptimsAdapter.PDFViewHolder>(PDFDiffCallback) {
    /**
     * Read at each bind: true means a one-column list with dividers, false a two-column grid.
     */
    private var IsListTypeView: Boolean = true

    class PDFViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val pdfTextView: TextView = itemView.findViewById(R.id.textViewSection)
        private val pdfDetailTextView: TextView = itemView.findViewById(R.id.pdf_section_Detail_text)
        private val pdfSectionImageView: ImageView = itemView.findViewById(R.id.pdf_section_image)

        /**
         * Created once per holder and reused across binds, so switching modes swaps between the
         * same two managers instead of building new ones.
         */
        private var m_linearLayoutManager = LinearLayoutManager(context)
        private var m_gridLayoutManager = GridLayoutManager(context, 2)
        // for child recyclerview
        var m_itemDecoration: DividerItemDecoration =
                    DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

        val childRecyclerView: RecyclerView = itemView.findViewById(R.id.childRecyclerView)

        fun bind(gFrag: OptimFragment, isListTypeView: Boolean, section: Section) {
            val currSection: Section = section
            val childPDFs: List<PDFInfo> = currSection.sectionItems
            // The header uses only the first PDF of the section, so sectionItems must not be empty
            // or the indexing throws.
            val path = "${childPDFs[0].pdfImagePath}"

            pdfTextView.text = currSection.sectionName

            val fileSize: String = getFileSize(childPDFs[0].fileSize)
            // Zero and one both read as singular, e.g. 0 gives "0 page" and 3 gives "3 pages".
            val pageCount: String = if(childPDFs[0].pageCount <= 1) "${childPDFs[0].pageCount} page"
                                    else "${childPDFs[0].pageCount} pages"
            pdfDetailTextView.text = "${getDateString(childPDFs[0].modificationDate)}, $fileSize, $pageCount"

            if (childPDFs[0].isProtected) {

                try {
                    // Protected files show a fixed security thumbnail from assets; use closes the
                    // stream once the drawable is built.
                    val d = gFrag.requireContext().assets.open("SecurityThumbImage@3x.png").use { ims -> Drawable.createFromStream(ims, null) }
                    pdfSectionImageView.setImageDrawable(d)
                } catch (_: IOException) {
                    // If the asset cannot be read, bind ends here and the child list keeps
                    // whatever adapter and layout it had before.
                    return
                }
            }
            else {
                val imgFile = File(path)
                val imgUri = Uri.fromFile(imgFile)
                pdfSectionImageView.setImageURI(imgUri)
            }

            val childAdapter = OptimChildAdapter(gFrag, isListTypeView, childPDFs)

            // layout manager
            if (isListTypeView) {
                // Adds this holder's divider only when it is not already the first decoration, so
                // rebinding in list mode does not stack duplicate dividers.
                if (childRecyclerView.itemDecorationCount > 0) {
                    val itemDec = childRecyclerView.getItemDecorationAt(0)
                    if (itemDec != m_itemDecoration) {
                        childRecyclerView.addItemDecoration(m_itemDecoration)
                    }
                } else {
                    childRecyclerView.addItemDecoration(m_itemDecoration)
                }
                childRecyclerView.layoutManager = m_linearLayoutManager
            } else {
                childRecyclerView.removeItemDecoration(m_itemDecoration)

                childRecyclerView.layoutManager = m_gridLayoutManager
            }

            childRecyclerView.adapter = childAdapter
            childAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PDFViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.pdf_section, parent, false)
        return PDFViewHolder(parent.context, itemView)
    }

    override fun onBindViewHolder(holder: PDFViewHolder, position: Int) {
        val pdf: Section? = gFrag.optimViewModel.getSectionForIndex(position)
        // Every section after the first gets 60dp of top spacing, converted with the system
        // display density, e.g. 180 px at density 3.
        if (position > 0)
            holder.itemView.setPaddingRelative(0, (60 * Resources.getSystem().displayMetrics.density).toInt(), 0, 0)
        else {
            // The first row's top padding becomes the negative of its current magnitude, e.g. a
            // recycled holder with 180 px gets -180 px.
            val margintop = holder.itemView.paddingTop.absoluteValue
            holder.itemView.setPaddingRelative(0, -margintop, 0, 0)
        }

        // getSectionForIndex must return a section for every position below getTotalSectionCount,
        // or the non-null assertion throws.
        holder.bind(gFrag, IsListTypeView, pdf!!)
    }

    override fun getItemCount() = gFrag.optimViewModel.getTotalSectionCount()

    /**
     * Only stores the flag; rows change layout when they are next bound.
     */
    fun setViewType(flag: Boolean) {
        IsListTypeView = flag
    }
}
