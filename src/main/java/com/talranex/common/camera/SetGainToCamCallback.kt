/*
 * Adds nothing of its own; it reuses CHCamera.IrisCallback's handling under another class name.
 */
package com.talranex.common.camera

class SetGainToCamCallback : CHCamera.IrisCallback()
