/*
 * Keeps a single TCP client for the lifetime of the object and sends motor commands through it.
 * connect must open the client before send can deliver anything, and isActive reports the client's
 * current state.
 */
package com.talranex.common.tools

object MotorHelper {
    private var tcpClient: NettyTcpClient = NettyTcpClient("", 8176)

    fun connect() {
        tcpClient.connect()
    }

    fun disconnect(){
        tcpClient.disconnect()
    }

    val isActive: Boolean
        get() = tcpClient.isActive

    fun send(cmd: MotorCMD) {
        // Sends a fresh copy of the command bytes, so the client never holds the array shared by
        // the enum constant.
        tcpClient.sendData(cmd.cmd.copyOf(cmd.cmd.size))
    }


    enum class MotorCMD(val cmd: ByteArray) {
        moveUp(byteArrayOf()),
        moveDown(byteArrayOf()),
        moveLeft(byteArrayOf()),
        moveRight(byteArrayOf()),
        moveForward(byteArrayOf()),
        moveBackward(byteArrayOf()),
        zoomPlus(byteArrayOf()),
        zoomMinus(byteArrayOf()),
        plus(byteArrayOf()),
        minus(byteArrayOf()),
        stop(byteArrayOf())
    }

}
