/*
 * Builds the camera server's request URLs and form parameters, and parses its replies into lists
 * the app displays. Resolution replies, either plain text or JSON, become sorted RightDip lists.
 * Control replies, either a JSON "controls" array or "name={json}" lines, become LeftSetting
 * sliders. The Parameter enum turns slider values into device values and display text, using the
 * shared exposureTimeList when it is set. Lookup tables (LeftNameMap, keys) are built on first use
 * and kept in static fields. exW5PhotoSettingV2 also writes the current resolution and frame rate
 * into ETGlobal.
 */
package com.talranex.model;

import android.content.Context;
import android.text.TextUtils;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.ApClientData;
import com.talranex.model.data.LeftSetting;
import com.talranex.model.data.RightDip;
import com.rendaren.ipc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpProtocol {

	//工业显微镜类型
	public static final int MICROSCOPE_TYPE_INDUSTRIAL=0;
	//生物显微镜类型
	public static final int MICROSCOPE_TYPE_BIOLOGICAL=1;
	//金相显微镜类型
	public static final int MICROSCOPE_TYPE_METALLOGRAPHIC = 2;
	//白平衡手动模式
	public static final int WHITE_BALANCE_TYPE_MANUAL=0;
	//白平衡自动模式
	public static final int WHITE_BALANCE_TYPE_AUTO=1;
	//帧频30帧/秒
	public static final int FRAME_30=0;
	//帧频15帧/秒
	public static final int FRAME_15=1;
	//曝光时间手动模式
	public static final int EXPOSURE_TYPE_MANUAL=1;
	//曝光时间自动模式
	public static final int EXPOSURE_TYPE_AUTO=3;
	//光源类型，分别为4000-7000K，2500-4000K，全波段
	public static final int LIGHT_SOURCE_4000_7000=0,LIGHT_SOURCE_2500_4000=1,LIGHT_SOURCE_FULL_RANGE=2,
			LIGHT_SOURCE_TUNGSTEN=3, LIGHT_SOURCE_LED=4,
			LIGHT_SOURCE_BIOLOGICAL_FULL_RANGE=5;
	//关闭、50HZ、60HZ
	public static final int POWER_LINE_FREQUENCY_DISABLE=0,POWER_LINE_FREQUENCY_50HZ=1,POWER_LINE_FREQUENCY_60HZ=2;
	//宽度、高度
	public static final int WIDTH_1200W=4000,HEIGHT_1200W=3000,WIDTH_800W=3840,HEIGHT_800W=2160,WIDTH_500W=2592,HEIGHT_500W=1944;
	//工作模式
	public static final int WORK_MODE_OLYMPUS_BX=6,SLICE_BF_GN=7,SLICE_DF=8;
	public static final int WORK_MODE_LEICA=9;
	/**
	 * Groups the three work modes 6, 7 and 8, so callers can test membership with contains().
	 */
	public static final List<Integer> FL_WORK_MODE_LIST=Arrays.asList(WORK_MODE_OLYMPUS_BX, SLICE_BF_GN, SLICE_DF);
	/**
	 * Holds both the named mode constants and literal mode numbers; membership is tested by value.
	 */
	public static final List<Integer> SLICE_MODE_SHOWN_LIST=Arrays.asList(1,2,4,5,
			WORK_MODE_OLYMPUS_BX, SLICE_BF_GN, SLICE_DF, WORK_MODE_LEICA, 10,11,12,13);
	public final static int HDMI_RES_3840_2160_P30=0,HDMI_RES_2560_1440_P30=1,HDMI_RES_1920_1080_P60=2,HDMI_RES_1920_1080_P30=3;
	public static final List<String> HDMI_RESOLUTION_LIST=Arrays.asList("3840x2160P30","1920x1080P60","1920x1080P30","1280x720P60");
	/**
	 * Stays null until the first getLeftName call fills it, and is reused after that.
	 */
	public static HashMap<String, String> LeftNameMap=null;
	public static enum Parameter{
		AutoExposure,
		AbsoluteExposure,
		Brightness,
		Contrast,
		AutoWhiteBalance,
		WhiteBalanceRed,
		WhiteBalanceBlue,
		Saturation,
		Sharpness,
		PowerLineFrequency,
		Gain,
		UVCGain,
		Hue,
		Gamma;
		
		/**
		 * Returns the control name text for each constant. Every constant has a case, so the
		 * empty-string fallback after the switch is not reached.
		 */
		public String getName(){
			switch (this) {
			case Brightness:
				return "Brightness";
			case AutoExposure:
				return "Exposure, Auto";
			case AbsoluteExposure:
				return "Exposure (Absolute)";
			case Contrast:
				return "Contrast";
			case Sharpness:
				return "Sharpness";
			case AutoWhiteBalance:
				return "White Balance Temperature, Auto";
			case Saturation:
				return "Saturation";
			case PowerLineFrequency:
				return "Power Line Frequency";
			case Gain:
				return "Gain";
			case WhiteBalanceRed:
				return "WhiteBalanceRed";
			case WhiteBalanceBlue:
				return "WhiteBalanceBlue";
			case UVCGain:
				return "UVCGain";
			case Hue:
				return "Hue";		
			case Gamma:
				return "Gamma";
			default:
				break;
				}
			return "";
	}
		/**
		 * The name plus "=" has the same form as the keys built in parsetoLeftSetting and
		 * parsetoUDPLeftSetting, so getKey() results can be compared directly with LeftSetting
		 * keys.
		 */
		public String getKey(){
			return this.getName()+"=";
		}
		
		/**
		 * When set, exposure slider positions are indices into this list. While it is null,
		 * exposure values are only clamped like any other parameter.
		 */
		public static List<Float> exposureTimeList=null;
		
		/**
		 * For exposure keys with a list, returns the index of the entry nearest to v. Otherwise
		 * returns v truncated to int and clamped to [min, max]. The list path runs only when v is
		 * smaller than the list size; larger values fall through to clamping.
		 */
		public static int getActualValue(String key, float v, int min, int max){
			if(key.contentEquals(AbsoluteExposure.getKey()) || key.contentEquals("AutoExp")){
				if(exposureTimeList!=null && exposureTimeList.size()>v){
					//先在列表里找是否已有这个值
					int index = exposureTimeList.indexOf(v);
					if(index>=0){
						Log.i("TAG_DUAL_CAMERA", "find value "+v+" index:"+index);
						return index;
					}
					// The bounds checks and the scan below treat the list as ascending.
					if(v<exposureTimeList.get(0)){
						Log.i("TAG_DUAL_CAMERA", "smaller than min, return 0");
						return 0;
					}
					if(v>exposureTimeList.get(exposureTimeList.size()-1)){
						Log.i("TAG_DUAL_CAMERA", "bigger than max, return "+(exposureTimeList.size()-1));
						return exposureTimeList.size()-1;
					}
					for(int i=1;i<exposureTimeList.size();i++){
						float f1=exposureTimeList.get(i);
						if(f1>v){
							//找到了第一个大于入参的值，判断入参的值在v1和v2的哪边
							float f2=exposureTimeList.get(i-1);
							int finalIndex=i;
							// Picks the nearer neighbour; a value exactly on the midpoint goes to
							// the upper index. With the list [0.5, 1, 2, 4, 8] and v=2.5, the scan
							// stops at 4 (i=3). The midpoint 3 is above 2.5, so index 2 is
							// returned. With v=3.5, index 3 is returned.
							if((f1+f2)/2>v){
								finalIndex=i-1;
							}
							Log.i("TAG_DUAL_CAMERA", "finalindex "+finalIndex);
							return finalIndex;
						}
					}
					// Reached only if no entry exceeds v, which the max check above already rules
					// out for an ascending list.
					return 0;
				}
			}
			// The cast truncates toward zero: v=7.9 with min 0 and max 5 gives 5, and v=-0.5 with
			// min 0 gives 0.
			return Math.min(max, Math.max((int)v, min));//防止超过范围
		}
		
		/**
		 * Power line values map as 2 to "60HZ", 1 to "50HZ", and anything else to the localized
		 * "off" string. An exposure value with a list shows the list entry at index v. All other
		 * cases show v as a decimal number.
		 */
		public static String getShowValue(Context context, String key, int v, int digitNumber){
			if(key.contentEquals(PowerLineFrequency.getKey())){
				if(v==2)
					return "60HZ";
				else if(v==1)
					return "50HZ";
				return context.getString(R.string.str_setting_power_line_close);
			}else if(key.contentEquals(AbsoluteExposure.getKey()) || key.contentEquals("AutoExp")){
				if(exposureTimeList!=null && exposureTimeList.size()>v){
					return ETGlobal.getFormatWidthString(exposureTimeList.get(v), 2, digitNumber);
				}
			}
			return ""+v;
		}
		
	}
	
	/**
	 * Holds only integer command codes, named as set, get, default, max and min queries.
	 */
	public static class IRIS_CMD{
		public static final int GET_SN1							= 16;
		public static final int GET_SN2							= 17;
		public static final int SET_WHITE_BALANCE                = 4;
		public static final int SET_CURRENT_LIGHT_SOURCE         = 10;
		public static final int SET_MICROSCOPE_TYPE              = 9;
		public static final int SET_EXPOSURE_TIME                = 8;
	    public static final int SET_CURRENT_FRAME                = 15;
	    public static final int GET_WORK_MODE                    = 45314;
	    public static final int GET_CURRENT_WHITE_BALANCE        = 32772;
	    public static final int GET_MICROSCOPE_TYPE              = 32777;
		public static final int GET_CURRENT_LIGHT_SOURCE         = 32778;
		public static final int GET_CURRENT_FRAME                = 32783;
		public static final int GET_EXPOSURE_TIME                = 32776;

		public static final int GET_DEFAULT_SATURATION	         = 49411;


		public static final int GET_DEFAULT_SHARPNESS	         = 49412;


		public static final int GET_DEFAULT_GAMMA	             = 49413;


		public static final int GET_DEFAULT_GAIN	             = 49414;


		public static final int GET_DEFAULT_CONSTRAST	         = 49409;


		public static final int GET_DEFAULT_BRIGHTNESS	         = 49408;


		public static final int GET_DEFAULT_HUE	                 = 49410;


		public static final int GET_DEFAULT_POWERLINE	         = 49415;
		public static final int GET_DEFAULT_ZOOM	             = 49416;
		public static final int GET_DEFAULT_ROLL	             = 49417;
		public static final int GET_DEFAULT_AUTO_EXPOSURE	     = 49418;
		public static final int GET_DEFAULT_AUTO_WHITEBALANCE	 = 49419;
		public static final int GET_DEFAULT_WHITEBALANCE_RED	 = 49420;
		public static final int GET_DEFAULT_WHITEBALANCE_BLUE	 = 49421;


		public static final int GET_MAX_LIGHT_SOURCE             = 40970;
		public static final int GET_MIN_LIGHT_SOURCE             = 36874;
		public static final int GET_MAX_EXPOSURE_TIME			 = 40968;
		public static final int GET_MIN_EXPOSURE_TIME		     = 36872;
		public static final int GET_MAX_WHITE_BALANCE			 = 40964;
		public static final int GET_MIN_WHITE_BALANCE			 = 36868;

    	public static final int SET_WORK_MODE			         = 46082;
		public static final int SET_CUR_UVC_GAIN		         = 46083;

		public static final int GET_CUR_UVC_GAIN			     = 45315;
		public static final int GET_MAX_UVC_GAIN			     = 45827;

		public static final int GET_MIN_UVC_GAIN			     = 45571;

		public static final int SET_CUR_SLICE_MODE			     = 46085;


		public static final int GET_CUR_SLICE_MODE			     = 45317;
		public static final int GET_MAX_SLICE_MODE			     = 45829;

		public static final int GET_MIN_SLICE_MODE			     = 45573;

	}

	/**
	 * 相机参数地址
	 */
	public static String getCameraParamUrl() {
		// Each URL is the current ETGlobal host plus a fixed path. It is rebuilt on every call, so
		// a host change takes effect on the next request.
		return ETGlobal.getmHost()+"/input_0.json";
	}
	
	public static String getSysInfoUrl(){
		return ETGlobal.getmHost()+"/sysinfo.cgi";
	}
	
	public static String getCameraWifiStateUrl(){
		return ETGlobal.getmHost()+"/getstatus.cgi";
	}
	
	public static String getApSettingUrl(){
		return ETGlobal.getmHost()+"/setap.cgi";
	}
	public static String getApMoreUrl(){
		return ETGlobal.getmHost()+"/apmode.cgi";
	}
	public static String getApClientSettingUrl(){
		return ETGlobal.getmHost()+"/setapcli.cgi";
	}
	public static String getApClientModeListUrl(){
		return ETGlobal.getmHost()+"/getaplist.cgi";
	}
	
	public static String getResetUrl(){
		return ETGlobal.getmHost()+"/reset.cgi";
	}
	/**
	 * 视频流参数
	 */
	public static List<NameValuePair> getReviewParam(){
		// A fresh list is returned on every call, so callers may add to it without affecting other
		// requests.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "stream"));
		return params;
	}
	/**
	 * 静态图参数
	 */
	public static List<NameValuePair> getFrameParam(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "snapshot"));
		return params;
	}
	/**
	 * AP设置参数
	 */
	public static List<NameValuePair> getApSettingParam(String ssid,String passwd){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ssid", ssid));
		// The trailing '&' is part of the value itself, so the value sent ends with that
		// character.
		params.add(new BasicNameValuePair("passwd", passwd + "&"));
		return params;
	}
	/**
	 * 滑动条参数
	 */
    public static List<NameValuePair> getCameraSettingParam(String id,int group, String value){
        // Converts the numeric group to its decimal string and delegates to the String overload.
        return getCameraSettingParam(id,""+group,value);
    }
	/**
	 * Every slider command uses action "command_ng" with dest and plugin fixed at "0". Only id,
	 * group and value vary per call.
	 */
	public static List<NameValuePair> getCameraSettingParam(String id,String group, String value){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "command_ng"));
		params.add(new BasicNameValuePair("dest", "0"));
		params.add(new BasicNameValuePair("plugin", "0"));
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("group", group));
		params.add(new BasicNameValuePair("value", value));
		return params;
	}
	
	/**
	 * 解析分辨率
	 * @param exW5PhotoSetting
	 */
	public static List<RightDip> exW5PhotoSetting(String exW5PhotoSetting){
		List<RightDip> ds=new ArrayList<RightDip>();
		System.out.println("str"+exW5PhotoSetting);
		exW5PhotoSetting=exW5PhotoSetting.replaceAll(" discrete: width = ", "");
		exW5PhotoSetting=exW5PhotoSetting.replaceAll(" height = ", "");
		exW5PhotoSetting=exW5PhotoSetting.replaceAll(" ", "");
		exW5PhotoSetting=exW5PhotoSetting.replaceAll("\\[uvc_stream\\]", "");
		exW5PhotoSetting=exW5PhotoSetting.substring(exW5PhotoSetting.indexOf("}")+1,exW5PhotoSetting.length());
		exW5PhotoSetting=exW5PhotoSetting.substring(0,exW5PhotoSetting.indexOf("pixelformat"));
		exW5PhotoSetting=exW5PhotoSetting.replaceAll(" ", "");
		exW5PhotoSetting=exW5PhotoSetting.replaceAll(":\n1/", "");
		String f;
		while(exW5PhotoSetting.indexOf("}")>-1){
			exW5PhotoSetting=exW5PhotoSetting.trim();
			// Loop trace: for "{640,480}30{..." the block text is "{640,480}". The first number,
			// "640", goes to h and the second, "480", goes to w. The text after '}' up to the next
			// '{' gives f = "30".
			String str=exW5PhotoSetting.substring(0,exW5PhotoSetting.indexOf("}"));
			String h=str.substring(1, str.indexOf(","));
			String w=str.substring(str.indexOf(",")+1, str.length());
			str=exW5PhotoSetting.substring(exW5PhotoSetting.indexOf("}")+1,exW5PhotoSetting.length());
			// indexOf("{") returns -1 when no later block follows, and substring then throws. So
			// every frame value in the trimmed text must be followed by a '{'.
			f=str.substring(0, str.indexOf("{")).trim();
			Log.v("exW5PhotoSetting", "h:"+h+"w:"+w+"f:"+f);
			// The name is first-number x second-number. The width argument is the second number
			// and the height argument is the first. Every entry gets 1 as its last argument.
			RightDip d=new RightDip(h+"x"+w, false,true,Integer.parseInt(w),Integer.parseInt(h),Integer.parseInt(f),1);
			// Entries named 1280x1024 are left out of the result.
			if(!d.mName.equals("1280x1024"))ds.add(d);
			str=str.substring(str.indexOf("{"), str.length());
			exW5PhotoSetting=str;
		}
		ds=sortDips(ds);
		Log.v("exW5PhotoSetting", exW5PhotoSetting);
		return ds;
	}
	
	/**
	 * Orders dips by reading "WxH" as the float "W.H". "1280x720" becomes 1280.72 and "1280x1024"
	 * becomes 1280.1024, so 1280x1024 sorts before 1280x720. Two dips with the same name share one
	 * map key. The later dip then appears once per duplicate, and the earlier one is dropped.
	 */
	private static List<RightDip> sortDips(List<RightDip> ds){
		if(null==ds || ds.size()<=0)
			return ds;
		HashMap<Float, RightDip> hm=new HashMap<Float, RightDip>();
		ArrayList<Float> sort=new ArrayList<Float>();
		List<RightDip> newlst=new ArrayList<RightDip>();
		for(RightDip dip:ds){
			sort.add(Float.valueOf(dip.mName.replace("x", ".")));
			hm.put(Float.valueOf(dip.mName.replace("x", ".")), dip);
		}
		Collections.sort(sort);
		// Collects the sorted keys only for the log line below.
		String vs="";
		for(float key:sort){
			newlst.add(hm.get(key));
			vs+=key+",";
		}
		Log.i("sortDips", "----sortDips " + vs);
		return newlst;
	}
	/**
	 * 获取json
	 */
   public static String GetJSONVaule(String exW5PhotoSetting,String key){
        System.out.println("json::::"+exW5PhotoSetting);
        String v="";
        try {
			JSONObject json = new JSONObject(exW5PhotoSetting);  
			v=json.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}  
        return v;
    }
	/**
	 * 解析分辨率
	 * @param exW5PhotoSetting
	 */
	public static List<RightDip> exW5PhotoSettingV2(String exW5PhotoSetting){
		List<RightDip> ds=new ArrayList<RightDip>();
		if(TextUtils.isEmpty(exW5PhotoSetting)){
			return ds;
		}
		String h,w,f;
		try {
			JSONObject jsonObj = new JSONObject(exW5PhotoSetting);
			JSONArray formats = jsonObj.getJSONArray("formats");

			for(int i = 0; i < formats.length(); i++){
				JSONObject format = formats.getJSONObject(i);
				if(format.get("current").equals("true")){
					//只需要当前格式的分辨率列表,其它类型的格式忽略
					JSONObject resolutions = format.getJSONObject("resolutions");
					// currentResolution holds a key into the resolutions object; the string stored
					// under that key becomes ETGlobal.mDip.
					ETGlobal.mDip = resolutions.getString(format.get("currentResolution").toString()).trim();
					int num = resolutions.length();
					ETGlobal.mVideoF = Integer.parseInt(format.get("currentFps").toString().trim());
					for(int j = 0; j < num; j++){
						String str = resolutions.getString("" + j).trim();
						// Splits each "WxH" entry at its first 'x'. "1920x1080" gives width 1920
						// and height 1080, and the name is rebuilt as "1920x1080".
						int index = str.indexOf("x");
						w = str.substring(0, index);
						h = str.substring(index + 1, str.length());
						f = w + "x" +  h;
						int height = Integer.parseInt(h);
						int width = Integer.parseInt(w);
						RightDip rd = new RightDip(f, false,true, width, height,
								ETGlobal.mVideoF, j);
						if(!rd.mName.equals("1280x1024")){
							ds.add(rd);
						}

						// The global width and height are updated only for the entry whose index
						// matches currentResolution. The match runs before the 1280x1024 filter,
						// so it still applies when that size is current.
						if(format.get("currentResolution").toString().contentEquals(""+j)){
							ETGlobal.mVideoH = height;
							ETGlobal.mVideoW = width;
						}
						Log.v("json", "h:" + h + " w:" + w + "str:" + w);
					}
					// Stops after the first current format, so later formats are ignored even if
					// they are also marked current.
					break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();  
		}

		return sortRightDip(ds);
	}

	/**
	 * 解析ApClientMode
	 * @param exW5PhotoSetting
	 */
	public static ApClientData parsetoApclient(String exW5PhotoSetting){
		// Reads "ap", "ip" and "ssid" in that order. A missing key throws and skips the remaining
		// setters, so fields already set stay filled. Empty input returns an object with no fields
		// set.
		ApClientData apClientData = new ApClientData();
		if(TextUtils.isEmpty(exW5PhotoSetting)){
			return apClientData;
		}
		try {
			JSONObject json = new JSONObject(exW5PhotoSetting);
			String ap = json.getString("ap");
			apClientData.setAp(ap);
			String ip = json.getString("ip");
			apClientData.setIp(ip);
			String ssid = json.getString("ssid");
			apClientData.setSsid(ssid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return apClientData;
	}

	/**
	 * getIdentifier returns 0 when no resource has that name and type.
	 */
	public static int getResId(Context c,String resName, String type){
		String packageName = c.getApplicationInfo().packageName;
		return c.getResources().getIdentifier(resName, type, packageName);
	}
	
	public static String getString(Context c, String s){
		int id = getResId(c, s, "string");
		// A missing string resource gives "" rather than the resource name.
		return id>0?c.getString(id):"";
	}

	/**
	 * Maps a control name reported by the camera to a string resource name and returns that
	 * localized text. Unmapped names are returned unchanged. "Gain" is mapped to the brightness
	 * label, and both exposure names share the auto-exposure label.
	 */
	public static String getLeftName(Context c, String name){
		if(null==LeftNameMap){
			LeftNameMap= new HashMap<>();
			LeftNameMap.put("Focus, Auto", "str_setting_auto_focus");
			LeftNameMap.put("Zoom, Absolute", "str_setting_zoom");
			LeftNameMap.put("Exposure, Auto", "str_setting_auto_exposure");
			LeftNameMap.put("Exposure (Absolute)", "str_setting_auto_exposure");
			LeftNameMap.put(Parameter.Gain.getName(), "str_setting_brightness");
			LeftNameMap.put("Contrast", "str_setting_contrast");
			LeftNameMap.put("Focus (absolute)", "str_setting_focus");
			LeftNameMap.put(Parameter.AutoWhiteBalance.getName(), "str_setting_auto_white_balances");
			LeftNameMap.put("Pan,Absolute", "str_setting_pan");
			LeftNameMap.put("Power Line Frequency", "str_setting_power_line");
			LeftNameMap.put("Backlight Compensation", "str_setting_backlight");
			LeftNameMap.put("Gamma", "str_setting_gamma");
			LeftNameMap.put("Hue", "str_setting_hue");
			LeftNameMap.put("White Balance Temperature", "str_setting_white_balances");
			LeftNameMap.put("Sharpness", "str_setting_sharpness");
			LeftNameMap.put("Saturation", "str_setting_saturation");
			LeftNameMap.put("Tilt,Absolute", "str_setting_tilt");
		}
		return LeftNameMap.containsKey(name)?getString(c,LeftNameMap.get(name)):name;
				
	}
	
	/**
	 * 解析左边滑动条参数Camera
	 * @param exW5LeftSetting
	 */
	public static List<LeftSetting> parsetoLeftSetting(Context c, String exW5LeftSetting){
		List<LeftSetting> ds = new ArrayList<>();
		if(TextUtils.isEmpty(exW5LeftSetting)){
			return ds;
		}
		try {
			JSONObject jsonObj = new JSONObject(exW5LeftSetting);

		JSONArray controls = jsonObj.getJSONArray("controls");
			for(int j = 0; j < controls.length(); j++){
				JSONObject control = controls.getJSONObject(j);

			String id = control.getString("id");
			String name = getLeftName(c, control.getString("name"));
			String key=control.getString("name")+"=";
			// Converting the int to a string and back yields the same int.
			int min = Integer.valueOf(""+control.getInt("min"));
			int max = Integer.valueOf(""+control.getInt("max"));
			int progress = control.getInt("value");//当前值
			int def = control.getInt("default");//默认值
			int step = Integer.valueOf(""+control.getInt("step"));
			// Only "Focus (absolute)" is marked unsupported; every other control is marked
			// supported.
			boolean isSupport = !("Focus (absolute)".equals(control.getString("name")));
			int group = control.getInt("group");
			LeftSetting d = new LeftSetting(id,name, key, min, max, progress, def, step, isSupport,false, group);
			ds.add(d);
		}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ds;
	}

	/**
	 * 解析UDP左边滑动条参数
	 * @param exW5LeftSetting
	 */
	public static List<LeftSetting> parsetoUDPLeftSetting(Context c, String exW5LeftSetting){
		List<LeftSetting> ds = new ArrayList<>();
		String key, name;
		if(TextUtils.isEmpty(exW5LeftSetting)){
			return ds;
		}
		final String[] strs = exW5LeftSetting.split("\n");
		for(String ori : strs){
			try {
                Log.i("JSON", "ori:" + ori);
                if (ori.contains("=")) {
                    // split("=") also breaks at any '=' inside the JSON part, so only the text up
                    // to that point is parsed.
                    String[] jsons = ori.split("=");
                    name = jsons[0];
                    key=name+"=";                    
                    JSONObject json = new JSONObject(jsons[1]);                    
                    Log.i("JSON", "name:" + jsons[0]);
                    Log.i("JSON", "current:" + json.getString("current"));
                    LeftSetting d = new LeftSetting("0",getLeftName(c, name),key,
    						json.getInt("min"),
    						json.getInt("max"),
    						json.getInt("current"),
    						json.getInt("default"),
    						json.getInt("step"),
    						!"Focus (absolute)".equals(name), false, json.getInt("group"));
                    ds.add(d);
                }	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ds;
	}

	/**
	 * Fixed order of resolution names used by sortRightDip; initKey builds it once on first use.
	 */
	public static List<String> keys = null;
	public static void initKey() {
		if (null == keys) {
			keys = new ArrayList<>();
			keys.add("320x240"); keys.add("640x480"); keys.add("800x600"); keys.add("1024x768");
			keys.add("1280x720"); keys.add("1280x960");keys.add("1280x1024"); keys.add("1600x1200");
			keys.add("1664x2400");keys.add("1920x1080");keys.add("2048x1536"); keys.add("2560x1440");
			keys.add("2592x1944");keys.add("3200x2400");keys.add("3280x2464");
		}
	}

	/**
	 * Builds the result in the order of keys, moving each matching dip out of the passed list.
	 * Leftover dips keep their relative order and go at the end. For example, [1920x1080, 640x480,
	 * 4000x3000] becomes [640x480, 1920x1080, 4000x3000]. The caller's list is emptied of matched
	 * entries.
	 */
	public static List<RightDip> sortRightDip(List<RightDip> list){
		if(list == null) return null;
		
		List<RightDip> listR = new ArrayList<>();
		int index;
		initKey();
		for (String key : keys) {
			index = 0;
			boolean finded = false;
			// Stops at the first dip with this name, so for a duplicate name only one copy is
			// moved here and the rest stay in the tail.
			for(RightDip right: list){
				if(key.equals(right.mName)){
					finded = true;
					break;
				}
				index++;
			}
			if(finded){
				listR.add(list.get(index));
				// Removing the match keeps it from being appended again by addAll below.
				list.remove(index);
			}
		}
		if(list.size()>0) listR.addAll(list);
		return listR;
	}
}
