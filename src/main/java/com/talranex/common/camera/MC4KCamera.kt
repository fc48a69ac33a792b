package com.talranex.common.camera

class MC4KCamera : G3Camera() {
    /**
     * 3840 x 2160 is 16:9, unlike the 4:3 maximum of G3Camera.
     */
    override fun getMaxResolutionWidth(): Int {
        return 3840
    }

    override fun getMaxResolutionHeight(): Int {
        return 2160
    }

    override fun getCanShowEnhanceImageQuality(): Boolean {
        return true
    }

    override fun getDefaultBiologicalLightSource(): Int {
        return 5
    }

    /**
     * Menu keys and top offset are inherited from G3Camera. Only the light sources differ.
     */
    override fun getLightSource1(): Int {
        return 5
    }

    override fun getLightSource2(): Int {
        return 0
    }

}
