// Stand-in for the CAS ad SDK's consent flow: a plain dialog that asks for consent.
package com.cleversolutions.ads

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentFlow(val isEnabled: Boolean = true) {
    companion object {
        const val STATUS_OBTAINED = 3
        const val STATUS_DECLINED = 2
    }

    private var dismissListener: ((Int) -> Unit)? = null
    private var uiContext: Context? = null

    fun withDismissListener(listener: (status: Int) -> Unit) = apply { dismissListener = listener }

    fun withUIContext(context: Context) = apply { uiContext = context }

    /** Shows the dialog on the main thread; its buttons report the status to the dismiss listener. */
    fun show() {
        val context = uiContext ?: return
        Handler(Looper.getMainLooper()).post {
            AlertDialog.Builder(context)
                .setTitle("Consent")
                .setMessage("Allow personalised ads?")
                .setCancelable(false)
                .setPositiveButton("Accept") { _, _ -> dismissListener?.invoke(STATUS_OBTAINED) }
                .setNegativeButton("Decline") { _, _ -> dismissListener?.invoke(STATUS_DECLINED) }
                .show()
        }
    }
}
