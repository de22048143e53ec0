/*
 * Displays one stored PDF, asking for its password first when the record is marked protected, and
 * hosts a bottom sheet for choosing resolution, color model, JPEG quality and a graphics level. It
 * then runs a native optimizer through JNI on a worker thread. A request whose option string
 * already exists in the OPTIMFiles metadata just reopens that earlier result; otherwise output
 * goes to a cache file and, on completion, is moved under OPTIMFiles, recorded and listed newest
 * first. Progress, completion and page-image handling share activity state: pInfo,
 * selectedradiobutton, graphicsLevel, convertAll and the volatile conversionProcess flag. In
 * convert-all mode a worker loop feeds files one at a time, starting the next only after the
 * completion handler sets conversionProcess back to true.
 */
package com.DalneNor.PDFOptim.ui.pdf

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.logger
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.data.readPDFInfoData
import com.DalneNor.PDFOptim.ui.data.writePDFInfoData
import com.DalneNor.PDFOptim.ui.home.HomeFragment
import com.DalneNor.PDFOptim.ui.optim.OptimFragment
import com.DalneNor.PDFOptim.ui.optim.OptimPDFViewActivity
import com.DalneNor.PDFOptim.ui.util.InputFilterMinMax
import com.DalneNor.PDFOptim.ui.util.Process_BannerAds
import com.DalneNor.PDFOptim.ui.util.getCacheFile
import com.DalneNor.PDFOptim.ui.util.getProperUniqueFile
import com.DalneNor.PDFOptim.ui.util.moveFile
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Date
import java.util.Locale

/*
Activity for displaying Original PDF file. App can display Simple PDF files
  along with password protected PDF files.
  Optimization process can also started from here
 */
class OriginalPDFViewActivity : AppCompatActivity(),
    OnLoadCompleteListener,
    OnPageScrollListener,
    OnErrorListener {

    // When convertAll is true then progress dialog will have progress for
    // optimization of all the files
    var convertAll: Boolean = false;
    var handler: Handler? = null
    /**
     * Record of the PDF being shown, looked up by PDFId in onCreate. processCompress replaces it
     * with each file in turn, so setProgressValue and the completion handler size their work from
     * whichever file is currently being optimized, not necessarily the one on screen.
     */
    var pInfo: PDFInfo? = null
    /**
     * Controls the option sheet that holds the optimization settings; it is initialized in
     * initView, so slideUpDownOptionBottomSheet must not run before initView.
     */
    private lateinit var optionbottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    private lateinit var progressbottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>
    /**
     * Id read from the launching intent; it keys the lookup of pInfo and filters which optimized
     * results belong to this PDF.
     */
    var PDFId: Long? = null
    /**
     * Page badge over the viewer, rewritten on every scroll as the current page over the total.
     */
    var pageNumberView: TextView? = null
    var progressbarhorizontal: ProgressBar? = null
    var textviewhorizontalprogress: TextView? = null
    /**
     * Checked color model button. Its label text, not its id, decides behavior: "Mono" hides
     * quality, and "RGB", "Gray" and "Mono" choose the path in processImageData. The text also
     * goes into option strings and into the native call. It starts as the RGB button until the
     * radio group reports a change.
     */
    private var selectedradiobutton: RadioButton? = null
    // this is the image of the page that is compressed. This will be only
    // in memory.
    var imageByteArray:ByteArray? = null
    /**
     * Kept from onCreateOptionsMenu so the option sheet callback can toggle the edit action's
     * visibility.
     */
    var mMenu: Menu? = null
    // Optimization process started one by one. conversionProcess is false
    // while the current file is being optimized.
    @Volatile var conversionProcess: Boolean = true
    /**
     * Name of the PDF inside filesDir/PDFFiles; it is also the action bar title and the key passed
     * to updatePDFWithPageCountNPassword.
     */
    var currentPDFFileName: String? = null
    var m_progressbarview: View? = null
    var m_progressdialog: AlertDialog? = null
    var m_builder: AlertDialog.Builder? = null
    /**
     * Filled only in loadComplete after a protected PDF opens with the typed password. The
     * single-file optimize path sends it to the native optimizer, while convert-all uses each
     * record's stored password instead.
     */
    var currentPDFFilePassword:String = ""
    /**
     * Copied from pInfo in onCreate; loadComplete checks it before taking the password from the
     * dialog field.
     */
    var currentPDFIsProtected:Boolean = false
    /**
     * Created on the first call to processPreviousOptimizationList and refilled on later calls.
     */
    var optionAdapter:OptionAdapter?=null
    var isPasswordCurrect=false
    // PDF can be password protected. The password can be entered in dialog form.
    // following are related to that dialog
    var mPasswordAlertDialog: AlertDialog? = null
    /**
     * Password field inside that dialog; loadComplete reads it and onError clears it.
     */
    var mEditText: EditText? = null

    /**
     * Text of the selected entry in levels_array, kept current by the spinner listener. It is sent
     * as-is to the native optimizer and written into option strings, so stored optimOptions depend
     * on those exact labels.
     */
    var graphicsLevel="None"
    /**
     * Files started so far in convert-all mode. createProgressDialog resets it, it rises each time
     * a file reports progress value 1, and it is divided by the total count for the bar.
     */
    var staticProgressFileCount=0

    companion object{
        private const val PDF_SELECTION_CODE = 99
    }

    /**
     * Only declared here; its body is native code reached through JNI. Arguments in order: source
     * PDF path, output path in the cache directory, password, color model label, JPEG quality 0 to
     * 100, resolution in ppi, and the graphics level label.
     */
    external fun callOptimFromJNI(source: String, dest: String, password: String, colormodel: String, quality: Int, resolution: Int, graphicsLevel: String)
    /**
     * Wired to the cancel button of the progress dialog; it only signals the native side, and the
     * dialog closes later through dismissProgressDialog.
     */
    external fun cancelProgressFromJNI()

    /**
     * Builds the viewer only when the launching intent carries extras; with extras but no matching
     * record, the activity finishes at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_originalpdfview)
        val bundle = intent.extras
        if (bundle != null) {
            // Bundle.getLong yields 0 when the key is absent, so a missing id simply fails the
            // lookup below.
            PDFId = bundle.getLong("PDFId")
            // The record comes from PDFFragment's view model only while that fragment is attached;
            // otherwise pInfo stays null and the else branch finishes the activity.
            if (PDFFragment.getInstance().isAdded && PDFFragment.getInstance().pdfViewModel != null) {
                pInfo = PDFFragment.getInstance().pdfViewModel.getPDFInfoForId(PDFId!!)
            }
            if (pInfo != null) {
                logger("getting proper pdfInfo:" + pInfo)
                currentPDFFileName = pInfo?.fileName
                var lpassword = pInfo?.password.toString()
                var lisProtected = pInfo?.isProtected!!
                currentPDFIsProtected = lisProtected
                // Originals live under filesDir/PDFFiles, and the optimize path reads its source
                // from the same place.
                val pdfFile = File(applicationContext?.filesDir?.absolutePath + "/PDFFiles/" +  currentPDFFileName)
                // A protected PDF is not loaded yet; showPdfFromUri runs only when the user
                // confirms a password in the dialog.
                if(pInfo!=null && pInfo?.isProtected!!){
                    val uri: Uri = Uri.fromFile(pdfFile)
                    showInputPasswordDialog(uri)
                }
                else{
                    var uri: Uri = Uri.fromFile(pdfFile)
                    showPdfFromUri(uri, lpassword)
                }

                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                Process_BannerAds(this@OriginalPDFViewActivity)
                // initView attaches the listeners that the settings restore in onResume relies on;
                // onResume always runs after onCreate.
                initView()
                supportActionBar?.setTitle(currentPDFFileName)
                pageNumberView = findViewById(R.id.PageNumberForPDFView)
                // Rounded corners of 10 on a dark gray fill give the page badge its background.
                val shapeAppearanceModel = ShapeAppearanceModel()
                    .toBuilder()
                    .setAllCorners(CornerFamily.ROUNDED, 10f)
                    .build()
                val shapeDrawable = MaterialShapeDrawable(shapeAppearanceModel)
                shapeDrawable.fillColor = ContextCompat.getColorStateList(
                    this@OriginalPDFViewActivity,
                    R.color.dark_gray
                )
                ViewCompat.setBackground(pageNumberView!!, shapeDrawable)
                // Keeps the soft keyboard closed on entry even though the option sheet contains
                // text fields.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            } else {
                logger("Not getting proper pdfInfo:" + pInfo)
                finish()
            }
        }
    }

    /**
     * Wires the option sheet: input filters and step buttons for resolution and quality, color
     * model switching, the graphics level spinner, the previous results list, and the cancel and
     * optimize actions.
     */
    private fun initView() {
        selectedradiobutton=findViewById<RadioButton>(R.id.RGBRadioButton)
        progressbarhorizontal = findViewById<ProgressBar>(R.id.progressBarHorizontal)
        textviewhorizontalprogress = findViewById<TextView>(R.id.textViewHorizontalProgress)

        val bottomsheetOptionId: ConstraintLayout =findViewById(R.id.optionSheet1)
        optionbottomSheetBehavior = BottomSheetBehavior.from(bottomsheetOptionId)

        // Hides the edit action while the sheet is fully open and shows it in every other state,
        // so the menu only offers to open the sheet when it is not already open.
        optionbottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState==BottomSheetBehavior.STATE_EXPANDED){
                    mMenu!!.findItem(R.id.action_edit).isVisible=false
                }
                else{
                    mMenu!!.findItem(R.id.action_edit).isVisible=true
                }
            }

        })

        val cancelbutton=findViewById<Button>(R.id.cancel_button)
        val optimizebutton=findViewById<Button>(R.id.optimize_button)
        val colorModelRadioGroup=findViewById<RadioGroup>(R.id.colorModelRadioGroup)
        val qualityEditText=findViewById<TextView>(R.id.quality_edit_Text_label)
        val resolutionminusbutton=findViewById<Button>(R.id.resolution_minus_button)
        val resolutionplusbutton=findViewById<Button>(R.id.resolution_plus_button)
        val resolutioneditnumber=findViewById<EditText>(R.id.resolutionTextNumber)
        val qualityminusbutton=findViewById<Button>(R.id.quality_minus_button)
        val qualityplusbutton=findViewById<Button>(R.id.quality_plus_button)
        val qualityeditnumber=findViewById<EditText>(R.id.qualityTextNumber)
        val divider=findViewById<View>(R.id.view5)

        // The results list depends on PDFId, which onCreate sets before calling initView.
        createSpinnerForGraphicsLevel()
        processPreviousOptimizationList()

        // Bounds of 0 to 100 for quality and 1 to 600 for resolution, the same limits the step
        // buttons clamp to.
        qualityeditnumber.filters = arrayOf<InputFilter>(InputFilterMinMax(0, 100))
        resolutioneditnumber.filters = arrayOf<InputFilter>(InputFilterMinMax(1, 600))

        resolutionminusbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The fallback of 73 means empty or non-numeric text turns into 72 after the
                // decrement below.
                var resolution:Int=73;
                try {
                    resolution= resolutioneditnumber.text.toString().toInt()
                }
                catch (e:Exception){

                }
                //72 is the standard PDF resolution.
                //below 50 the step is 1
                //from 50 up to 200 the value snaps to multiples of 72
                //from 200 the value snaps to multiples of 100

                --resolution
                // Examples: 300 becomes 299, then 200. 200 becomes 199, and 199/72 is 2, so 144.
                // 144 gives 143, so 72. 72 gives 71, quotient 0, so 50. 50 gives 49 and stays 49.
                // 1 gives 0, raised back to 1.
                if (resolution>=200){
                    resolution /=100
                    resolution *=100
                }
                else if (resolution<200 && resolution>=50){
                    val intVal = resolution/72
                    if (intVal==0){
                        resolution=50
                    }
                    else{
                        resolution= intVal*72
                    }
                }
                else if (resolution<1){
                    resolution=1
                }
                resolutioneditnumber.setText(resolution.toString());
            }
        })

        resolutionplusbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The fallback of 71 falls in the 50 to 143 band, where 71/72 is 0, so empty text
                // yields 72.
                var resolution:Int=71;
                try {
                    resolution= resolutioneditnumber.text.toString().toInt()
                }
                catch (e:Exception){

                }
                //72 is the standard PDF resolution.
                //below 50 the step is 1
                //from 50 up to 144 the value goes to the next multiple of 72
                //from 144 the value goes to the next multiple of 100, at most 600

                if (resolution<50){
                    // Examples: 49 to 50; 50 to 72; 72 to 144; 143 to 144; 144 to 200; 200 to 300;
                    // 599 to 600. 600 and anything larger end at 600.
                    resolution++
                }
                else if (resolution>=50 && resolution<144){
                    val intVal=resolution/72
                    resolution= (intVal+1)*72
                }
                else if (resolution>=144 && resolution<600){
                    val intVal = resolution/100
                    resolution= (intVal+1)*100
                }
                else{
                    resolution=600;
                }
                resolutioneditnumber.setText(resolution.toString());
            }
        })

        qualityminusbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The fallback of 81 means unreadable text becomes 80 after the decrement, the
                // same default the optimize button and onPause use.
                var quality:Int=81;
                try {
                    quality= qualityeditnumber.text.toString().toInt()
                }
                catch (e:Exception){

                }
                // Steps by one and is clamped at 0; the plus button clamps at 100.
                quality--
                if (quality<0)
                    quality=0;
                qualityeditnumber.setText(quality.toString());
            }
        })

        qualityplusbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The fallback of 79 means unreadable text becomes 80 after the increment.
                var quality:Int=79;
                try {
                    quality= qualityeditnumber.text.toString().toInt()
                }
                catch (e:Exception){

                }
                quality++
                if (quality>100)
                    quality=100;
                qualityeditnumber.setText(quality.toString());
            }
        })

        // Hides the quality controls for "Mono", whose option string has no quality part and whose
        // quality field the optimize button does not validate. Matching is by label text, so
        // renaming the buttons changes this test.
        colorModelRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            var selcRadiobutton: RadioButton? = group.findViewById(checkedId)
            selectedradiobutton=selcRadiobutton
            if (selectedradiobutton?.text.toString()=="Mono"){
                qualityminusbutton.visibility=View.GONE;
                qualityplusbutton.visibility=View.GONE;
                qualityeditnumber.visibility=View.GONE
                qualityEditText.visibility=View.GONE;
                divider.visibility=View.GONE;
            }
            else{
                qualityminusbutton.visibility=View.VISIBLE;
                qualityplusbutton.visibility=View.VISIBLE;
                qualityeditnumber.visibility=View.VISIBLE
                qualityEditText.visibility=View.VISIBLE;
                divider.visibility=View.VISIBLE;
            }
        }

        cancelbutton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                slideUpDownOptionBottomSheet()
            }
        })

        // Validates both fields, builds the option string, and either reopens an identical earlier
        // result or starts a fresh optimization.
        optimizebutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var isInValidQuality=false;
                var isInValidResolution=false
                // Clears convert-all mode so progress and completion are handled as a single file.
                convertAll=false
                val selradiobuttonstr = selectedradiobutton?.text.toString()
                var quality =80;
                try {
                    quality = qualityeditnumber?.text.toString().toInt()
                    isInValidQuality=false
                }
                catch (e:Exception){
                    isInValidQuality=true;
                }

                var resolution=72;
                try {
                    resolution = resolutioneditnumber?.text.toString().toInt()
                    isInValidResolution=false;
                }
                catch (e:Exception){
                    isInValidResolution=true
                }
                // For Mono an unreadable quality is ignored. If both fields are bad on a non-Mono
                // model, only the quality message shows.
                if ((isInValidQuality && selradiobuttonstr != "Mono") || isInValidResolution){
                    var alertTitle:String="Invalid Quality";
                    var alertStr=""
                    if (isInValidQuality && selradiobuttonstr != "Mono"){
                        qualityeditnumber.isFocusable=true
                        qualityeditnumber.requestFocus();
                        alertTitle="Invalid Quality"
                        alertStr="Please enter proper quality value"
                    }
                    else{
                        resolutioneditnumber.isFocusable=true
                        resolutioneditnumber.requestFocus();
                        alertTitle="Invalid Resolution"
                        alertStr="Please enter proper resolution value"
                    }
                    var builder: AlertDialog.Builder? = AlertDialog.Builder(v!!.context)
                    builder?.let {
                        it.setTitle(alertTitle)
                        it.setMessage(alertStr)
                            .setCancelable(false)
                            .setPositiveButton("Ok") { dialog, id ->
                                dialog.dismiss();
                            }
                        val alert = it.create()
                        alert.show()
                    }
                }
                else{
                    // Closes the sheet, which is open because the button sits inside it, before
                    // any dialog or viewer appears.
                    slideUpDownOptionBottomSheet()
                    var pdfPassword:String=""
                    if(pInfo!=null){
                        val pdfFlName = pInfo?.fileName
                        pdfPassword = currentPDFFilePassword
                        // Example: 150 ppi, RGB, quality 80 and level None give "150 ppi, RGB, 80%
                        // quality, None"; Mono drops the quality part. The completion handler
                        // stores the same format as optimOptions, so an identical later request
                        // matches it exactly.
                        var pdfModlStr="$resolution ppi, $selradiobuttonstr, $quality% quality, $graphicsLevel"
                        if (selradiobuttonstr=="Mono"){
                            pdfModlStr="$resolution ppi, $selradiobuttonstr, $graphicsLevel"
                        }
                        // On a match this call has already started the viewer for the stored
                        // result, so nothing else runs here.
                        var isOptionPreProcessed = isOptionAllreadyProcessed(pInfo!!, pdfModlStr)
                        if (!isOptionPreProcessed) {
                            val optimFilePath = applicationContext?.filesDir?.absolutePath + "/PDFFiles/" + pdfFlName
                            val cacheDirectory = cacheDir
                            // Native output goes first to a cache file from getCacheFile; the
                            // completion handler later moves or deletes it.
                            var convertedfile = getCacheFile(cacheDirectory)
                            val convertedPath: String  = convertedfile!!.path
                            // The progress dialog is created before the worker starts so that
                            // progress updates find its views.
                            createProgressDialog(v?.context!!)
                            // Settings are copied into locals so the thread sees this click's
                            // values; graphicsLevel is still read from the field when the thread
                            // runs.
                            val l_colModelStr = selradiobuttonstr
                            val l_quality = quality
                            val l_resolution = resolution
                            // The native call runs on its own thread so the main thread stays free
                            // to draw the progress posted back to it.
                            val r = Runnable {
                                callOptimFromJNI(optimFilePath,convertedPath,pdfPassword, l_colModelStr, l_quality, l_resolution,graphicsLevel)
                            }
                            Thread(r).start()
                        }
                    }
                }
            }

        })

    }

    /**
     * Restores the last saved settings, defaulting to the RGB button, 72 ppi, quality 80 and the
     * first spinner entry. Checking a different button fires the radio group listener, which
     * updates selectedradiobutton and the quality controls.
     */
    override fun onResume() {
        super.onResume()
        val sharedpref = getSharedPreferences("PDFOptimSharedPref", Context.MODE_PRIVATE)
        val selectedradiobutton = sharedpref?.getInt("ColorModel",R.id.RGBRadioButton)
        val resolution = sharedpref?.getInt("Resolution",72)
        val quality = sharedpref?.getInt("Quality",80)
        val graphicslevel = sharedpref?.getInt("GraphicsLevel",0)
        val colorModelRadioGroup=findViewById<RadioGroup>(R.id.colorModelRadioGroup)
        val resolutioneditnumber=findViewById<EditText>(R.id.resolutionTextNumber)
        val qualityeditnumber=findViewById<EditText>(R.id.qualityTextNumber)
        val graphicsLevelSpinner=findViewById<Spinner>(R.id.levels_spinner)
        colorModelRadioGroup.check(selectedradiobutton!!)
        resolutioneditnumber.setText(resolution?.toString())
        qualityeditnumber.setText(quality?.toString())
        graphicsLevelSpinner.setSelection(graphicslevel!!)
    }

    /**
     * Saves the current settings. Text that is empty or not a number is stored as 72 or 80
     * instead, and the color model is stored as the checked button's view id.
     */
    override fun onPause() {
        super.onPause()
        val sharedpref = getSharedPreferences("PDFOptimSharedPref", Context.MODE_PRIVATE).edit()
        val colorModelRadioGroup=findViewById<RadioGroup>(R.id.colorModelRadioGroup)
        val resolutioneditnumber=findViewById<EditText>(R.id.resolutionTextNumber)
        val qualityeditnumber=findViewById<EditText>(R.id.qualityTextNumber)
        val graphicsLevelSpinner=findViewById<Spinner>(R.id.levels_spinner)
        var resolution:Int=72;
        try {
            resolution=resolutioneditnumber.text?.toString()?.toInt()!!
        }
        catch (e:Exception){
            //invalid resolution text keeps the default value
        }
        var quality:Int=80;
        try {
            quality=qualityeditnumber.text?.toString()?.toInt()!!
        }
        catch (e:Exception){
            //invalid quality text keeps the default value
        }
        sharedpref.putInt("Resolution",resolution)
        sharedpref.putInt("Quality",quality)
        sharedpref.putInt("ColorModel",colorModelRadioGroup?.checkedRadioButtonId!!)
        sharedpref.putInt("GraphicsLevel",graphicsLevelSpinner.selectedItemPosition)
        sharedpref.apply()
    }

    /**
     * Fills the list of earlier results for this PDF, newest first.
     */
    private fun processPreviousOptimizationList() {
        // When OptimFragment is showing, its in-memory list is used; otherwise the OPTIMFiles
        // metadata is read and filtered by PDFId.
        var tmpList = if(HomeFragment.instance.IsOptimFragment() && OptimFragment.getInstance().isAdded){
            OptimFragment.getInstance().getOptimizedList(PDFId!!)
        }
        else{
            var filteredList:MutableList<PDFInfo> = mutableListOf<PDFInfo>()
            val optimizedList:List<PDFInfo> = readPDFInfoData(this@OriginalPDFViewActivity, filesDir?.absolutePath + "/OPTIMFiles")
            for (obj in optimizedList){
                if (PDFId != null && obj.id == PDFId){
                    filteredList.add(obj)
                }
            }
            filteredList.toMutableList()
        }

        // Sorting by redusedModificationDate in descending order puts the latest optimization on
        // top; lists with zero or one entry skip the sort.
        if (tmpList.size>1){
            tmpList = tmpList.sortedByDescending { it.redusedModificationDate }.toMutableList()
        }

        // The adapter and divider are attached only once, so repeated refreshes after each
        // optimization do not stack dividers.
        if (optionAdapter==null){
            val recyclerview=findViewById<RecyclerView>(R.id.recycler_option_view)
            optionAdapter= OptionAdapter(this@OriginalPDFViewActivity,tmpList);
            recyclerview.adapter=optionAdapter
            recyclerview.addItemDecoration(DividerItemDecoration(this@OriginalPDFViewActivity, DividerItemDecoration.VERTICAL))
            optionAdapter!!.notifyDataSetChanged()
        }
        else{
            optionAdapter!!.setListItems(tmpList)
            optionAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * The selected entry's text, not its position, is kept in graphicsLevel, while onResume
     * restores the spinner by position.
     */
    private fun createSpinnerForGraphicsLevel() {
        val graphicsLevelSpinner=findViewById<Spinner>(R.id.levels_spinner)
        ArrayAdapter.createFromResource(
            this@OriginalPDFViewActivity,
            R.array.levels_array,
            android.R.layout.simple_spinner_item
        ).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Apply the adapter to the spinner
            graphicsLevelSpinner.adapter = adapter
            graphicsLevelSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    graphicsLevel=parent?.getItemAtPosition(position).toString()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }

            })
        }
    }

    /**
     * Opens an optimized copy in OptimPDFViewActivity with its stored file name and protection
     * flag, the same extras used after an optimization finishes.
     */
    fun adapterOnClick(pdf: PDFInfo) {
        val intent = Intent(this@OriginalPDFViewActivity, OptimPDFViewActivity ::class.java)
        intent.putExtra("PDFFileName",pdf.redusedFileName)
        intent.putExtra("PDFFileIsProtected",pdf.isProtected)
        startActivity(intent)
    }

    /**
     * Reads the OPTIMFiles metadata and looks for the first record with this PDF's id and an
     * identical option string. On a match it also opens that record in OptimPDFViewActivity before
     * returning true, so true means the user is already being shown the earlier output.
     */
    private fun isOptionAllreadyProcessed(currPDFInfo: PDFInfo, optionStr: String): Boolean {
        val optimizedList: List<PDFInfo> = readPDFInfoData(this@OriginalPDFViewActivity, filesDir?.absolutePath + "/OPTIMFiles")
        var currentListObj: PDFInfo? =null
        for (obj in optimizedList){
            if (obj.id == currPDFInfo.id && obj.optimOptions == optionStr){
                currentListObj=obj
                break;
            }
        }
        if (currentListObj==null){
            return false;
        }
        else{
            val intent = Intent(this@OriginalPDFViewActivity, OptimPDFViewActivity ::class.java)
            intent.putExtra("PDFFileName",currentListObj.redusedFileName)
            intent.putExtra("PDFFileIsProtected",currentListObj.isProtected)
            startActivity(intent)
            return true
        }
    }

    /**
     * Any state other than expanded, including dragging or settling, leads to expanded; only an
     * expanded sheet is collapsed.
     */
    private fun slideUpDownOptionBottomSheet() {
        if (optionbottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            optionbottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            optionbottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun slideUpDownProgressBottomSheet() {
        if(progressbottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED){
            progressbottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        else{
            progressbottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Builds a fresh non-cancelable dialog from fragment_progress_bar. In convert-all mode the
     * file counter resets first, which is why convertAll sets its flag before calling this.
     */
    private fun createProgressDialog(context: Context) {
        if (convertAll){
            staticProgressFileCount=0
        }
        m_builder = AlertDialog.Builder(context)
        m_builder?.setCancelable(false)
        val inflater = layoutInflater
        m_progressbarview = inflater.inflate(R.layout.fragment_progress_bar, null)
        val cancelbutton:Button=m_progressbarview!!.findViewById(R.id.cancel_progress_button)
        cancelbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cancelProgressFromJNI()
            }
        })
        m_builder?.setView(m_progressbarview)
        m_progressdialog = m_builder?.create()
        m_progressdialog?.show()
    }

    /**
     * Dismisses only a showing dialog, ignores errors from dismissing, and always clears the
     * reference; the bar in the old view is then reset to 0.
     */
    private fun dismissProgressDialog() {
        val bar = m_progressbarview?.findViewById<ProgressBar>(R.id.progressBarHorizontal)
        try {
            if (m_progressdialog != null && m_progressdialog!!.isShowing) {
                m_progressdialog?.dismiss()
            }
        } catch (e: Exception) {
        } finally {
            m_progressdialog = null
        }
        bar?.progress = 0
    }

    /**
     * Turns a progress value into bar and text updates on the main thread. In single-file mode the
     * value is a page number: with 4 pages, 2 shows 50 percent and "Optimizing page 2 of 4", 4
     * shows 100 percent with the saving message, and 5, one past the last page, closes the dialog.
     */
    private fun setProgressValue(progressvalue: Int) {
        if (this@OriginalPDFViewActivity.convertAll){
            Handler(Looper.getMainLooper()).post {
                // pageCount plus one marks the end of the current file, and a value of 1 marks its
                // start. Example with 3 files in total: the second file's first report raises the
                // count to 2 and the bar to 2*100/3, which is 66.
                val maxCount=pInfo!!.pageCount+1
                if (progressvalue<=maxCount){
                    if (progressvalue==1)
                        staticProgressFileCount++
                    val bar = m_progressbarview?.findViewById<ProgressBar>(R.id.progressBarHorizontal)
                    val textHorizontalProgress: TextView? = m_progressbarview?.findViewById<TextView>(R.id.textViewHorizontalProgress)
                    var totalCount= PDFFragment.getInstance().pdfViewModel.getTotalCount()
                    bar?.progress=(staticProgressFileCount*100/totalCount)
                    textHorizontalProgress?.text="Optimizing File $staticProgressFileCount of $totalCount"
                    // The dialog closes only when the last file has started and reported its end
                    // value.
                    if (staticProgressFileCount==totalCount && progressvalue==maxCount){
                        Handler(Looper.getMainLooper()).post {
                            dismissProgressDialog()
                        }
                    }
                }
            }
        }
        else{
            // View lookups happen on the calling thread, while the actual view changes are posted
            // to the main looper.
            val totalPage = pInfo!!.pageCount
            val bar = m_progressbarview?.findViewById<ProgressBar>(R.id.progressBarHorizontal)
            val textHorizontalProgress: TextView? = m_progressbarview?.findViewById<TextView>(R.id.textViewHorizontalProgress)
            if(progressvalue<=totalPage){
                Handler(Looper.getMainLooper()).post {
                    bar?.progress = (progressvalue * 100 / totalPage)
                    if (progressvalue == totalPage) {
                        textHorizontalProgress?.text = "Please wait... Saving PDF"
                    } else {
                        textHorizontalProgress?.text = "Optimizing page $progressvalue of $totalPage"
                    }
                }
            }
            if (progressvalue == totalPage+1) {
                Handler(Looper.getMainLooper()).post {
                    dismissProgressDialog()
                }
            }
        }
    }

    /**
     * Runs on the main thread after a native optimization. Success requires a positive size
     * reduction and a status of zero or less; the cache output then moves under OPTIMFiles, is
     * recorded, and the results list refreshes. Otherwise the output is deleted: a zero status
     * shows a not-reduced message, and any other status just closes the progress dialog.
     */
    private fun PDFOptimOperationCompleteNotification(fileName: String, password: String, status: Int, quality: Int, resolution: Int) {
        Handler(Looper.getMainLooper()).post {
            val outputFile = File(fileName)
            // File.length gives 0 for a missing file, which keeps floatval at 0 and sends the run
            // to the failure branch.
            var fileSize=outputFile.length()
            var floatval:Float=0F
            if (fileSize>0) {
                val newSize:Float = fileSize.toFloat()
                try {
                    // Reduction percentage, rounded to one decimal. Example: original 1000000
                    // bytes and output 600000 bytes give 40.0. A larger output gives a negative
                    // value, which is stored as 0. It is formatted with a point whatever the
                    // locale, so that it parses back; a failure leaves 0 (not reduced).
                    val tmpFloat =
                        100.0f - ((newSize / pInfo!!.fileSize.toFloat()) * 100.0f)
                    val f1 = String.format(Locale.US, "%.1f", tmpFloat)
                    if (tmpFloat<=0){
                        floatval=0F
                    }
                    else {
                        floatval = f1.toFloat()
                    }
                } catch (e: Exception) {
                    logger("Float Number exception")
                }
            }
            var selradiobuttonstr = selectedradiobutton?.text.toString()
            // This wording with "optimize graphics" only reaches the user in the not-reduced
            // message; the success branch rebuilds the string in the stored format.
            var optionStr: String = "$resolution ppi, $selradiobuttonstr, $quality% quality, optimize graphics $graphicsLevel"
            if (floatval>0 && status<=0){
                // The original name must be longer than four characters, so "a.pdf" passes and a
                // bare ".pdf" does not; otherwise the output is discarded.
                if (pInfo!=null && pInfo!!.fileName.length>4) {
                    // Uses the same format the optimize button builds, so
                    // isOptionAllreadyProcessed can find this result again.
                    optionStr = "$resolution ppi, $selradiobuttonstr, $quality% quality, $graphicsLevel"
                    if (selradiobuttonstr == "Mono") {
                        optionStr = "$resolution ppi, $selradiobuttonstr, $graphicsLevel"
                    }
                    val optimFileDir = filesDir?.absolutePath
                    // The destination is OPTIMFiles under the original's name. getProperUniqueFile
                    // supplies the file actually used, and its name becomes redusedFileName.
                    val outfile=File(optimFileDir + "/OPTIMFiles/" + pInfo?.fileName)
                    val newFile=getProperUniqueFile(outfile)
                    // Nothing is recorded or opened when moveFile reports failure.
                    if(moveFile(outputFile, newFile)) {
                        val optimFileStr: String = newFile.name
                        // A visible OptimFragment records the result itself; otherwise the
                        // metadata file is read, extended and written back here.
                        if (HomeFragment.instance.IsOptimFragment() && OptimFragment.getInstance()
                                .isAdded
                        ) {
                            OptimFragment.getInstance()
                                .addOptimizedFile(optionStr, newFile, pInfo!!, floatval)
                        } else {
                            val optimizedList: MutableList<PDFInfo> =
                                readPDFInfoData(
                                    this@OriginalPDFViewActivity,
                                    optimFileDir + "/OPTIMFiles"
                                ).toMutableList()
                            var tmplastModifiedDate: Long = newFile.lastModified()
                            var pInfoObj: PDFInfo?
                            pInfoObj = pInfo!!.copy(
                                redusedPercentage = floatval,
                                redusedFileName = optimFileStr,
                                redusedFileSize = fileSize,
                                redusedModificationDate = tmplastModifiedDate,
                                optimOptions = optionStr
                            )
                            optimizedList.add(pInfoObj)
                            writePDFInfoData(
                                this@OriginalPDFViewActivity,
                                optimFileDir + "/OPTIMFiles",
                                optimizedList
                            )
                        }
                        processPreviousOptimizationList()
                        // In convert-all mode results are only recorded, so the user is not sent
                        // to a viewer for every file.
                        if (!convertAll) {
                            val intent = Intent(this@OriginalPDFViewActivity, OptimPDFViewActivity ::class.java)
                            intent.putExtra("PDFFileName", optimFileStr)
                            intent.putExtra("PDFFileIsProtected", pInfo!!.isProtected)
                            startActivity(intent)
                        }
                    }
                }
                else{
                    if (outputFile.exists()) {
                        if (outputFile.delete()) {
                            println("file Deleted :" )
                        } else {
                            println("file not Deleted :")
                        }
                    }
                }
            }
            else {
                if (selradiobuttonstr=="Mono"){
                    optionStr="$resolution ppi, $selradiobuttonstr, optimize graphics $graphicsLevel"
                }
                if (outputFile.exists()) {
                    if (outputFile.delete()) {
                        println("file Deleted :" )
                    } else {
                        println("file not Deleted :")
                    }
                }
                // Status 0 means the run finished but did not shrink the file.
                if (status==0){
                    var builder: AlertDialog.Builder? = AlertDialog.Builder(this@OriginalPDFViewActivity)
                    builder?.let {
                        it.setTitle("PDF Not Optimized")
                        it.setMessage("PDF file size cannot be reduced using $optionStr. Please try changing the PDF optimization options.")
                            .setCancelable(false)
                            .setPositiveButton("Ok") { dialog, id ->
                                dialog.dismiss();
                            }
                        val alert = it.create()
                        alert.show()
                    }
                }
                else{
                    dismissProgressDialog()
                }

            }
            // Releasing the flag lets processCompress start its next file; it is set on every
            // outcome, success or not.
            conversionProcess = true
        }
    }

    /**
     * Builds a password prompt whose OK button keeps the dialog open. Cancel finishes the
     * activity, since this protected PDF is never loaded without a password.
     */
    private fun showInputPasswordDialog(uri: Uri) {
        val builder = AlertDialog.Builder(this@OriginalPDFViewActivity)
        mEditText = EditText(this@OriginalPDFViewActivity)
        mEditText!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        builder.setTitle("Password Protected PDF")
            .setMessage("The document is password protected. Correct password require to open and convert the PDF document")
            .setView(mEditText)
            .setCancelable(false).setNegativeButton("Cancel"
            ) { dialog, which -> this@OriginalPDFViewActivity.finish() }
        builder.setPositiveButton( "OK", null)
        mPasswordAlertDialog = builder.create()
        // The positive button gets its own listener so a wrong password keeps the dialog open
        mPasswordAlertDialog?.setOnShowListener { dialog ->
            val b: Button? = mPasswordAlertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
            // Each tap retries the load with the typed text; success and failure come back through
            // loadComplete and onError.
            b?.setOnClickListener { view ->
                showPdfFromUri(uri, mEditText?.text.toString())
            }
        }
        mPasswordAlertDialog?.show()
    }

    private fun showPdfFromUri(uri: Uri, pdfPassword:String) {
        val pdfView = findViewById<PDFView>(R.id.pdfView)
        // Loads the file into the PDFView from page 0 with a spacing of 10 between pages, and
        // routes load, scroll and error callbacks to this activity.
        pdfView.fromUri(uri)
            .defaultPage(0)
            .spacing(10)
            .password(pdfPassword)
            .onLoad(this@OriginalPDFViewActivity)
            .onPageScroll(this@OriginalPDFViewActivity)
            .onError(this@OriginalPDFViewActivity)
            .load()
    }

    /**
     * Acts only when the document has at least one page. For a protected PDF the typed password is
     * kept for optimization, the prompt closes and the real page count is stored. In every case
     * the recent time is updated and pushed, with the page count and password, to the view model
     * if PDFFragment is attached.
     */
    override fun loadComplete(nbPages: Int) {
        if(nbPages>=1 ){
            if (currentPDFIsProtected){
                if (pInfo!=null && pInfo!!.isProtected){
                    currentPDFFilePassword=mEditText?.getText().toString()
                    mPasswordAlertDialog?.dismiss()
                    pInfo?.pageCount = nbPages
                }
            }
            pInfo?.recent =Date().time
            if (PDFFragment.getInstance().isAdded) {
                PDFFragment.getInstance().pdfViewModel?.updatePDFWithPageCountNPassword(pInfo!!.pageCount, pInfo!!.recent,currentPDFFilePassword , currentPDFFileName!!)
                PDFFragment.getInstance().notifyDataSetChangedToAdapter()
            }
        }
    }

    override fun onPageScrolled(page: Int, positionOffset: Float) {
        // page is zero-based, so the first page shows as "1/n"; n comes from pInfo, not from the
        // viewer.
        val nbPages = pInfo!!.pageCount
        pageNumberView?.text = " " + (page + 1 )+ "/" + nbPages + " "
    }

    override fun onError(t: Throwable?) {
        // A wrong password is recognized by this text in the throwable's string form. The field is
        // cleared so the user can retype, and any other error is ignored here.
        if ((t.toString()).contains("Password required or incorrect password")) {
            if (mEditText != null) {
                mEditText?.setText("")
            }
            isPasswordCurrect=false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.originalpdfview_menu,menu)
        // The all-done action is hidden while all files are being optimized.
        menu.findItem(R.id.action_All_Done).setVisible(!convertAll);
        // Stored for the option sheet callback in initView.
        mMenu=menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home navigates up. The all-done action toggles the option sheet and optimizes every
        // file, edit toggles the sheet, and other items go to the superclass.
        var retVal = true
        if (item?.itemId == android.R.id.home) {
            val intent =  Intent(this@OriginalPDFViewActivity, PDFFragment ::class.java)
            navigateUpTo(intent)
        }
        else if (item?.itemId== R.id.action_All_Done){
            slideUpDownOptionBottomSheet()
            convertAll()
        }
        else if (item?.itemId== R.id.action_edit){
            slideUpDownOptionBottomSheet()
        }
        else {
            retVal = super.onOptionsItemSelected(item)
        }
        return retVal
    }

    // When user click convert all then convertAll() is called
    // Lot of values are get from UI and save in local variable
    // rest of the process is done in processCompress() in a thread.
    fun convertAll(){
        val resolutioneditnumber=findViewById<EditText>(R.id.resolutionTextNumber)
        val qualityeditnumber=findViewById<EditText>(R.id.qualityTextNumber)
        val selradiobuttonstr = selectedradiobutton?.text.toString()
        // Settings are read once here, so later edits in the sheet do not affect a run in
        // progress; both fields must hold numbers at this point.
        val quality = qualityeditnumber?.text.toString().toInt()
        val resolution = resolutioneditnumber?.text.toString().toInt()
        val pdfFilesDir = applicationContext?.filesDir?.absolutePath + "/PDFFiles/"
        // The list comes from PDFFragment's view model, the same source whose getTotalCount sizes
        // the progress bar.
        val pdfList = PDFFragment.getInstance().pdfViewModel.getAllFiles()
        // Set before createProgressDialog so the file counter is reset for this run.
        convertAll=true
        createProgressDialog(this@OriginalPDFViewActivity)
        Thread {
            processCompress(pdfList,selradiobuttonstr, quality, resolution)
        }.start()
    }

    /**
     * Runs on a worker thread and issues one native call per record, looping on conversionProcess
     * until the previous file's completion handler sets it back to true. With 3 records it makes 3
     * calls, and it returns right after issuing the last one without waiting for that file's
     * completion.
     */
    fun processCompress(list: List<PDFInfo>, colorModel:String, quality:Int, resolution:Int){
        var index = 0
        // Waits until the previous file's optimization has completed before starting the next one
        while (index < list.size) {
            if (conversionProcess){
                conversionProcess=false
                // pInfo is swapped before the call so the progress and completion handlers use
                // this file's page count, size and name.
                pInfo=list[index];
                val pdfFlName = pInfo!!.fileName
                // Each record's own stored password is used, not the one typed for the file on
                // screen.
                val pdfPassword = pInfo!!.password
                val optimFilePath = applicationContext?.filesDir?.absolutePath + "/PDFFiles/" + pdfFlName
                val cacheDirectory = cacheDir
                var convertedfile = getCacheFile(cacheDirectory)
                val convertedPath: String  = convertedfile!!.path
                val l_colModelStr=colorModel
                val l_quality=quality
                val l_resolution=resolution
                callOptimFromJNI(optimFilePath,convertedPath,pdfPassword, l_colModelStr, l_quality, l_resolution,graphicsLevel)
                index++
            }
        }
    }

    /**
     * Draws the bitmap through a zero-saturation color matrix into a new ARGB_8888 bitmap of the
     * same size. The input is recycled, so callers must not use it afterwards.
     */
    fun toGrayScale(bmpOriginal: Bitmap): Bitmap {
        val width: Int
        val height: Int
        height = bmpOriginal.height
        width = bmpOriginal.width
        val bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmpGrayscale)
        val paint = Paint()
        val cm = ColorMatrix()
        cm.setSaturation(0f)
        val f = ColorMatrixColorFilter(cm)
        paint.colorFilter = f
        c.drawBitmap(bmpOriginal, null, Rect(0, 0, width, height), paint)
        bmpOriginal.recycle()
        return bmpGrayscale
    }

    /**
     * Assembles an Int from bytes in little-endian order: the bytes 0x01 and 0x02 give 0x0201,
     * which is 513.
     */
    private fun byteToInt(data: ByteArray): Int {
        var iRet = 0
        var iShift = 0
        for (i in data.indices) {
            iRet = iRet or ((data[i].toInt() and 0xFF) shl iShift)
            iShift += 8
        }
        return iRet
    }

    /**
     * Changes only how the view draws, through a color filter; the underlying image is untouched.
     */
    fun ImageView.toGrayscale() {
        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        val filter = ColorMatrixColorFilter(matrix)
        colorFilter = filter
    }

    /**
     * Decodes the compressed page image in buf2, scales it to newwidth by newheight and converts
     * it for the chosen color model. The result lands in imageByteArray: JPEG at the given quality
     * when more than one component remains, or one raw byte per pixel otherwise.
     */
    private fun processImageData(pageNum: Int, quality: Int, nofcomp: Int, iwidth: Int, iheight: Int, newwidth: Int, newheight: Int, buf2: ByteArray) {
        var nof_comp=nofcomp;
        var selradiobuttonstr = selectedradiobutton?.text.toString()
        // targetWidth is capped at iwidth, so the loop below never picks a sample size that
        // decodes narrower than the target.
        var projectionWidth = iwidth.toFloat()
        var targetWidth = newwidth.toFloat()
        if (targetWidth > projectionWidth) {
            targetWidth = projectionWidth
        }

        val bitmapOptions = BitmapFactory.Options();
        // find the largest power of two sample size that still keeps the decoded width
        // at least as large as the target width
        var inSampleSize = 1
        // Example: iwidth 2000 and newwidth 600 halve to 1000, which is still at least 600, so the
        // sample size becomes 2; halving again gives 500 and stops. Decoding at about 1000 wide
        // saves memory before scaling to 600.
        while (true) {
            projectionWidth /= 2
            if (!(projectionWidth >= targetWidth)) {
                break
            }
            inSampleSize *= 2
        }
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inDither=false
        bitmapOptions.inSampleSize = inSampleSize;
        bitmapOptions.inScaled=true
        bitmapOptions.inPreferQualityOverSpeed=true
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        val bit_map=BitmapFactory.decodeByteArray(buf2, 0, buf2.size, bitmapOptions)
        val bit_map1=Bitmap.createScaledBitmap(bit_map,newwidth,newheight,true);
        var bit_map2:Bitmap?=null
        // RGB keeps the scaled bitmap and the caller's component count. Gray and Mono force one
        // component, converting to gray only when the input had more than one.
        if (selradiobuttonstr=="RGB") {
            bit_map2=bit_map1
        }
        else if (selradiobuttonstr!="Gray" && selradiobuttonstr!="Mono") {
            nof_comp=0
            bit_map2=null
        }
        else {
            if (nof_comp==1) {
                bit_map2=bit_map1
            }
            else{
                bit_map2=toGrayScale(bit_map1)
            }
            nof_comp=1
        }
        // Uses JPEG for any component count other than one; a single component goes raw through
        // getByteArrayFromBitmap.
        if (nof_comp!=1) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bit_map2?.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
            imageByteArray= null
            imageByteArray = byteArrayOutputStream.toByteArray()
        } else {
            getByteArrayFromBitmap(bit_map2!!, nof_comp)
        }
        // All three bitmaps are recycled once the bytes are out; when toGrayScale ran, bit_map1
        // was already recycled inside it.
        bit_map2!!.recycle()
        bit_map1.recycle()
        bit_map.recycle()
    }

    /**
     * Copies the pixels out and keeps numberOfComponent bytes of every 4-byte pixel.
     * copyPixelsToBuffer writes ARGB_8888 pixels in R, G, B, A byte order, so one component keeps
     * red, which equals gray after toGrayScale, and three keep RGB without alpha. Example: a 3 by
     * 2 bitmap with 12 bytes per row gives 24 bytes and 6 output bytes for one component.
     */
    private fun getByteArrayFromBitmap(bitmap: Bitmap, numberOfComponent: Int) {
        val size = bitmap.rowBytes * bitmap.height
        val byteBufferBmp = ByteBuffer.allocate(size)
        bitmap.copyPixelsToBuffer(byteBufferBmp)
        val array = byteBufferBmp.array()
        val sizeArray:Int = bitmap.height*bitmap.width*numberOfComponent
        imageByteArray=null
        val newArray=ByteArray(sizeArray)
        var j=0
        for (i in 0 until size step  4) {
            when(numberOfComponent){
                1->{
                    newArray[j++]=array[i]
                }
                3->{
                    newArray[j++]=array[i]
                    newArray[j++]=array[i+1]
                    newArray[j++]=array[i+2]
                }
                else->{
                    // Any other component count copies nothing, leaving the output zeroed.
                    continue
                }
            }
        }
        // The copy has the same length as newArray.
        val finalNewArray=newArray.copyOf(sizeArray)
        imageByteArray = finalNewArray;
    }
}
