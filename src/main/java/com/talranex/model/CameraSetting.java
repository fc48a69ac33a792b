/*
 * Keeps the camera IP and SSID in one lazily created shared instance and persists them to a
 * two-line text file in the app's folder on external storage. The constructor calls read, which
 * loads line one as the IP and line two as the SSID. Missing or empty lines fall back to defaults,
 * and an absent file is created with the defaults. The setters change only memory; callers must
 * call save to write both values back.
 */
package com.talranex.model;

import android.os.Environment;
import android.text.TextUtils;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.tools.ETVersion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class CameraSetting {
	/**
	 * Volatile, so the double-checked creation in getShareInstance publishes a fully built
	 * instance to other threads.
	 */
	private static volatile CameraSetting shareInstance;
    /**
     * Built once at class load; read and save each create the directory on demand.
     */
    private static String path = Environment.getExternalStorageDirectory() + File.separator + ETVersion.getCurrentAppName() + File.separator;
    private static String name = ".cs001.txt";
    private CameraSetting() {
        this.read();
    }
    String camreaIP = null;
    String camreaSSID = null;

    public String getCamreaIP() {
		return camreaIP;
	}
	public void setCamreaIP(String camreaIP) {
		this.camreaIP = camreaIP;
	}
	public String getCamreaSSID() {
		return camreaSSID;
	}
	public void setCamreaSSID(String camreaSSID) {
		this.camreaSSID = camreaSSID;
	}

	public static CameraSetting getShareInstance() {
        if (shareInstance == null) {
            synchronized (CameraSetting.class) {
                if (shareInstance == null) {
                    shareInstance = new CameraSetting();
                }
            }
        }
        return shareInstance;
    }

    public void read() {
        BufferedReader bf = null;
        try {
        	Log.i("CameraSetting", path + name);
        	// Created first so that the save in the else branch below can open the file.
        	new File(path).mkdirs();
            File file = new File(path + name);
            if(file.exists()) {
            	bf = new BufferedReader(new FileReader(file));
            	{
            		String ip = bf.readLine();
                	// A missing or empty first line falls back to the default camera IP.
                	if(ip!=null && !TextUtils.isEmpty(ip))
                		camreaIP = ip;
                	else 
                		camreaIP = ETGlobal.getDefaultCameraIP();
                	Log.i("CameraSetting", camreaIP );
            	}
            	{
                	String ssid = bf.readLine();
                	if(ssid!=null && !TextUtils.isEmpty(ssid))
                		camreaSSID = ssid;
                	else 
                		camreaSSID = "C20";
                	Log.i("CameraSetting", camreaSSID );
            	}
            } else {
            	camreaIP = ETGlobal.getDefaultCameraIP();
        		camreaSSID = "C20";
        		// Writes the defaults so later reads find the file.
        		save();
            }
        } catch (Exception e) {
            // Any failure is only logged. The fields keep their previous values, and any that are
            // still null take the defaults.
            e.printStackTrace();
            if (camreaIP == null) camreaIP = ETGlobal.getDefaultCameraIP();
            if (camreaSSID == null) camreaSSID = "C20";
            return;
        } finally {
            try {
                if (bf != null) bf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void save() {
        BufferedWriter bw = null;
        try {
        	Log.i("CameraSetting", "save to path " + path + name );
        	new File(path).mkdirs();
            File file = new File(path + name);
            bw = new BufferedWriter(new FileWriter(file));
            // No newline follows the SSID, so the file holds exactly two lines, which read parses
            // back in order.
            bw.write(camreaIP);
            bw.write('\n');
            bw.write(camreaSSID);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) bw.close();
            } catch (IOException e) {
            }
        }
    }
}
