/*
 * Asks Google Play for an available app update and, when allowed, starts the immediate in-app
 * update flow. getInstance creates a single instance held in the companion, so the activity and
 * codes from the first call are kept and later arguments are ignored until destroy clears it.
 * checkForUpdates fetches update info asynchronously, and on success handleUpdate forwards to
 * handleImmediateUpdate only when the configured type is IMMEDIATE. That method sets needUpdate
 * and launches the flow with m_updateCode as the request code, so the result comes back to the
 * activity's onActivityResult.
 */
package com.DalneNor.PDFOptim.ui.update

import android.app.Activity
import android.app.AlertDialog
import android.content.IntentSender
import android.os.Handler
import android.os.Looper
import com.DalneNor.PDFOptim.logger
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class UpdateUtilities private constructor(activity: Activity, updateCode : Int, updateSupportedCode : Int) {

    // "states" of the update.
    private val m_activity: Activity
    /**
     * Request code for startUpdateFlowForResult; the activity uses it to recognise the update
     * result.
     */
    private val m_updateCode : Int
    /**
     * Compared with AppUpdateType constants in handleUpdate.
     */
    private  val m_updateSupportedCode : Int

    /**
     * Set only to true and never cleared, so once a flow has been started it stays true for the
     * life of the instance.
     */
    private var needUpdate = false
    private var appUpdateManager: AppUpdateManager? = null

    init {
        m_activity = activity
        m_updateCode = updateCode
        m_updateSupportedCode = updateSupportedCode
        m_activity.logger("Update init")
        appUpdateManager = AppUpdateManagerFactory.create(m_activity)
    }

    // Method to clear instance for freeing resources.
    fun destroy() {

        // Only drops the companion reference; callers still holding the old instance can keep
        // using it, and the next getInstance builds a new one with fresh arguments.
        sInstance = null
    }

    val isNeedUpdate: Boolean get() = needUpdate


    fun checkForUpdates() {
        if(appUpdateManager != null)
        {
            m_activity.logger(TAG, "checkForUpdates :appUpdateManager-ok")
            val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
            // Only a success listener is attached, so a failed info request gives no log and no
            // callback.
            appUpdateInfoTask.addOnSuccessListener { updateInfo -> handleUpdate(appUpdateManager!!, updateInfo) }
        }
        else
        {
            m_activity.logger(TAG, "checkForUpdates :appUpdateManager-null")

        }
    }

    private fun handleUpdate(appUpdateManager: AppUpdateManager, updateInfo: AppUpdateInfo) {
        // Only IMMEDIATE enables handling. Any other type makes the update query have no
        // effect.
        if (m_updateSupportedCode == AppUpdateType.IMMEDIATE) {
            handleImmediateUpdate(appUpdateManager, updateInfo)

        }
    }

    private fun handleImmediateUpdate(appUpdateManager: AppUpdateManager, updateInfo: AppUpdateInfo) {
        m_activity.logger("process UhandleImmediateUpdate!")

        // Proceeds for a new update or a developer-triggered update already in progress, but only
        // when Play allows the immediate type; for example, UPDATE_NOT_AVAILABLE leaves needUpdate
        // false.
        if ((updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        || updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)
                && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            // Request the update.
            if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE){
                m_activity.logger(TAG, "Update available!");

            }
            else
            {
                m_activity.logger(TAG,  "DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS");

            }
            // The flag is set before the flow starts, so it stays true even if
            // startUpdateFlowForResult throws.
            needUpdate = true
            try {
                appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, m_activity, m_updateCode)

            } catch (e: IntentSender.SendIntentException) {
                // The exception is printed and swallowed, so callers see no error.
                e.printStackTrace()
            }
        }
    }

    private fun launchRestartDialog(appUpdateManager: AppUpdateManager) {
        // The dialog cannot be cancelled, so the user can only leave it with Restart, which calls
        // completeUpdate to install an update that has already been downloaded.
        val dialog = AlertDialog.Builder(m_activity)
                .setTitle("app update")
                .setCancelable(false)
                .setMessage("Application successfully updated")
                .setPositiveButton("Restart") { dialog, which -> appUpdateManager.completeUpdate() }
                .create()

        dialog.show()
    }

    companion object {
        // Singleton instance returned by getInstance.
        private var sInstance: UpdateUtilities? = null
        /**
         * Log tag built from the class's simple name.
         */
        private val TAG = "PDFOptim:"+UpdateUtilities::class.java.simpleName

        // Handler for scheduled tasks.
        private val handler = Handler(Looper.getMainLooper())


        // The method "getInstance" return singleton instance of UpdateUtilities.
        fun getInstance(
                activity: Activity,
                updateCode: Int,
                updateSupportedCode: Int
        ): UpdateUtilities {
            // Double-checked creation: an unlocked read first, then a second read under the
            // companion's lock, so two threads cannot both construct an instance.
            var instance = sInstance
            if (instance == null) {

                // Synchronized section.
                synchronized(this) {
                    instance = sInstance
                    if (instance == null) {

                        // Instantiate new object.
                        instance = UpdateUtilities(activity, updateCode, updateSupportedCode)
                        sInstance = instance
                    }
                }
            }

            // The local copy is returned so sInstance is not read again after the check.
            return instance!!
        }
    }
}
