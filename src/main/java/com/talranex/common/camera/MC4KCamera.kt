/*
 * Keeps G3Camera's menu keys and top offset but reports a 3840 by 2160 maximum, enables enhanced
 * image quality, and uses light source 5.
 */
package com.talranex.common.camera

class MC4KCamera : G3Camera() {
    override val maxResolutionWidth: Int get() {
        return 3840
    }

    override val maxResolutionHeight: Int get() {
        return 2160
    }

    override val canShowEnhanceImageQuality: Boolean get() {
        return true
    }

    override val defaultBiologicalLightSource: Int get() {
        return 5
    }

    override val lightSource1: Int get() {
        return 5
    }

    override val lightSource2: Int get() {
        return 0
    }

}
