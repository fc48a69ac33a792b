/*
 * Listens on a broadcast-enabled UDP socket for JSON commands from a camera-side peer, answers
 * search requests with this device's IP and name, and downloads the image lists it is sent. The
 * init block opens the socket on a background thread and starts receiving(), which parses each
 * datagram into DeviceSearchCMD and either replies or hands the list to tryDownload. Downloads go
 * through the DownloadManager set in registerReceiver and are written to ".tmp" files;
 * MyDownloadListener forwards the outcome to onDownloadSuccess or onDownloadFail, which record the
 * URL and run checkIsDownloadComplete. The URL lists and the batch-size stack are shared across
 * threads under lock, and network-state callbacks close and reopen the socket.
 */
package com.talranex.common.network

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Message

import com.google.gson.Gson
import com.calravex.hplayer.util.Log
import com.ixuea.android.downloader.DownloadService
import com.ixuea.android.downloader.callback.DownloadListener
import com.ixuea.android.downloader.callback.DownloadManager
import com.ixuea.android.downloader.domain.DownloadInfo
import com.ixuea.android.downloader.exception.DownloadException
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.network.wifi.WifiUtils
import com.talranex.common.tools.ETVersion
import com.talranex.common.tools.ThreadManager
import com.talranex.kopawifieduforao.command.NetWorkStateReceiver
import com.talranex.model.DeviceData
import com.talranex.model.DeviceSearchCMD
import com.rendaren.ipc.R

import de.mateware.snacky.Snacky

import java.io.File
import java.lang.ref.WeakReference
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Stack
import java.util.concurrent.locks.ReentrantLock

import org.greenrobot.eventbus.EventBus

/**
 * Singleton, so the init block runs once, on first access; it also receives Wi-Fi loss and IP
 * change callbacks from netWorkStateReceiver.
 */
object DeviceSearchResponder : NetWorkStateReceiver.NetWorkStateListener {
    private var downloadManager: DownloadManager? = null
    private var receiveThread: Thread? = null
    private var searchThread: Thread? = null
    var cameraIP:String? = null
    var deviceName:String? = null
    /**
     * Local port the socket binds to; replies and notifications are sent to TARGET_PORT on the
     * peer instead.
     */
    private var PORT = 8299
    /**
     * Shared by the receive thread and the send helpers; stop() closes it and sets it to null,
     * which ends the receive loop.
     */
    internal var socket: DatagramSocket? = null
    /**
     * Address of the last peer whose search was answered; sendFinish and updateName send to it,
     * and it stays null until a search is answered.
     */
    internal var targetHost: InetAddress? = null
    private val downloadIDHash = hashMapOf<String, Long?>()
    /**
     * Guards the URL lists and the batch stack, and with tryLock keeps socket init and re-init
     * from overlapping.
     */
    internal val lock = ReentrantLock()
    /**
     * Full URLs handed to the download manager and not yet finished; tryDownload uses it to skip
     * duplicates.
     */
    internal val downloadingList = ArrayList<String>()
    /**
     * Success and failure lists accumulate for the current batch until completeDownload clears
     * them.
     */
    internal val downloadSuccessList = ArrayList<String>()
    internal val downloadFailList = ArrayList<String>()
    private val netWorkStateReceiver = NetWorkStateReceiver()
    /**
     * One entry per tryDownload call that started at least one download, holding how many it
     * started; checkIsDownloadComplete reads index 0, the oldest.
     */
    internal val downloadingNumStatck: Stack<Int> = Stack()

    internal var TARGET_PORT = 59123
    var tag = "DeviceSearchResponder"
        private set
    /**
     * If another thread already holds the lock, socket init is skipped here.
     */
    init{
        TARGET_PORT = 59123
        tag = "DeviceSearchResponder"
        ThreadManager.getCache().execute {
            if(lock.tryLock()){
                try{
                    initSocket()
                }catch (e:Exception){
                    Log.i(tag, e.localizedMessage)
                    e.printStackTrace()
                }finally {
                    lock.unlock()
                }
            }
        }

        //判断Wifi改变的广播
        netWorkStateReceiver.listener = this
    }

    /**
     * Must be called before downloads can start, because downloadManager stays null until then and
     * download() passes the request on only when it is set.
     */
    fun registerReceiver(context: Context){
        //判断Wifi改变的广播
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        ETGlobal.register(context, netWorkStateReceiver, intentFilter)

        downloadManager = DownloadService.getDownloadManager(context)
        Log.i(tag, "downloadManager: ${downloadManager}")
    }

    fun unregisterReceiver(context: Context){
        context.unregisterReceiver(netWorkStateReceiver)
    }



    /**
     * Retries binding up to 100 times with 600 ms pauses (about a minute at most); the receive
     * thread is started either way, and receiving() exits at once if socket is null or closed.
     */
    internal fun initSocket() {
        Log.i(tag, "initSocket")
        WifiUtils.getIPAddress(true)
        val maxCount = 100
        var i = 0
        while (i < maxCount) {
            try {
                val ip = WifiUtils.getIPAddress(true)
                // Binding throws while the port is still held, which is why ipIsChange closes the
                // old socket and waits before calling this.
                socket = DatagramSocket(PORT).apply {
                    broadcast = true
                }
                Log.i(tag, "socket: $socket ${socket?.broadcast} ip: ${ip}")
                break

            } catch (e: Exception) {
                e.printStackTrace()
                Thread.sleep(600)
            }
            i++
        }
        // i reaches maxCount only when every attempt threw.
        if (i >= maxCount) Log.i(tag, "init socket failed?")

        receiveThread = Thread(java.lang.Runnable { receiving() }, "receiveThread").apply {
            start()
        }
        Log.i(tag, "initSocket done")

    }


    ///////////////////////////////////////接受发送广播,用于手机相机找APP
    internal fun receiving() {
        // One buffer and packet are reused for every receive; datagrams longer than 100000 bytes
        // are truncated.
        val message = ByteArray(100000)
        val p = DatagramPacket(message, message.size)
        // receive() blocks, so an interrupt alone does not wake it; stop() closing the socket
        // makes receive throw, and the next check of socket or isClosed ends the loop.
        while (!Thread.interrupted()) {
            val monitor = socket ?: break
            if (monitor.isClosed) break
            var e: Exception? = null

            var messageStr: String? = null
            try {
                Log.i(tag, "receiving ${socket?.broadcast}")
                socket?.receive(p)
                Log.i(tag, "received length ${p.length}")
                WifiUtils.getCurrentWiFiSSIDFromAppContext(KoPaApplication.getAppContext())

                // Only the received bytes are decoded, using the platform default charset.
                messageStr = String(p.data.copyOfRange(0, p.length))

                Log.i(tag, "received $messageStr " )


                p.address.hostAddress

            } catch (e1: Exception) {
                e = e1
            }

            // A failed receive skips handling; a parse failure below is logged and the loop waits
            // for the next packet.
            if (e == null) {
                try {
                    val ip = WifiUtils.getIPAddress(true)
                    val gson = Gson()

                    val modelObject = gson.fromJson(messageStr, DeviceSearchCMD::class.java)

                    Log.i(tag, "obj.action ${modelObject.action}  obj.cameraIP:${modelObject.cameraIP} cameraIP:${cameraIP} $this")
                    // A search is answered only when cameraIP is set and equals the message's
                    // cameraIP, or in lab builds; with cameraIP null outside lab builds every
                    // search is ignored.
                    if (modelObject.action!!.contentEquals(DeviceSearchCMD.ACTION_SEARCH)  && ((cameraIP?.contentEquals(modelObject.cameraIP) ?: false) || ETVersion.isLab())) {

                        val replyModeObj =
                            DeviceSearchCMD(
                                DeviceSearchCMD.ACTION_SEARCH_REPLY, modelObject.cameraIP,
                                DeviceData(ip, deviceName?:ip))
                        val replyMessage = gson.toJson(replyModeObj)
                        Log.i(tag, "send $replyMessage ${p.address}  ${p.port}")

                        // Remembered so later sendFinish and updateName calls reach the same peer.
                        targetHost = p.address

                        // Sent to the sender's address but at TARGET_PORT, not the packet's source
                        // port.
                        val d = DatagramPacket(replyMessage.toByteArray(), replyMessage.toByteArray().size, p.address, TARGET_PORT)
                        socket?.send(d)
                    }
                    // Download lists pass the same cameraIP filter as searches.
                    if(modelObject.action!!.contentEquals(DeviceSearchCMD.DOWNLOAD_IMAGE_LIST)  && ((cameraIP?.contentEquals(modelObject.cameraIP) ?: false) || ETVersion.isLab())) {
                        val list = modelObject.downloadList
                        if (list != null) {
                            Log.i(tag, "obj.baseUrl ${modelObject.baseUrl} "  + " list:$list")
                            tryDownload(modelObject.baseUrl, list)
                        }
                    }
                } catch (e1: Exception) {
                    e1.printStackTrace()
                }


            }
            e?.printStackTrace()
        }
    }

    /**
     * A null baseUrl is ignored; the scan runs off the receive thread and holds lock so the lists
     * and stack change together.
     */
    private fun tryDownload(baseUrl: String?=null, list:List<String>){
        if(baseUrl == null) return

        ThreadManager.getCache().execute {
            try {
                lock.lock()
                var downloadStart = 0
                for (fileName in list) {
                    val fullUrl = (baseUrl ?: "") + fileName

                    // Names may carry URL-encoded slashes ("%2F"); only the last segment becomes
                    // the local name, so "dir%2Fa.jpg" is saved as "a.jpg".
                    val last = fileName.split(URLEncoder.encode("/")).last()
                    val fullpath = tempImagePath() + File.separator + last

                    Log.i(tag, "fullpath" + fullpath)
                    // Both the encoded name and its decoded form must resolve inside the temp
                    // image directory; names such as ".." that escape it are skipped.
                    if (!isInsideImagePath(fullpath) || !isInsideImagePath(tempImagePath() + File.separator + URLDecoder.decode(last))) {
                        Log.i(tag, "skip " + fullUrl)
                        continue
                    }
                    // In zone storage the check is by name through ETGlobal; otherwise the file's
                    // existence on disk is checked.
                    val exists = if(ETGlobal.isZoneStorage()){
                        ETGlobal.exists(KoPaApplication.getAppContext(), last)
                    }else{
                        File(fullpath).exists()
                    }
                    // Skips URLs already in flight and files already present, so a repeated list
                    // starts nothing new.
                    if (!downloadingList.contains(fullUrl) && !exists) {
                        download(baseUrl, fileName, fullpath)
                        ++downloadStart
                        downloadingList.add(fullUrl)
                        Log.i(tag, "downloadingList.add " + fullUrl)
                    } else {
                        Log.i(tag, "will no tadd " + !downloadingList.contains(fullUrl) + " "+  !File(fullpath).exists() + " " + fullUrl +" ")
                    }
                }

                // The posted Message has a different what value depending on whether this call
                // started any download.
                EventBus.getDefault().post(Message().apply {
                    what = if(downloadStart > 0) 9054 else 9056
                })

                // Empty batches push nothing, so they never wait for completion.
                if(downloadStart > 0){
                    downloadingNumStatck.add(downloadStart)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i(tag, "e: " + e.localizedMessage)
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * The target is fullpath plus ".tmp"; onDownloadSuccess later renames it, rebuilding the path
     * from fileName, so both must derive it the same way.
     */
    internal fun download(baseUrl:String, fileName: String, fullpath: String): Long? {

        val file = File(fullpath)
        val fullUrl = baseUrl + fileName

        val downloadInfo = DownloadInfo.Builder().setUrl(fullUrl)
            .setPath(file.absolutePath + ".tmp")

            .build()

        downloadInfo.setDownloadListener(MyDownloadListener(this, fileName, fullUrl))

        downloadManager?.download(downloadInfo)

        Log.i(tag, "fullUrl:$fullUrl  download to :$fullpath")


        return null
    }


    /**
     * Compares canonical paths and requires the base plus a separator as prefix, so with base
     * /x/img, "/x/img2/a" fails and so does the base directory itself; any resolution error
     * returns false.
     */
    private fun isInsideImagePath(path: String): Boolean {
        return try {
            val base = File(tempImagePath()).canonicalFile
            val target = File(path).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * tryDownload and onDownloadSuccess both build paths from this, so the zone-storage choice
     * must not change between them.
     */
    fun tempImagePath():String{
        return if(ETGlobal.isZoneStorage()){
            ETGlobal.tempPath()
        }else{
            ETGlobal.userImagePath()
        }
    }

    /**
     * Closing the socket wakes the blocked receive; nulling it stops receiving() and lets
     * initSocket assign a new one.
     */
    fun stop() {

        try {
            receiveThread?.interrupt()
            searchThread?.interrupt()
            socket?.close()
            socket = null
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }

    override fun wifiIsLose() {
        Log.i(tag, "wifiIsLose")
        stop()
    }

    /**
     * Runs off the callback thread; if the lock is held at that moment the rebind is skipped for
     * this event.
     */
    override fun ipIsChange() {
        ThreadManager.getCache().execute {
            Log.i(tag, "ipIsChange")

            if(lock.tryLock()){
                try {
                    stop()
                    Thread.sleep(500)
                    initSocket()
                }catch (e:Exception){

                }finally {
                    lock.unlock()
                }
            }
        }
    }

    /**
     * Logs most events and forwards only success and failure, through a weak reference to the
     * responder; tag here is the object's tag.
     */
    class MyDownloadListener(val ref:DeviceSearchResponder, val fileName:String, val fullUrl:String) : DownloadListener {
        var responder:WeakReference<DeviceSearchResponder>? = WeakReference<DeviceSearchResponder>(ref)
        override fun onStart() {
            Log.i(tag, "onStart " + fullUrl)
        }

        override fun onWaited() {
            Log.i(tag, "onWaited " + fullUrl)
        }

        override fun onPaused() {
            Log.i(tag, "onPaused " + fullUrl)

        }

        override fun onDownloading(progress: Long, size: Long) {
            Log.i(tag, "onDownloading " + fullUrl + " " + progress + " " + size)
        }

        override fun onRemoved() {
            Log.i(tag, "onRemoved " + fullUrl + " ")

        }

        override fun onDownloadSuccess() {

            Log.i(tag, "onDownloadSuccess " + fileName + " " + fullUrl + " ")
            responder?.get()?.onDownloadSuccess(fileName, fullUrl)
        }

        override fun onDownloadFailed(e: DownloadException?) {
            Log.i(tag, "onDownloadFailed " + fullUrl + " ")
            responder?.get()?.onDownloadFail(fileName, fullUrl)
        }
    }



    /**
     * Renames the ".tmp" file to the decoded name, e.g. "a%20b.jpg.tmp" becomes "a b.jpg", then
     * announces it and adds it to the gallery.
     */
    fun onDownloadSuccess(fileName:String, fullUrl: String) {

        Log.i(tag, "onDownloadSuccess0 " + fullUrl + " ")

        ThreadManager.getCache().execute {
            val last = fileName.split(URLEncoder.encode("/")).last()
            val last2 =  URLDecoder.decode(last)
            val fullpath = tempImagePath() + File.separator + last
            val dstPath = tempImagePath() + File.separator + last2

            // A path outside the temp directory is counted as a failure so the batch count still
            // adds up.
            if (!isInsideImagePath(fullpath) || !isInsideImagePath(dstPath)) {
                Log.i(tag, "skip " + fullUrl)
                onDownloadFail(fileName, fullUrl)
                return@execute
            }

            val file = File(fullpath + ".tmp")

            Log.i(tag, "renameTo " + file.path + " to " + dstPath + " ")
            // Renames only if the temp file exists; the rename result is not checked.
            if (file.exists()) file.renameTo(File(dstPath))

            if(ETGlobal.isZoneStorage()){
                ETGlobal.moveBitmap(dstPath)
            }

            // The posted Message carries the decoded file name as obj.
            EventBus.getDefault().post(Message().apply {
                what = 9055
                obj = last2
            })

            ETGlobal.galleryAddPic(KoPaApplication.getAppContext(), dstPath)

            Log.i(tag, "onDownloadSuccess1 " + fullUrl + " " + last2 + " " + dstPath)

            // The URL is recorded before the completion check and removed from downloadingList
            // afterwards, all under lock.
            try {
                lock.lock()
                downloadSuccessList.add(fullUrl)
                Log.i(tag, "onDownloadSuccess " + fullUrl)
                checkIsDownloadComplete()

                downloadingList.remove(fullUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                lock.unlock()
            }
        }

    }

    /**
     * Same bookkeeping as success, under lock, so every finished download adds one to success plus
     * fail.
     */
    fun onDownloadFail(fileName:String, fullUrl: String) {
        ThreadManager.getCache().execute {
            try {
                lock.lock()
                downloadFailList.add(fullUrl)
                Log.i(tag, "onDownloadFail " + fullUrl)
                checkIsDownloadComplete()
                downloadingList.remove(fullUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                lock.unlock()
            }
        }
    }


    /**
     * Callers hold lock. A batch ends when the oldest stack entry equals success plus fail count,
     * or the manager reports nothing downloading; e.g. stack [3] with 2 successes and 1 failure
     * matches and pops 3. With downloadManager null the size falls back to -1, so only the count
     * test can match.
     */
    fun checkIsDownloadComplete() {
        Log.i(tag, "checkIsDownloadComplete " + downloadingList.size + " " + downloadSuccessList.size + " " + downloadFailList.size)
        if (downloadingNumStatck.firstOrNull() == downloadSuccessList.size + downloadFailList.size || (downloadManager?.findAllDownloading()?.size ?: -1) == 0) {
            // When nothing is downloading, every pending batch is dropped at once; otherwise only
            // the oldest.
            if ((downloadManager?.findAllDownloading()?.size ?: -1)== 0) {
                downloadingNumStatck.clear()
            } else {
                downloadingNumStatck.removeAt(0)
            }


            // With no failures the lists are cleared right away; with failures they stay until the
            // user taps OK.
            if (downloadFailList.size == 0) {

                ETGlobal.runOnMainThreadSure(Runnable {
                    Snacky.builder().setActivity(KoPaApplication.getAppContext().curActivity).setText(R.string.all_photos_downloaded_succeed).setDuration(Snacky.LENGTH_LONG).success().show()
                })

                Log.i(tag, "completeDownload")
                completeDownload()

            } else {


                // Takes the part after the last "/" and then after the last encoded slash for
                // display.
                val names = downloadFailList.map {
                    it.split("/").last().split(URLEncoder.encode("/")).last()
                }
                Log.i(tag, "fail to download $names")

                val nameListStr = names.joinToString(",")
                val errorMsg = KoPaApplication.getAppContext().getString(R.string.photos_downloaded_fail, nameListStr)

                ETGlobal.runOnMainThreadSure(Runnable {
                    // Indefinite snackbar; results of later batches keep adding to the same lists
                    // until OK is tapped.
                    Snacky.builder().setText(errorMsg).setActivity(KoPaApplication.getAppContext().curActivity).setDuration(Snacky.LENGTH_INDEFINITE).setActionText(android.R.string.ok).setActionClickListener {
                        ThreadManager.getCache().execute {
                            try {
                                lock.lock()
                                completeDownload()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                lock.unlock()
                            }
                        }
                    }.error().show()
                })
            }


        }


    }

    /**
     * Resets the per-batch lists; callers hold lock.
     */
    internal fun completeDownload() {
        try{
            downloadSuccessList.clear()
            downloadFailList.clear()
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Tells the peer at targetHost that this device is leaving, with cameraIP defaulting to an
     * empty string.
     */
    fun sendFinish() {
        Log.i("DeviceSearchResponder", "remove $deviceName")

        val ip = WifiUtils.getIPAddress(true)
        val replyModeObj =
            DeviceSearchCMD(
                DeviceSearchCMD.REMOVE_DEVICE, cameraIP?:"",
                DeviceData(ip, deviceName?:ip)
            )
        val gson = Gson()
        val replyMessage = gson.toJson(replyModeObj)
        ThreadManager.getCache().execute {
            val d = DatagramPacket(replyMessage.toByteArray(), replyMessage.toByteArray().size, targetHost, TARGET_PORT)

            // UDP gives no delivery confirmation, so the packet is sent five times 50 ms apart;
            // send errors are ignored.
            try{
                socket?.send(d)
                Thread.sleep(50)
                socket?.send(d)
                Thread.sleep(50)
                socket?.send(d)
                Thread.sleep(50)
                socket?.send(d)
                Thread.sleep(50)
                socket?.send(d)
                Thread.sleep(50)
            }catch (e:Exception){

            }
        }
    }



    /**
     * Sends an unsolicited search reply five times so the peer at targetHost sees the current
     * deviceName.
     */
    fun updateName() {
        ThreadManager.getCache().execute {
            try {
                val ip = WifiUtils.getIPAddress(true)
                val replyModeObj =
                    DeviceSearchCMD(
                        DeviceSearchCMD.ACTION_SEARCH_REPLY, cameraIP?:"",
                        DeviceData(ip, deviceName?:ip)
                    )
                val gson = Gson()
                val replyMessage = gson.toJson(replyModeObj)
                val d = DatagramPacket(replyMessage.toByteArray(), replyMessage.toByteArray().size, targetHost, TARGET_PORT)
                socket?.send(d)
                Thread.sleep(50)
                socket?.send(d)
                Thread.sleep(50)
                socket?.send(d)
                Thread.sleep(50)
                socket?.send(d)
                Thread.sleep(50)
                socket?.send(d)
                Thread.sleep(50)
            }catch (e:Exception){

            }

        }
    }



}
