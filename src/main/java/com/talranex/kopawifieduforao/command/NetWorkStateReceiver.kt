/*
 * Watches connectivity and Wi-Fi broadcasts and turns them into two callbacks on one listener:
 * ipIsChange when a new address appears, and wifiIsLose when no Wi-Fi or Ethernet connection is
 * found. lastIP holds the last address reported, so repeat broadcasts carrying the same address
 * stay silent. A loss resets lastIP to null, so the next address seen is reported again. Events
 * reaching a null listener are dropped, so the listener should be set before registering the
 * receiver.
 */
package com.talranex.kopawifieduforao.command

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build

import com.calravex.hplayer.util.Log
import com.talranex.common.network.wifi.WifiUtils

import java.util.concurrent.locks.ReentrantLock

class NetWorkStateReceiver : BroadcastReceiver() {

    /**
     * Held for the whole of onReceive, so lastIP is checked and updated by one caller at a time;
     * it is public, so outside code can take it too.
     */
    val lock: ReentrantLock = ReentrantLock()

    /**
     * Both callbacks run on the thread that called onReceive, while the lock is held.
     */
    interface NetWorkStateListener {
        fun ipIsChange()
        fun wifiIsLose()
    }

    /**
     * Last non-empty address passed to ipIsChange; null after a loss, so the first address seen
     * afterwards counts as a change.
     */
    private var lastIP: String? = null
    var listener: NetWorkStateListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        try {
            lock.lock()
            Log.i("NetWorkStateReceiver2", "socketservice 网络状态发生变化")
            val action = intent.action
            // Any other action only produces the log line above.
            if (action == ConnectivityManager.CONNECTIVITY_ACTION || action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                Log.i("NetWorkStateReceiver2", "socket service 网络状态已经改变")
                if (Build.VERSION.SDK_INT >= 21) {
                    val connectivityManager =
                            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // From API 21 every network is scanned; one whose capabilities are null is
                    // skipped by the continue below.
                    val networks = connectivityManager.allNetworks
                    var connected = false
                    for (network in networks) {
                        val networkCapabilities =
                                connectivityManager.getNetworkCapabilities(network) ?: continue
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(
                                        NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            connected = true
                            // The address comes from WifiUtils, not from the matched network, so
                            // the same lookup is used whichever transport matched.
                            val ipAddress = WifiUtils.getIPAddress(true)
                            Log.i("NetWorkStateReceiver2", "cur IP:$ipAddress")
                            // Remember a new, non-empty address and tell the listener of it
                            if (ipAddress != null && ipAddress.isEmpty().not() && (ipAddress == lastIP).not()) {
                                Log.i("NetWorkStateReceiver2", "ip change should reinit socket cur:$ipAddress lastIP${lastIP}")
                                lastIP = ipAddress
                                listener?.ipIsChange()
                            }
                            // Only the first Wi-Fi or Ethernet network is looked at; a second one
                            // cannot change the result.
                            break
                        }
                    }
                    // Example: with only a cellular network up, nothing matches, connected stays
                    // false and wifiIsLose fires on each such broadcast.
                    if (connected.not()) {
                        lastIP = null
                        Log.i("NetWorkStateReceiver2", "wifi 断开 ")
                        listener?.wifiIsLose()
                    }
                } else {
                    val connectivityManager =
                            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Before API 21 only the Wi-Fi network type is checked, so any other
                    // connection leads to wifiIsLose.
                    val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    if (wifiInfo != null && wifiInfo.isConnected) {
                        val ipAddress = WifiUtils.getIPAddress(true)
                        if (lastIP != null && lastIP?.isEmpty() == false && ipAddress != null && ipAddress.isEmpty().not()) {
                            if (!ipAddress.contentEquals(lastIP!!)) {
                                Log.i("NetWorkStateReceiver2", "ip change should reinit socket cur ip" + ipAddress + " " + lastIP)
                            }
                        }
                    } else {
                        listener?.wifiIsLose()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            lock.unlock()
        }
    }

}
