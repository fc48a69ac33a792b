/*
 * Carries a device-search command: an action, which the companion names as string constants, a
 * camera IP, and optional device data, base URL or download list.
 */
package com.talranex.model

data class DeviceSearchCMD(
    var action: String,
    var cameraIP: String,
    var deviceList: DeviceData? = null,
    var baseUrl: String? = null,
    var downloadList: List<String>? = null
) {

    companion object {
        val ACTION_SEARCH_REPLY = "reply_search"
        val ACTION_SEARCH = "search"
        val REMOVE_DEVICE = "remove_device"
        val DOWNLOAD_IMAGE_LIST = "download_list"
    }
}
