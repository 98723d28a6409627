/*
 * A broadcast receiver that checks whether the active network is connected each time it fires and
 * passes the result to one listener held in the companion object. That listener is shared by all
 * instances, and nothing happens while it is null.
 */
package com.cynonex.digital_laboratory.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

class NetBroadcastReceiver : BroadcastReceiver() {

    companion object {
        /**
         * There is only one slot, so assigning a listener replaces the previous one.
         */
        var connectivityReceiverListener: NetBroadcastReceiver.ConnectivityReceiverListener? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener!!.onNetworkConnectionChanged(isConnectedOrConnecting(context!!))
        }
    }

    private fun isConnectedOrConnecting(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // When there is no active network, such as with no connection at all, this reports false.
        return activeNetwork != null && activeNetwork.isConnected
    }

    interface ConnectivityReceiverListener{

        fun onNetworkConnectionChanged(isConnected: Boolean)

    }

}
