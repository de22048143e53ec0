/*
 * Top-level helpers that bring PDFs into app storage, inspect them with PdfRenderer, and prepare
 * them for sharing, along with size, date and name formatting and ad setup. A picked document is
 * copied by getFileFromUri into a temp file under a PDFOptim folder. GetPageCountNPasswordInPDF
 * then opens that file and, unless it is password protected, calls getFirstPageImageFromPDF to
 * save a JPEG thumbnail before building a PDFInfo. For sharing, getCacheFile(context, pInfo)
 * copies a stored PDF under cacheDir/PDFOptim and returns a FileProvider URI for shareFiles.
 * deleteAllCacheFile later removes that whole folder.
 */
package com.DalneNor.PDFOptim.ui.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.core.content.FileProvider

import com.DalneNor.PDFOptim.R
import com.DalneNor.PDFOptim.ui.data.PDFInfo
import com.DalneNor.PDFOptim.ui.extra.SendAndViewActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlin.random.Random

/**
 * Creates an empty temp file, named with prefix RRT and suffix PDFOptim, in directory/PDFOptim,
 * and returns null if creation throws IOException.
 */
fun getCacheFile(directory: File): File? {
    val f = File(directory.absolutePath + "/PDFOptim", )
    if (!f.exists()) {
        f.mkdirs()
    }
    var temp:File? = null;
    try {
        temp = File.createTempFile("RRT", "PDFOptim", f)
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return temp
}

/**
 * Same temp-file creation, then streams the content at uri into it. If the resolver yields no
 * stream, the file stays empty. A file created before an IOException is still returned.
 */
fun getFileFromUri(contentResolver:ContentResolver, uri:Uri, directory: File): File? {

    val f = File(directory.absolutePath + "/PDFOptim", )
    if (!f.exists()) {
        f.mkdirs()
    }
    var temp:File? = null;

    try {
        temp = File.createTempFile("RRT", "PDFOptim", f)
        FileOutputStream(temp).use { temp_out ->
            contentResolver.openInputStream(uri)?.use { it.copyTo(temp_out) }
        }

    } catch (e: IOException) {
        e.printStackTrace()
    }
    return temp
}

/**
 * Returns null and deletes the file on any failure other than SecurityException. A
 * SecurityException is the PdfRenderer signal for an encrypted document, so it marks the file as
 * protected with a page count of 0.
 */
fun GetPageCountNPasswordInPDF(context:Context,file: File):PDFInfo?{
    var pageCount = 0
    var passwordProtected = false
    var renderer: PdfRenderer? = null
    var fileInput: ParcelFileDescriptor? = null
    try {
        fileInput = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            renderer = PdfRenderer(fileInput)
            pageCount = renderer.pageCount
        }

    } catch (e: SecurityException) {
        e.printStackTrace()
        fileInput?.close()
        passwordProtected = true
    } catch (e: Exception) {
        fileInput?.close()
        file.delete();
        e.printStackTrace()
        return null
    }

    // Protected files cannot be rendered, so they get an empty thumbnail path.
    val basePdfImg = if(passwordProtected) "" else getFirstPageImageFromPDF(context,renderer!!,file.name)
    // Closing the renderer also closes the file descriptor it was given.
    renderer?.close()

    // The first argument is a random Long and the sixth is the current time in milliseconds; the
    // remaining fields start empty, zero or false.
    val pInfo = PDFInfo(Random.nextLong(),
        basePdfImg,"",0,
        pageCount, Date().time,0,"",passwordProtected,false,
        0.0F,"",0,0,"");
    return pInfo;
}

/**
 * Renders page 0 into a JPEG in filesDir/PDFImage whose longer side is 256 px, and returns its
 * path, or an empty string if writing fails.
 */
fun getFirstPageImageFromPDF(context:Context,renderer: PdfRenderer, fileName:String): String {

    val page = renderer.openPage(0)
    val newWidth = if (page.width > page.height) page.width else page.height
    // Example: a 612x792 page gives scale 792/256 = 3.09375, so the bitmap is 197x256 after
    // truncation.
    val scale = newWidth / 256f
    val bitmap = Bitmap.createBitmap((page.width / scale).toInt(), (page.height / scale).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Page content is drawn over this white fill; JPEG has no alpha, so transparent areas would
    // otherwise not come out white.
    canvas.drawColor(Color.WHITE)
    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
    page.close()
    val savePath = context.filesDir.absolutePath + "/PDFImage";
    val folder = File (savePath)
    if(!folder.exists()){
        folder.mkdirs();
    }
    // Temp names from getCacheFile end in PDFOptim, so "RRT123PDFOptim" becomes
    // "RRT123PDFOptim.jpg"; only a real .pdf ending is stripped.
    val newFileName = fileName.removeSuffix(".pdf")+".jpg";
    val file = File(folder,newFileName);
    // An older thumbnail with the same name is replaced.
    if(file.exists())
        file.delete();
    var filePath:String ?= null;
    try {
        FileOutputStream(file).use { fileOutputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream)
            filePath = file.absolutePath;
            fileOutputStream.flush()
        }
    }catch (e:Exception){
        e.printStackTrace()
    }
    bitmap.recycle()
    // With no thumbnail written, an empty path stands for it, as for a protected file.
    return filePath ?: ""
}

/**
 * Throws if context is null. It removes every share copy made by getCacheFile(context, pInfo),
 * along with anything else under cacheDir/PDFOptim.
 */
fun deleteAllCacheFile(context:Context?){
    val path = context!!.cacheDir.absolutePath + "/PDFOptim";
    var directory = File(path);
    if(directory.exists()){
        if(directory.isDirectory)
            directory.deleteRecursively();
    }
}

fun getCacheFile(context: Context?, pInfo:PDFInfo):Uri{
    val pdfPath = context?.filesDir?.absolutePath;
    val cacheDir = context?.cacheDir?.absolutePath
    // A positive reduction percentage selects the optimized copy in OPTIMFiles; otherwise the
    // original in PDFFiles is used.
    val isOptim = pInfo.redusedPercentage > 0f;
    val pdf = if(isOptim) File(pdfPath + "/OPTIMFiles/" + pInfo.redusedFileName) else File(pdfPath + "/PDFFiles/" + pInfo.fileName)
    val cacheFileName = UUID.randomUUID().toString()
    // The random folder keeps each share copy apart while the shared file keeps its display name.
    val filePath: String = "${cacheDir}/PDFOptim/${cacheFileName}/${pInfo.fileName}";
    val tempFile = File(filePath);
    if (!tempFile.exists()){
        try {
            tempFile.createNewFile();
        }catch (e:IOException){
            e.printStackTrace();
        }
    }
    // Kotlin copyTo creates missing parent folders and overwrites the target.
    pdf.copyTo(tempFile, true, DEFAULT_BUFFER_SIZE);
    // This authority string must match the provider declared in the manifest, or getUriForFile
    // throws.
    return FileProvider.getUriForFile(context!!,"com.DalneNor.PDFOptim.fileprovider",tempFile);
}

/**
 * Throws if activity is null or lacks R.id.adView. The ad is requested first and then hidden when
 * the stored purchase flag is true.
 */
fun Process_BannerAds(activity: Activity?){
    var adView =  activity!!.findViewById(R.id.adView) as AdView;
    var adRequest = AdRequest.Builder().build()
    adView.loadAd(adRequest)
    var prefs_local = activity.getSharedPreferences("PDFOptimSharedPref",
        Context.MODE_PRIVATE)
    var UserPurState = prefs_local!!.getBoolean("UserPurchaseState",false);
    if(UserPurState)
    {
        adView.setEnabled(false);
        adView.setVisibility(View.GONE)
    }
    else
    {
        adView.setEnabled(true);
        adView.setVisibility(View.VISIBLE)
    }
}

fun shareFiles(context:Context?, files:ArrayList<Uri>){
    // One URI uses ACTION_SEND with a single stream extra; any other count uses
    // ACTION_SEND_MULTIPLE with a list.
    val intentAction: String = if(files.size==1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE;
    val intent: Intent = Intent(intentAction);
    intent.type = "application/pdf"
    if(files.size==1)
          intent.putExtra(Intent.EXTRA_STREAM,files.get(0));
    else
          intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,files);
    // Grants the receiving app read access to the content URIs.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // Keeps this app's own SendAndViewActivity out of the chooser; EXTRA_EXCLUDE_COMPONENTS exists
    // only from API 24.
    val exclude_component = arrayOf(ComponentName(context!!, SendAndViewActivity::class.java));
    try {
        val chooserIntent: Intent = Intent.createChooser(intent, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclude_component);
        }
        context.startActivity(chooserIntent)

    } catch (ex: ActivityNotFoundException) {
        // No activity can handle the share intent; ignore.
    }
}

/**
 * A missing file is created and returned. For an existing one, a name that is not yet taken is
 * returned without creating it: "report.pdf" gives "report copy.pdf", then "report copy2.pdf",
 * "report copy3.pdf".
 */
fun getProperUniqueFile(file: File): File{
    var fileToSave = file
    if (!fileToSave.exists()) {
        try {
            fileToSave.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    else{
        val path = fileToSave.path;
        var folderPath = path.substringBeforeLast("/");
        var fileName = fileToSave.name;
        // Drops the last four characters on the assumption that they are ".pdf".
        if(fileName.length>4)
            fileName = fileName.substring(0,fileName.length-4);
        var i = 0;
        var fileToUpdated = fileToSave;
        while (fileToUpdated.exists()){
            i++;
            if(i==1)
                fileToUpdated = File("$folderPath/$fileName copy.pdf");
            else
                fileToUpdated = File("$folderPath/$fileName copy$i.pdf");
        }
        fileToSave = fileToUpdated;
    }
    return fileToSave;
}

/**
 * Uses decimal units of 1000. For example, 1,500,000 bytes fails the size < 1,000,000 test and
 * gives "1.50 MB", and 999 bytes gives "1.00 KB". Sizes of 10^12 bytes or more return an empty
 * string.
 */
fun getFileSize(sizeToProcess:Long): String{

    val df = DecimalFormat("0.00");
    var result = "";
    val size = sizeToProcess.toFloat();
    val sizeKb = 1000f;
    val sizeMg = sizeKb * sizeKb;
    val sizeGB = sizeMg * sizeKb;
    val sizeTB = sizeGB * sizeKb;
    if (size < sizeMg)
        result = df.format(size/sizeKb)+" KB"
    else if(size<sizeGB)
        result = df.format(size/sizeMg)+" MB"
    else if(size<sizeTB)
        result = df.format(size/sizeGB)+" GB"
    return result;
}

/**
 * Copies with overwrite, then deletes the source. A null source returns true with nothing copied.
 * On an exception the partial target is removed and false is returned.
 */
fun moveFile(srcFile: File?, destFile: File): Boolean {
    return try {
        srcFile?.copyTo(destFile, true, DEFAULT_BUFFER_SIZE)
        srcFile?.delete();
        true;
    }
    catch (e: java.lang.Exception) {
        e.printStackTrace()
        // Delete the target file if there is an error
        destFile.delete()
        false
    }
}

fun getDateString(date:Long): String {
    val d = Date(date);
    // The month appears as an abbreviation in the device's default locale.
    val formatter = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
    return formatter.format(d);
}

/**
 * Inflates the badge layout, shows count in its text view or hides the counter panel when count is
 * 0, and snapshots the view into a BitmapDrawable.
 */
fun buildCounterDrawable(context: Context, count:Int, backgroundImageId:Int):Drawable{
    val inflater = LayoutInflater.from(context);
    val view: View = inflater.inflate(R.layout.badge_layout, null);
    view.setBackgroundResource(backgroundImageId);
    if (count == 0) {
        val counterTextPanel =  view.findViewById<View>(R.id.myButton)
        counterTextPanel.setVisibility(View.GONE)
    } else {
        val textView = view.findViewById<TextView>(R.id.textOne)
        textView.setText(""+count)
    }
    // UNSPECIFIED specs let the view take its natural size; it must be measured and laid out
    // before its drawing cache holds anything.
    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    view.layout(20, 20, view.getMeasuredWidth(), view.getMeasuredHeight())
    view.isDrawingCacheEnabled = true
    view.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
    // The bitmap is copied before the cache is turned off, since disabling it frees the cached
    // bitmap.
    val bitmap = Bitmap.createBitmap(view.drawingCache)
    view.isDrawingCacheEnabled = false

    val res = context.getResources();
    val d = BitmapDrawable(res, bitmap);

    return d;
}

public fun process_Google_Ad(context: Context){
    // Starts the Mobile Ads SDK with an empty completion listener; it is meant to run before
    // Process_BannerAds loads a banner.
    MobileAds.initialize(context) {}
}
