/*
 * Groups static helpers that read device values through shell processes, build iptables command
 * strings, toggle network interfaces and copy raw resources. Most readers go through
 * getRunCMDResult or getRunSUCMDResult, which start a process, drain its output line by line and
 * then wait for it to exit. The SU variants pass commands through the process's standard input
 * instead of its argument. The iptables builders only return text, so a caller must pass it to
 * runSUCmd or runSUCmds for it to take effect. Every shell call blocks the calling thread until
 * the process exits.
 */
package com.talranex.common.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.SystemClock
import android.view.View
import com.talranex.app.ETGlobal
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern

// 该类主要用于工具类方法定义
@Suppress("unused", "SameParameterValue")
class Tools {

    companion object {
        var lock = ReentrantLock()


        /**
         * Treats the number as base-256 digits and emits one char per digit, most significant
         * first. For example, 16706 gives 66 ('B') and then 65 ('A'), and reversing yields "AB".
         * Because of the do-while, an input of 0 still yields one char with code 0.
         */
        fun byteAsciiToChar(ascii: Int): String {
            var tempAscii = ascii
            val stringBuffer = StringBuffer()
            do {
                stringBuffer.append((tempAscii % 256).toChar())
                tempAscii /= 256
            } while (tempAscii > 0)
            return stringBuffer.reverse().toString()
        }

        fun cpu0Temp(): Int {
            val value =
                getRunCMDResult("cat /sys/class/thermal/thermal_zone0/temp").replace("\n", "")
            // Thermal zone files report millidegrees Celsius, so 45000 becomes 45. Output that is
            // not a plain integer throws NumberFormatException.
            return value.toInt() / 1000
        }

        fun cpu1Temp(): Int {
            val value =
                getRunCMDResult("cat /sys/class/thermal/thermal_zone1/temp").replace("\n", "")
            return value.toInt() / 1000
        }

        fun gpuUsage(): String {
            val result = getRunCMDResult("cat /sys/devices/platform/ff9a0000.gpu/devfreq/ff9a0000.gpu/load")
            // Keeps only the text before the first '@'. If there is no '@', the whole output is
            // returned, trailing newline included.
            val args = result.split("@").toTypedArray()
            return args[0]
        }



        fun isQualcomm(): Boolean {
            val cpuInfo = getRunCMDResult("cat /proc/cpuinfo")
            if (cpuInfo.contains("Qualcomm"))
                return true
            val p = Pattern.compile("")
            val m = p.matcher(cpuInfo)
            return m.find()
        }

        fun cpuFreqDescription(): String {

            val cpu4Freqs =
                arrayListOf("0.4", "0.6", "0.8", "1.0", "1.2", "1.4")
            val cpu0Freqs =
                arrayListOf(
                    "0.4",
                    "0.6",
                    "0.8",
                    "1.0",
                    "1.2",
                    "1.4",
                    "1.6",
                    "1.8"
                )
            val cpu = "cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq"
            // cpufreq reports kHz, so dividing by 1,000,000 gives GHz; for example, 1416000
            // becomes 1.416 before formatting.
            val cpuFreq =
                "" +
                        ""        .format(
                                getRunSUCMDResult(cpu).replace("\n","")
                                    .toFloat() / 1000000
                            )
            val cpu4 = "cat /sys/devices/system/cpu/cpu4/cpufreq/cpuinfo_cur_freq"

            val cpuStr4Freq = String.format(
                    "",
                    getRunSUCMDResult(cpu4).replace("\n","").toFloat() / 1000000
                )
            // The repeat count is the number of list entries after the matched frequency. For
            // "1.0" in cpu4Freqs that is 6 - 3 - 1 = 2. An unmatched value gives indexOf -1, so
            // the count becomes the full list size.
            return "" + cpuFreq + "" + "".repeat( (cpu4Freqs.size-cpu4Freqs.indexOf(
                    cpuFreq
                ) - 1)) + "" + cpuStr4Freq + "" + "".repeat(
                (
                        cpu0Freqs.size-cpu0Freqs.indexOf(
                        cpuStr4Freq
                    ) - 1)
            )
        }

        /**
         * Each line is stored with a '\n' appended, so non-empty output always ends in a newline;
         * callers strip it before parsing. Only stdout is read.
         */
        fun getRunCMDResult(cmd: String): String {
            val temp = Runtime.getRuntime().exec(cmd)
            val input = temp.inputStream
            val resultReader = BufferedReader(InputStreamReader(input))
            var line = resultReader.readLine()
            val result = StringBuilder()
            while (line != null) {
                result.append("$line\n")
                line = resultReader.readLine()
            }
            // Standard output is read to the end before waiting, so the child cannot stall on a
            // full output pipe while this thread waits for it.
            temp.waitFor()
            input.close()
            resultReader.close()
            temp.destroy()
            return result.toString()
        }

        /**
         * Waits for exit without reading any output, so nothing the command prints is returned.
         */
        fun runCMD(cmd: String) {
            val temp = Runtime.getRuntime().exec(cmd)
            temp.waitFor()
            temp.destroy()

        }



        fun getRunSUCMDResult(cmd: String): String {
            val temp = Runtime.getRuntime().exec("")
            val output = DataOutputStream(temp.outputStream)
            val input = temp.inputStream
            output.writeBytes(cmd + '\n')
            output.flush()
            // Closing the stream signals end of input, which lets the process finish after running
            // the single command line.
            output.close()
            val resultReader = BufferedReader(InputStreamReader(input))
            var line = resultReader.readLine()
            val result = StringBuilder()
            while (line != null) {
                result.append("$line\n")
                line = resultReader.readLine()
            }
            temp.waitFor()
            input.close()
            resultReader.close()
            temp.destroy()
            return result.toString()
        }

        fun isRK3399(): Boolean {
            return Build.MODEL.startsWith("")
        }

        fun runSUCmd(cmd: String) {
            val temp = Runtime.getRuntime().exec("")
            val output = DataOutputStream(temp.outputStream)
            output.writeBytes(cmd + '\n')
            output.flush()
            output.close()
            temp.waitFor()
            temp.destroy()
        }

        /**
         * All commands go into one process's input in array order, so they run one after another
         * within the same session.
         */
        fun runSUCmds(cmds: Array<String>) {
            val temp = Runtime.getRuntime().exec("")
            val output = DataOutputStream(temp.outputStream)
            for (cmd in cmds) {
                output.writeBytes(cmd + '\n')
            }
            output.flush()
            output.close()
            temp.waitFor()
            temp.destroy()
        }

        fun isHuawei(): Boolean {
            // A null brand falls through the safe calls to false.
            return Build.BRAND?.toLowerCase()?.contentEquals("") ?: false
        }

        fun restartADBD() {
            // ctl.restart asks Android's init to restart the named adbd service.
            runSUCmd("su 0 setprop ctl.restart adbd")
        }

        /**
         * Returns true when the package is missing or its installed versionCode is lower. For
         * example, installed 5 and requested 6 gives true, while equal versions give false.
         */
        fun shouldInstallApp(context: Context, packageID: String, versionCode: Int): Boolean {
            token@ for (info in context.packageManager.getInstalledPackages(0)) {
                if (info.packageName?.contentEquals(packageID) != true) {
                    continue@token
                }
                return versionCode > info.versionCode
            }
            return true
        }

        fun copyRawToTmpPath(context: Context, rawID: Int, fileName: String): String {

            val inputStream = context.resources.openRawResource(rawID)
            val tmpFile = ETGlobal.tempPath() + File.separator + fileName
            // FileOutputStream truncates any existing file of the same name in the temp directory.
            val outputStream = FileOutputStream(File(tmpFile))
            val buffer = ByteArray(1024)
            var length: Int
            do {
                length = inputStream.read(buffer)
                // read returns -1 at end of stream, which is the only way out of the loop; a read
                // of 0 bytes just writes nothing.
                if (length < 0) break
                outputStream.write(buffer, 0, length)
            } while (true)

            outputStream.flush()
            inputStream.close()
            outputStream.close()
            return tmpFile
        }


        fun disableLogcatFilter() {
            // Runs on the IO executor because runSUCmd blocks until the process exits.
            ThreadManager.getIO().execute {
                runSUCmd("logcat -P '${android.os.Process.myPid()}'")
            }
        }

        fun defaultOutCMD(name: String): String {
            // -A appends a jump from OUTPUT to the named chain at the end of the chain.
            return "iptables -A OUTPUT  -j $name"
        }

        fun defaultFWOutOutCMD(): String {
            return defaultOutCMD("fw_OUTPUT")
        }

        fun defaultOEMOutCMD(): String {
            return defaultOutCMD("")
        }

        fun defaultSTOutCMD(): String {
            return defaultOutCMD("st_OUTPUT")
        }

        fun defaultBWOutCMD(): String {
            return defaultOutCMD("bw_OUTPUT")
        }

        /**
         * The flag chooses the action letter placed after the dash, and the rule drops outgoing
         * TCP traffic to port 443.
         */
        fun httpsCMD(isAdd: Boolean): String {
            val act = if (isAdd) "" else ""
            return "iptables -$act OUTPUT -p tcp --dport 443 -j DROP"
        }

        fun httpCMD(isAdd: Boolean): String {
            val act = if (isAdd) "" else ""
            return "iptables -$act OUTPUT -p tcp --dport 80 -j DROP"
        }

        /**
         * 单独允许本地网段(192.168.0.0/16)的访问 而不是全部端口的DROP
         */
        fun localCMD(isAdd: Boolean): String {
            // iptables stops at the first matching rule, so this ACCEPT only lets local traffic
            // through if it sits before the port 80 DROP from httpCMD.
            val act = if (isAdd) "" else ""
            return "iptables -$act OUTPUT -p tcp -d 192.168.0.0/16 --dport 80 -j ACCEPT"
        }

        fun defaultForwardCMD(): String {
            return ""
        }


        fun forwardCMD(isAdd: Boolean, ip: String, from: Int, to: Int): String {
            val act = if (isAdd) "" else ""
            return "iptables -t nat -$act PREROUTING -d $ip -p tcp --dport $from -j DNAT --to-destination $ip:$to"
        }

        fun flushOutRule(): String {
            return "iptables -F OUTPUT"
        }

        fun flushPreroutingRule(): String {
            return "iptables -F PREROUTING"
        }

        fun listAllForwardCMD(): String {
            // Unlike the other builders, this runs the query at once and returns its output; -n
            // prints addresses numerically, without name lookups.
            return Tools.getRunSUCMDResult("iptables --list PREROUTING -t nat -n")
        }

        /**
         * The number is the rule's 1-based position in the nat PREROUTING chain. Deleting a rule
         * shifts later rules up by one.
         */
        fun deleteForwardCMD(number: Int): String {
            return "iptables -t nat -D PREROUTING $number"
        }

        fun loadBitmapFromView(v: View): Bitmap {
            // Width and height come from the last layout pass; Bitmap.createBitmap throws if
            // either is 0, so the view must already be measured.
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            val c = Canvas(b)
            // Re-applies the view's current bounds so that draw renders at its laid-out position.
            v.layout(v.left, v.top, v.right, v.bottom)
            v.draw(c)
            return b
        }



        fun loadRawFileString(context: Context, resId: Int): String? {
            val inputStream: InputStream = context.resources.openRawResource(resId)
            val inputStreamReader = InputStreamReader(inputStream)
            val reader = BufferedReader(inputStreamReader)
            val sb = StringBuilder()
            try {
                while (true) {
                    // Every line, the last one included, is written back with a trailing '\n'.
                    val line: String = reader.readLine() ?: break
                    sb.append(line).append('\n')
                }
            } catch (e: IOException) {
                return null
            }
            return sb.toString()
        }

        fun reactiveWiFi() {
            // Brings wlan0 down and then up in one process, in that order.
            runSUCmds(arrayOf("ifconfig wlan0 down","ifconfig wlan0 up"))
        }

        fun stopEth() {
            runSUCmd("ifconfig eth0 down")
        }

        fun startEth() {
            runSUCmd("ifconfig eth0 up")
        }

        /**
         *  @see System .currentTimeMillis()
         */
        fun bootTime(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        /**
         * Formats the boot instant from bootTime, which subtracts time since boot (deep sleep
         * included) from the wall clock. For example, 1,000,000 ms minus 400,000 ms gives 600,000
         * ms, so changing the wall clock moves this result.
         */
        fun bootTimeString(): String {
            return SimpleDateFormat(
                "",
                Locale.getDefault()
            ).format(Date(bootTime()))
        }


        fun macAddress(): String = getRunSUCMDResult("cat /sys/class/net/wlan0/address").replace("\n", "")

        /**
         * Strips the colons, turning aa:bb:cc:dd:ee:ff into aabbccddeeff.
         */
        fun macAddressWithoutComma(): String = macAddress().replace(":", "")
    }
}
