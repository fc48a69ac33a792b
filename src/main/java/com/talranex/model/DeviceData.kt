/*
 * Holds a device's IP address and name as one data value.
 */
package com.talranex.model

data class DeviceData(
        var ip: String,
        var deviceName: String
)
