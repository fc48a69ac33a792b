/*
 * Builds the JSON command strings sent to the camera device, one static method per action. Most
 * methods fill a BaseParam: the head carries the action name and the body carries a typed
 * parameter object, and ObjectCMDStr serializes both. TWSystemInfo instead parses a fixed JSON
 * literal and re-serializes it with ObjectToJson. The only shared state is the mutable static
 * channelID, which Room and CWJSONSetCameraIris read while the other commands hardcode ChannelID
 * 0. The image-turn helpers change the caller's object before serializing it.
 */
package com.talranex.model;

import android.text.format.Time;

import java.util.List;

public class Protocol {

	public static String TWSystemInfo() {
		String jsonData = "{\"head\":{\"version\":\"1.0\",\"token\":\"11\",\"type\":\"request\",\"action\":\"CW_JSON_GetDeviceInfo\",\"message_id\":\"\"},\"body\":{\"DeviceName\":1,\"HardwareVersion\":1,\"UbootVersion\":1,\"LinuxVersion\":1,\"SoftWareVersion\":1,\"DeviceID\":1}}";
		BaseParam cParam = null;
		try {
			// If parsing throws, the stack trace is printed and cParam stays null, so null is what
			// reaches ObjectToJson.
			cParam = BaseParam.parse(jsonData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return BaseParam.ObjectToJson(cParam);
	}

	/**
	 * Static and unsynchronized, so a new value affects every later zoom or iris command from any
	 * caller.
	 */
	public static int channelID = 1;

	/**
	 * 变倍聚焦
	 */
	public static String Room(int roomZoom) {
		BaseParam<String, RoomCmd> cParam = new BaseParam<String, RoomCmd>();
		cParam.head.setAction("CW_JSON_SetCameraZoom");
		cParam.body = new RoomCmd();
		cParam.body.ChannelID = channelID;
		// Engine and digital zoom values are always sent as 0; only ZoomModel carries the caller's
		// value.
		cParam.body.EngineZoomValue = 0;
		cParam.body.DigitZoomValue = 0;
		cParam.body.ZoomModel = roomZoom;
		return cParam.ObjectCMDStr();
	}

	/**
	 * 自动聚焦
	 */
	public static String CWJSONSetCameraAF(final int or) {
		BaseParam<String, CameraAF> cParam = new BaseParam<String, CameraAF>();
		cParam.head.setAction("CW_JSON_SetCameraAF");
		cParam.body = new CameraAF();
		cParam.body.ChannelID = 0;
		cParam.body.AFArea = 0;
		cParam.body.AFModel = or;
		// The step length depends on the mode: AF_CONTROL_MODEL_AUTO gets step 0 and any other
		// mode gets step 2.
		if (or == CWJSONSetCameraLens.AF_CONTROL_MODEL_AUTO) {
			cParam.body.AFStepLen = 0;
		}else
			cParam.body.AFStepLen = 2;
		cParam.body.AFPos = 0;
		return cParam.ObjectCMDStr();
	}

	public static String CWJSONNotAutoSetCameraAF(int AFArea) {
		// Same action as CWJSONSetCameraAF, but the mode is fixed to 1 with step 2 and only the
		// focus area comes from the caller.
		BaseParam<String, CameraAF> cParam = new BaseParam<String, CameraAF>();
		cParam.head.setAction("CW_JSON_SetCameraAF");
		cParam.body = new CameraAF();
		cParam.body.ChannelID = 0;
		cParam.body.AFArea = AFArea;
		cParam.body.AFModel = 1;// 手动
		cParam.body.AFStepLen = 2;
		cParam.body.AFPos = 0;
		return cParam.ObjectCMDStr();
	}

	public static String CWJSONSetColorVideo(CWJSONSetColorVideo mCWJSONSetColorVideo) {
		BaseParam<String, CWJSONSetColorVideo> cParam = new BaseParam<String, CWJSONSetColorVideo>();
		cParam.head.setAction("CW_JSON_SetColorVideo");
		// The caller's object is sent unchanged as the body, so every field must already be set.
		cParam.body = mCWJSONSetColorVideo;
		return cParam.ObjectCMDStr();
	}

	/** CW_JSON_GetColorVideo */
	public static String CWJSONGetColorVideo(CWJSONSetColorVideo mCWJSONSetColorVideo) {
		BaseParam<String, CWJSONSetColorVideo> cParam = new BaseParam<String, CWJSONSetColorVideo>();
		cParam.head.setAction("CW_JSON_GetColorVideo");
		// The get request reuses the set body type, so whatever fields the caller filled are sent
		// with it.
		cParam.body = mCWJSONSetColorVideo;
		return cParam.ObjectCMDStr();
	}

	public static String CWJSONSetVideoEncode(List<CWJSONSetVideoEncode> cWJSONSetVideoEncode){
		BaseParam<String, List<CWJSONSetVideoEncode>> cParam = new BaseParam<String, List<CWJSONSetVideoEncode>>();
		cParam.head.setAction("CW_JSON_SetVideoEncodeEx");
		// The whole caller list becomes the body under the extended action, while
		// CWJSONGetVideoEncode takes a single object.
		cParam.body = cWJSONSetVideoEncode;
		return cParam.ObjectCMDStr();
	}

	
	public static String CWJSONGetVideoEncode(CWJSONSetVideoEncode mCWJSONSetVideoEncode){
		BaseParam<String, CWJSONSetVideoEncode> cParam = new BaseParam<String, CWJSONSetVideoEncode>();
		cParam.head.setAction("CW_JSON_GetVideoEncode");
		cParam.body = mCWJSONSetVideoEncode;
		return cParam.ObjectCMDStr();
	}
	
	/**
	 * 光圈，亮度控制
	 */
	public static String CWJSONSetCameraIris(int irisControl) {
		BaseParam<String, CWJSONSetCameraIris> cParam = new BaseParam<String, CWJSONSetCameraIris>();
		cParam.head.setAction("CW_JSON_SetCameraIris");
		cParam.body = new CWJSONSetCameraIris();
		// Uses the shared channelID rather than the fixed 0 used by the focus commands.
		cParam.body.ChannelID = channelID;
		cParam.body.IrisControl = irisControl;
		return cParam.ObjectCMDStr();
	}

	public static String CWJSONSnapPic() {
		BaseParam<String, CWJSONSnapPic> cParam = new BaseParam<String, CWJSONSnapPic>();
		cParam.head.setAction("CW_JSON_SnapPic");
		cParam.body = new CWJSONSnapPic();
		// Channel, count and frequency are all sent as 0.
		cParam.body.ChannelID = 0;
		cParam.body.SnapPicCount = 0;
		cParam.body.SnapPicFrequency = 0;
		return cParam.ObjectCMDStr();
	}

	/**
	 * 这是读取当前接受到的画质信息
	 */
	public static String CWJSONGetVideo() {
		BaseParam<String, CWJSONSetVideo> cParam = new BaseParam<String, CWJSONSetVideo>();
		cParam.head.setAction("CW_JSON_GetVideo");
		// Only the fixed values below are sent, ChannelID 0 and every other field 1; nothing comes
		// from the caller.
		cParam.body = new CWJSONSetVideo();
		cParam.body.ChannelID = 0;
		cParam.body.BalanceBGain = 1;
		cParam.body.BalanceGGain = 1;
		cParam.body.BalanceRGain = 1;
		cParam.body.AutoMaxGain = 1;
		cParam.body.ManualGain = 1;
		cParam.body.AutoMaxShutter = 1;
		cParam.body.AutoMinShutter = 1;
		cParam.body.ManualShutter = 1;
		cParam.body.EVMode = 1;
		cParam.body.EVCompensation = 1;
		cParam.body.MeterMode = 1;
		cParam.body.D3FilteEnable = 1;
		cParam.body.BackLight = 1;
		cParam.body.LowLumEnable = 1;
		cParam.body.WideDyn = 1;
		cParam.body.WideDynEnable = 1;
		cParam.body.NightToDaySwitch = 1;
		cParam.body.DayToNightSwitch = 1;
		cParam.body.DayToNightModel = 1;
		cParam.body.ImageTurn = 1;
		cParam.body.VideoInputRate = 1;
		cParam.body.AWBMode = 1;

		return cParam.ObjectCMDStr();
	}

	/**
	 * 这是画质设置
	 */
	public static String CWJSONSetVideo(CWJSONSetVideo mCWJSONSetVideo) {
		BaseParam<String, CWJSONSetVideo> cParam = new BaseParam<String, CWJSONSetVideo>();
		cParam.head.setAction("CW_JSON_SetVideo");
		cParam.body = mCWJSONSetVideo;
		return cParam.ObjectCMDStr();
	}

	public static String CWJSONSetVideoImageH(CWJSONSetVideo mCWJSONSetVideo) {
		BaseParam<String, CWJSONSetVideo> cParam = new BaseParam<String, CWJSONSetVideo>();
		cParam.head.setAction("CW_JSON_SetVideo");

		// Toggles the low bit of ImageTurn (0↔1, 2↔3) directly on the caller's object, so the
		// change persists after the call. For example, 2 becomes 3. Values outside 0..3 are sent
		// unchanged, and two calls restore the original.
		if (mCWJSONSetVideo.getImageTurn() == 0)
			mCWJSONSetVideo.ImageTurn = 1;
		else if (mCWJSONSetVideo.getImageTurn() == 1)
			mCWJSONSetVideo.ImageTurn = 0;
		else if (mCWJSONSetVideo.getImageTurn() == 2)
			mCWJSONSetVideo.ImageTurn = 3;
		else if (mCWJSONSetVideo.getImageTurn() == 3)
			mCWJSONSetVideo.ImageTurn = 2;
		cParam.body = mCWJSONSetVideo;
		return cParam.ObjectCMDStr();
	}

	public static String CWJSONSetVideoImageV(CWJSONSetVideo mCWJSONSetVideo) {
		BaseParam<String, CWJSONSetVideo> cParam = new BaseParam<String, CWJSONSetVideo>();
		cParam.head.setAction("CW_JSON_SetVideo");
		// Toggles the second bit instead (0↔2, 1↔3), so 1 becomes 3. Because the horizontal and
		// vertical toggles touch separate bits, the order in which they are applied does not
		// change the result.
		if (mCWJSONSetVideo.getImageTurn() == 0)
			mCWJSONSetVideo.ImageTurn = 2;
		else if (mCWJSONSetVideo.getImageTurn() == 1)
			mCWJSONSetVideo.ImageTurn = 3;
		else if (mCWJSONSetVideo.getImageTurn() == 2)
			mCWJSONSetVideo.ImageTurn = 0;
		else if (mCWJSONSetVideo.getImageTurn() == 3)
			mCWJSONSetVideo.ImageTurn = 1;
		cParam.body = mCWJSONSetVideo;
		return cParam.ObjectCMDStr();
	}

	public static String CWJSONSetTime() {
		// Time.setToNow reads the device's current time zone. Its month is zero-based and is sent
		// as is, and the year is sent as years since 1900.
		Time now = new Time();
		now.setToNow();
		BaseParam<String, CWJSONSetTime> cParam = new BaseParam<String, CWJSONSetTime>();
		cParam.head.setAction("CW_JSON_SetTime");
		cParam.body = new CWJSONSetTime();
		cParam.body.Day = now.monthDay;
		cParam.body.Hours = now.hour;
		cParam.body.Seconds = now.second;
		cParam.body.Minute = now.minute;
		cParam.body.Month = now.month;
		cParam.body.Year = now.year - 1900;
		// NTP is sent as disabled with address 0, so the device takes the phone's clock values
		// above.
		cParam.body.NtpAddress = 0;
		cParam.body.NtpEnable = 0;
		return cParam.ObjectCMDStr();
	}

	public static String CWJSONSGetCameraLens() {
		BaseParam<String, CWJSONSetCameraLens> cParam = new BaseParam<String, CWJSONSetCameraLens>();
		cParam.head.setAction("CW_JSON_GetCameraLens");
		// Like CWJSONGetVideo, this sends fixed values, ChannelID 0 and every other field 1, not
		// caller input.
		cParam.body = new CWJSONSetCameraLens();
		cParam.body.ChannelID = 0;
		cParam.body.AFArea = 1;
		cParam.body.AFControlModel = 1;
		cParam.body.AFCurrentPos = 1;
		cParam.body.AFSearchModel = 1;
		cParam.body.AFSensitivity = 1;
		cParam.body.DigitCurrentZoom = 1;
		cParam.body.DigitCurrentZoomStep = 1;
		cParam.body.DigitZoomEnable = 1;
		cParam.body.EngineCurrentZoom = 1;
		cParam.body.EngineCurrentZoomStep = 1;
		cParam.body.Ircut = 1;
		cParam.body.IrisControl = 1;
		return cParam.ObjectCMDStr();
	}

	public static String CWJSONSSetCameraLens(CWJSONSetCameraLens mCWJSONSetCameraLens) {
		BaseParam<String, CWJSONSetCameraLens> cParam = new BaseParam<String, CWJSONSetCameraLens>();
		cParam.head.setAction("CW_JSON_SetCameraLens");
		// The caller's lens settings are sent as the body without change.
		cParam.body = mCWJSONSetCameraLens;
		return cParam.ObjectCMDStr();
	}

	/**
	 * 发送心跳监督机制
	 */
	public static String CWJSONHeartBeat() {
		BaseParam<String, String> cParam = new BaseParam<String, String>();
		cParam.head.setAction("CW_JSON_HeartBeat");
		// The heartbeat carries an empty string body with no parameter object; only the action
		// name matters in the head.
		cParam.body = "";
		return cParam.ObjectCMDStr();
	}
}
