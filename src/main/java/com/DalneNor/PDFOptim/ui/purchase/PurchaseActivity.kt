/*
 * Shows the product's price, title and description with a button that starts the purchase. Product
 * details come from the BillingUtilities singleton and the owned flag from shared preferences,
 * both read once in onCreate, so the screen reflects only what was loaded before it opened.
 */
package com.DalneNor.PDFOptim.ui.purchase

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.DalneNor.PDFOptim.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails

class PurchaseActivity : AppCompatActivity()
{
    private var billingClient: BillingClient? = null
    private var skuDetails: SkuDetails? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initSKUDetails()
        initListeners()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        val id = item.itemId

        return if (id == android.R.id.home)
        {
            finish()

            true
        } else
        {
            super.onOptionsItemSelected(item)
        }
    }

    private fun initSKUDetails()
    {
        // Null until BillingUtilities has finished its product query; in that case the text views
        // keep whatever the layout sets.
        val skuDetails = BillingUtilities.getInstance(this).getSKUDetails()

        if(skuDetails != null)
        {
            val sku = skuDetails

            var price = sku.getPrice()
            val title = sku.getTitle()
            // The title is cut before the first '(' so, for example, "Premium (PDF app)" is shown
            // as "Premium ".
            val end = title.indexOf("(")
            val name = title.substring(0, end)
            val description = sku.getDescription()

            findViewById<TextView>(R.id.textViewPriceForPurchase)?.text = "Price: ${price}"
            findViewById<TextView>(R.id.textViewTitleForPurchase)?.text = name
            findViewById<TextView>(R.id.textViewDescriptionForPurchase)?.text = description

            findViewById<TextView>(R.id.textViewPriceForPurchase)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewTitleForPurchase)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewDescriptionForPurchase)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonContinueForPurchase)?.text = "CONTINUE"
        }

        // Same file and key that setUserPurchaseState writes; if nothing has been written it reads
        // false and the button stays enabled.
        val sharedPref = getSharedPreferences("PDFOptimSharedPref", Context.MODE_PRIVATE)
        val isPurchased = sharedPref!!.getBoolean("UserPurchaseState", false)

        if (!isPurchased)
        {
            findViewById<Button>(R.id.buttonContinueForPurchase)?.isEnabled = true
            findViewById<Button>(R.id.buttonContinueForPurchase)?.visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonContinueForPurchase)?.text = "CONTINUE"
        }
        else
        {
            findViewById<Button>(R.id.buttonContinueForPurchase)?.isEnabled = false
            findViewById<Button>(R.id.buttonContinueForPurchase)?.text = "Allready Purchased"
        }
    }

    private fun initListeners()
    {
        findViewById<Button>(R.id.buttonContinueForPurchase)?.setOnClickListener()
        {
            // The singleton keeps the activity it was created with; this activity is passed only
            // to host the Play purchase screen.
            BillingUtilities.getInstance(this).launchBillingFlow(this)
        }
    }
}
