/*
 * Shows PDF entries in a RecyclerView as either list rows or grid cells, reading each entry and
 * the row count from the fragment's view model rather than from the list submitted to the
 * ListAdapter. One shared flag, set through setViewType, picks the layout for every row.
 * onBindViewHolder passes the entry to the holder's bind, which fills in the name, thumbnail,
 * details and selection mark. In edit mode a tap toggles the entry's selection, redraws all rows
 * and refreshes the home menu; otherwise the tap goes to the fragment's click handler.
 */
package com.DalneNor.PDFOptim.ui.pdf

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.home.HomeFragment
import com.DalneNor.PDFOptim.ui.util.getDateString
import com.DalneNor.PDFOptim.ui.util.getFileSize

import java.io.File
import java.io.IOException
import java.io.InputStream

class PDFSAdapter(val gFrag: PDFFragment) : ListAdapter<PDFInfo,
        PDFSAdapter.PDFViewHolder>(PDFDiffCallback) {
    /* Start
    Function     : getItemViewType
    Description  : this method for setup view type of adaptor base on changing
    Input        :
    Output       : override fun
    */
    override fun getItemViewType(position: Int): Int {
        // Every position gets the same type: 0 for list rows and 1 for grid cells, which
        // onCreateViewHolder maps to pdf_item and pdf_grid_item.
        return if (IsListTypeView) {
            0
        } else {
            1
        }
    }

    /* Start
    Function     : onCreateViewHolder
    Description  : this method for create view of holder.
    Input        :
    Output       : override fun
    */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PDFViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.pdf_item, parent, false)
            PDFViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.pdf_grid_item, parent, false)
            PDFViewHolder(view)
        }
    }

    /**
     * Read by getItemViewType and passed to bind; setViewType does not notify the adapter, so rows
     * already shown keep their layout until they are rebound.
     */
    private var IsListTypeView = true
    fun setViewType(flag: Boolean) {
        IsListTypeView = flag
    }

    /* Start
    Function     : onBindViewHolder
    Description  : this method for setup holder view data.
    Input        :
    Output       : override fun
    */
    override fun onBindViewHolder(holder: PDFViewHolder, position: Int) {
        // The !! throws if the view model returns null for a position below getTotalCount.
        val pdfInfo = gFrag.pdfViewModel.getPDFInfoForIndex(position)!!

        holder.bind(
            gFrag.requireContext(),
            IsListTypeView,
            pdfInfo
        )
        // Visibility is set on every bind because recycled holders keep the state of the row they
        // showed before.
        if (gFrag.menuOption.editFlag) holder.pdfcheckbox.visibility = View.VISIBLE
        else holder.pdfcheckbox.visibility = View.GONE
        holder.itemView.setOnClickListener {
            if (gFrag.menuOption.editFlag == true) {
                if (pdfInfo.isSelected) {
                    // The position is captured when the row is bound; notifyDataSetChanged then
                    // rebinds every row, so each mark and listener matches the new selection.
                    gFrag.pdfViewModel.selectPDFAtIndex(position, false)
                } else {
                    gFrag.pdfViewModel.selectPDFAtIndex(position, true)
                }
                notifyDataSetChanged()
                // The menu refresh runs only while the home fragment is attached.
                val homeFragment = HomeFragment.instance
                if (homeFragment.isAdded) {
                    homeFragment.enableDisableMenuItem()
                }
            } else {
                // Outside edit mode the checkbox is hidden before the entry is passed to the
                // fragment's handler.
                holder.pdfcheckbox.visibility = View.GONE
                gFrag.adapterOnClick(pdfInfo)
            }
        }
    }

    /* Start
    Function     : getItemCount
    Description  : this method for get pdf data count.
    Input        :
    Output       : override fun
    */
    override fun getItemCount(): Int {
        return gFrag.pdfViewModel.getTotalCount()
    }

    class PDFViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var currentPDF: PDFInfo? = null
        private val pdfTextView: TextView = itemView.findViewById(R.id.pdfFile_text)
        private val pdfImageView: ImageView = itemView.findViewById(R.id.pdf_image)
        private val pdfDetailTextView: TextView = itemView.findViewById(R.id.pdfFileDetail_text)

        /* Start
        Function     : bind
        Description  : this method for bind pdf data with views.
        Input        :
        Output       : fun
        */
        fun bind(
            context: Context,
            isListTypeView: Boolean,
            pInfo: PDFInfo
        ) {
            this.currentPDF = pInfo
            val textpdfSize = getFileSize(pInfo.fileSize)
            var textpdfPages = ""
            // Counts of 0 or 1 use the singular, so 1 gives "1 page" and 3 gives "3 pages".
            if (pInfo.pageCount <= 1) {
                textpdfPages = "${pInfo.pageCount} page"
            } else {
                textpdfPages = "${pInfo.pageCount} pages"
            }

            if (pInfo.isProtected) {
                // A protected file with a page count of 0 shows "Password Protected" in place of
                // the page text.
                if (pInfo.pageCount == 0) {
                    textpdfPages = "Password Protected"
                }
                try {
                    // Protected files show a bundled asset image instead of their own thumbnail.
                    val s: Drawable = context.assets.open("SecurityThumbImage@3x.png").use { ims: InputStream -> Drawable.createFromStream(ims, null) }
                    pdfImageView.setImageDrawable(s)
                } catch (ex: IOException) {

                    // If the asset cannot be read, bind returns here, so this row's name, details
                    // and selection mark are not updated.
                    return
                }
            } else {
                // Unprotected files load their thumbnail from the file at pdfImagePath.
                pdfImageView.setImageURI(Uri.fromFile(File(pInfo.pdfImagePath)))
            }
            pdfTextView.setText(pInfo.fileName)

            if (isListTypeView) {
                // The list layout shows date, size and pages; the grid layout leaves out the date.
                pdfDetailTextView.setText(getDateString(pInfo.modificationDate) + ", " + textpdfSize + ", " + textpdfPages)
            } else {
                pdfDetailTextView.setText(textpdfSize + ", " + textpdfPages)
            }

            // A filled check circle marks a selected entry and an outline circle marks an
            // unselected one.
            if (pInfo.isSelected) {
                pdfcheckbox.setImageResource(R.drawable.ic_baseline_check_circle_24)
            } else {
                pdfcheckbox.setImageResource(R.drawable.ic_outline_circle_24)
            }
        }

        /**
         * Public so the adapter can show or hide it depending on edit mode.
         */
        val pdfcheckbox: ImageView = itemView.findViewById(R.id.checkBox)

    }

    private fun setFadeAnimation(view: View) {
        // Fades the view from fully transparent to opaque over 1000 ms.
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.setDuration(1000)
        view.startAnimation(anim)
    }

    /* Start
    Function     : setTranslateAnimation
    Description  : this method for set animation of views.
    Input        :
    Output       : private fun
    */
    private fun setTranslateAnimation(view: View) {
        // All start and end offsets are zero, so the view stays in place for the 1000 ms run.
        val anim = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)
        anim.setDuration(1000)
        view.startAnimation(anim)
    }

    /* Start
    Function     : setScaleAnimation
    Description  : this method for view scaling animation.
    Input        :
    Output       : private fun
    */
    private fun setScaleAnimation(view: View) {
        // Grows the view from zero to full size over 500 ms, pivoting on its bottom-right corner
        // (1.0 relative to itself).
        val anim = ScaleAnimation(
            0.0f, 1.0f, 0.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f
        )
        anim.duration = 500
        view.startAnimation(anim)
    }
}
