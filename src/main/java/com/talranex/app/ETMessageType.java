package com.talranex.app;

/**
 * Message codes for camera activity events; each value must stay distinct from the others.
 */
public class ETMessageType {

    public static final int UCAM_ACTIVITY_NEW_IMAGE_UPDATE = 100004;    // new image update

    public static final int UCAM_ACTIVITY_SNAPSHOT_FINISH = 100001;    //finish snap
    public static final int UCAM_ACTIVITY_RECORD_FINISH = 100002;    //finish record video
    public static final int UCAM_ACTIVITY_RECORD_PROGRESS = 100003;    //update recording time

    public static final String UCAM_ACTIVITY_PARAM_IMAGE_SAVE_PATH = "ImageSavePath";
}
