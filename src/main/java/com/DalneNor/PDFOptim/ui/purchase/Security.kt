package com.DalneNor.PDFOptim.ui.purchase

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's JSON against its Play signature with the app's Play public key.
 */
object Security {
    // The app's Base64 RSA public key from the Play Console. None is set here, so every purchase
    // is refused.
    private const val BASE_64_ENCODED_PUBLIC_KEY = ""

    fun verifyPurchase(signedData: String, signature: String): Boolean {
        if (BASE_64_ENCODED_PUBLIC_KEY.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            val keySpec = X509EncodedKeySpec(Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec))
            verifier.update(signedData.toByteArray())
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }
}
