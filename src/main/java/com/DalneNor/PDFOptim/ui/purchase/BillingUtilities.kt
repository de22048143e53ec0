/*
 * Wraps one Google Play BillingClient for a single in-app product and stores whether that product
 * is owned as a boolean in shared preferences. Building the instance starts the connection. When
 * setup reports OK, refreshPurchases queries owned in-app purchases. That response fetches the
 * product's SkuDetails if none are held yet, runs processPurchaseList and asks MainActivity to
 * refresh its trial and purchase controls. processPurchaseList checks signatures, acknowledges new
 * purchases and writes the flag through setUserPurchaseState. Purchases made through
 * launchBillingFlow come back through onPurchasesUpdated into the same processing, and every
 * ON_RESUME starts another query.
 */
package com.DalneNor.PDFOptim.ui.purchase

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.DalneNor.PDFOptim.MainActivity
import com.DalneNor.PDFOptim.logger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

private const val RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L // 15 minutes
private const val SKU_DETAILS_REQUERY_TIME = 1000L * 60L * 60L * 4L // 4 hours

/**
 * Acts as the listener for connection state, purchase updates and purchase queries, so every
 * billing callback lands on this one object; the private constructor means instances come only
 * from getInstance.
 */
class BillingUtilities private constructor(activity: Activity) : LifecycleObserver, PurchasesUpdatedListener, PurchasesResponseListener, BillingClientStateListener
{
    // Activity from the first getInstance call; later calls with another activity keep this one,
    // so logging, preferences and the MainActivity cast all go through it.
    private var m_activity:Activity

    private val billingClient: BillingClient
    private var skuDetails: SkuDetails? = null

    // Set true only by an OK setup result and set back to false on disconnect.
    var isSetupFinished = false;
    private var isPurchased = false;

    init
    {
        m_activity = activity

        logger(activity, TAG, "init bling client")

        // The billing library refuses to build a client unless pending purchases are enabled;
        // setListener(this) sends purchase results to onPurchasesUpdated.
        val m_billingClient =
            BillingClient
                .newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build()

        billingClient = m_billingClient
        // Connecting is asynchronous and its outcome arrives in onBillingSetupFinished, so the
        // constructor cannot query anything itself.
        billingClient.startConnection(this)
    }

    fun destroy()
    {
        // Only clears the singleton reference, so the next getInstance builds a new client bound
        // to the activity passed then.
        sInstance = null
    }

    override fun onBillingSetupFinished(billingResult: BillingResult)
    {
        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        {
            logger(m_activity, TAG, "Setup Billing Done");
            isSetupFinished = true
            // Purchases are first queried here, once the client is ready; a non-OK setup leaves
            // isSetupFinished false and queries nothing.
            refreshPurchases();
        }
        else
        {
            logger(m_activity, TAG, "Setup Billing response code:${billingResult.responseCode}");
        }
    }

    override fun onBillingServiceDisconnected()
    {
        // Marks the client as not ready; the connection is not restarted here.
        isSetupFinished = false;
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?)
    {
        logger(m_activity, TAG, "onPurchasesUpdated:")

        val responseCode = billingResult.responseCode

        // Only an OK result with a non-null list changes the stored flag; a cancel, an
        // already-owned item or any other code is only logged, and the flag keeps its last value.
        when(responseCode)
        {
            BillingClient.BillingResponseCode.OK ->
            {
                if (list != null)
                {
                    processPurchaseList(list)
                    return;
                }
                else
                {
                    logger(m_activity, TAG, "Null Purchase List Returned from OK response!");
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->
            {
                // Handle an error caused by a user cancelling the purchase flow.
                logger(m_activity, TAG, "onPurchasesUpdated: User canceled the purchase");
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
            {
                logger(m_activity, TAG, "onPurchasesUpdated: The user already owns this item");
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
            {
               //Developer error means that Google Play does not recognize the configuration. If
               // you are just getting started, make sure you have configured the application
               // correctly in the Google Play Console. The SKU product ID must match and the APK you
               // are using must be signed with release keys.

                logger(m_activity, TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, make " +
                        "sure you have configured the application correctly in the Google Play Console. " +
                        "The SKU product ID must match and the APK you are using must be signed with release keys.");
            }
            else ->
            {
                logger(m_activity, TAG, "BillingResult [${billingResult.responseCode}]: ${billingResult.debugMessage}");
            }
        }
    }

    // Receives the owned in-app purchases requested by refreshPurchases.
    override fun onQueryPurchasesResponse(billingResult: BillingResult, list: MutableList<Purchase>)
    {
        logger(m_activity, TAG, "onQueryPurchasesResponse:");

        if(billingResult.responseCode != BillingClient.BillingResponseCode.OK)
        {
            logger(m_activity, TAG, "Problem getting purchases: " + billingResult.debugMessage);
        }
        else
        {
            // Product details are loaded on the first successful purchase query; until that second
            // asynchronous query returns, launchBillingFlow and PurchaseActivity see null.
            if(skuDetails == null)
            {
                queryAvaliableProducts()
            }

            processPurchaseList(list)

            // Posts to the UI thread because billing callbacks are not tied to it; the cast throws
            // ClassCastException if the stored activity is not a MainActivity.
            m_activity.runOnUiThread(){
                (m_activity as MainActivity).updateTrialPurchaseControls();
            }
        }
    }

    fun getSKUDetails() : SkuDetails?
    {
        return skuDetails
    }

    // Asks Play for the details of the single PRODUCT_ID in-app item and keeps them in skuDetails.
    private fun queryAvaliableProducts()
    {
        val skuList = ArrayList<String>()
                        skuList.add(PRODUCT_ID)

        val params = SkuDetailsParams.newBuilder()
                     params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        billingClient?.querySkuDetailsAsync(params.build()) {
                billingResult,
                skuDetailsList ->

                    logger(m_activity, TAG, "skuDetails response code: ${billingResult.responseCode}")

                    if(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    {
                        if(skuDetailsList != null && skuDetailsList.isNotEmpty())
                        {
                            // The last entry in the list is the one kept; a non-OK or empty
                            // response leaves skuDetails unchanged.
                            for(skuDetails in skuDetailsList) {
                                logger(m_activity, TAG, "skuDetailsList : ${skuDetailsList}")
                                this.skuDetails = skuDetails;
                            }
                        }
                    }
        }
    }

    fun refreshPurchases()
    {
        logger(m_activity, TAG, "Refreshing purchases.");
        // The query is asynchronous, so the next log line runs before the results reach
        // onQueryPurchasesResponse.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
        logger(m_activity, TAG, "Refreshing purchases finished.");
    }

    // Works out the owned flag from a purchase list and stores it. A list holding one PURCHASED
    // premium_upgrade with a valid signature stores true. A PENDING premium_upgrade stores false
    // and stops. An empty list skips the loop and a null list takes the else branch; both store
    // false.
    private fun processPurchaseList(purchases: List<Purchase>?)
    {
        logger(m_activity, TAG, "processPurchaseList start.");

        var isPurchasedTemp = false
        if (purchases != null)
        {
            logger(m_activity, TAG, "processPurchaseList count: " + purchases.size);

            for (purchaseDetails:Purchase in purchases)
            {
                logger(m_activity, TAG, "processPurchaseList purchaseDetails: " + purchaseDetails);

                var purchaseState = purchaseDetails.purchaseState

                // Only the first SKU of each purchase is compared with PRODUCT_ID.
                if( PRODUCT_ID == purchaseDetails.skus[0]
                &&  purchaseState == Purchase.PurchaseState.PURCHASED
                )
                {
                    logger(m_activity, TAG, "processPurchaseList PURCHASED.");

                    if(isSignatureValid(purchaseDetails))
                    {
                        // Play refunds purchases left unacknowledged for three days, so each new
                        // one is acknowledged here; its result is only logged, and the flag
                        // becomes true without waiting for it.
                        if(!purchaseDetails.isAcknowledged)
                        {
                            logger(m_activity, TAG, "processPurchaseList isAcknowledged- false.");

                            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseDetails.purchaseToken)
                                .build()

                            billingClient?.acknowledgePurchase(acknowledgePurchaseParams) {
                                billingResult ->
                                val responseCode = billingResult.responseCode
                                val debugMessage = billingResult.debugMessage

                                logger(m_activity, TAG, "processPurchaseList isAcknowledged response code: $responseCode")
                                logger(m_activity, TAG, "processPurchaseList isAcknowledged debugMessage : $debugMessage")
                            }
                        }

                        logger(m_activity, TAG, "processPurchaseList isAcknowledged- true.");

                        isPurchasedTemp = true;
                    }
                    else
                    {
                        logger(
                            m_activity,
                            TAG,
                            "Invalid signature. Check to make sure your " +
                                    "public key is correct."
                        );

                        // A bad signature stores false and returns at once, so later entries in
                        // the list are not examined.
                        setUserPurchaseState(false)
                        return
                    }
                }
                else
                {
                    // Any purchase that is not a completed premium upgrade resets the stored state.
                    setUserPurchaseState(false)
                    // Returning skips the final write, so one such entry stores false even when an
                    // earlier entry was a valid purchase.
                    return
                }
            }
        }
        else
        {
            logger(m_activity, TAG,"Empty purchase list.");
            isPurchasedTemp = false;
        }

        setUserPurchaseState(isPurchasedTemp)
        logger(m_activity, TAG, "processPurchaseList End.");
    }

    // Needs skuDetails from an earlier successful product query, otherwise it only logs; a null
    // activity makes the !! throw. An OK code only means the Play purchase screen opened, and the
    // outcome arrives later in onPurchasesUpdated.
    fun launchBillingFlow(activity: Activity?)
    {
        if(skuDetails != null)
        {
            logger(m_activity, TAG, "SkuDetails found")
            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()
            var billingFlowParams = billingFlowParamsBuilder.setSkuDetails(skuDetails!!)
            val billingResult: BillingResult = billingClient.launchBillingFlow(activity!!, billingFlowParams.build())
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                logger(m_activity, TAG,"Billing success: + " + billingResult.debugMessage)
            else
                logger(m_activity, TAG,"Billing failed: + " + billingResult.debugMessage)
        }
        else
        {
            logger(m_activity, TAG, "SkuDetails not found")
        }
    }

    private fun isSignatureValid(purchase: Purchase): Boolean
    {
        // Delegates to Security.verifyPurchase with the raw purchase JSON and its signature.
        return Security.verifyPurchase(purchase.originalJson, purchase.signature)
    }

    // Writes under the same file and key that PurchaseActivity reads; apply commits in memory at
    // once and writes to disk in the background.
    fun setUserPurchaseState(isPurchased:Boolean)
    {
        val sharedPref = m_activity.getSharedPreferences("PDFOptimSharedPref", Context.MODE_PRIVATE)
        var editor = sharedPref.edit()
            editor.putBoolean("UserPurchaseState", isPurchased)
            editor.apply()
    }

    // Re-query purchases whenever the observed lifecycle resumes.
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume()
    {
        logger(m_activity, TAG, "ON_RESUME")

        // Runs only while this object is registered as an observer on a Lifecycle; each resume
        // starts a new asynchronous purchase query.
        refreshPurchases();
    }

    companion object {
        /**
         * Volatile, so the unlocked first read in getInstance sees an instance that another thread
         * published.
         */
        @Volatile private var sInstance: BillingUtilities? = null

        private val TAG = "PDFOptim:" + BillingUtilities::class.java.simpleName

        /**
         * The one in-app product ID that is queried, matched against purchases and sold.
         */
        private val PRODUCT_ID = "premium_upgrade"

        private val handler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun getInstance(activity: Activity): BillingUtilities {
            // The second null check inside synchronized stops two threads that both saw null from
            // each building a client.
            return sInstance ?: synchronized(this) {
                sInstance ?: BillingUtilities(activity).also { sInstance = it }
            }
        }
    }
}
