// Stand-in for the vendor player SDK's JNI class SmartPlayerJniV2. The SDK plays RTSP/RTMP into a
// view with its own native decoder and renderer, which this host does not have: the stand-in keeps
// each handle's settings, answers every call from that state (0 = done, 1 = no such handle or
// setting missing) and reports the SDK's start/connecting/stop/switch events to the callback.
// It plays nothing.
package com.cylavik.smartplayer;

import android.content.Context;

import com.eventhandle.NTSmartEventCallbackV2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SmartPlayerJniV2 {
    static final int EVENT_STARTED = 0x1000001;
    static final int EVENT_CONNECTING = 0x1000002;
    static final int EVENT_STOP = 0x1000006;
    static final int EVENT_PLAYBACK_URL_SWITCHED = 0x1000009;

    private static final class Player {
        NTSmartEventCallbackV2 callback;
        Object surface;
        Object externalRender;
        String url;
        String recorderDir;
        int recorderMaxSizeMB;
        int orientation;
        boolean playing;
        boolean recording;
        final Map<String, Integer> flags = new HashMap<>();
    }

    private static final Map<Long, Player> players = new HashMap<>();
    private static long nextHandle = 1;

    private static synchronized Player get(long handle) {
        return players.get(handle);
    }

    private static void event(long handle, Player p, int id, String param3) {
        if (p.callback != null) {
            p.callback.onNTSmartEventCallbackV2(handle, id, 0, 0, param3, null, null);
        }
    }

    private static int flag(long handle, String name, int value) {
        Player p = get(handle);
        if (p == null) {
            return 1;
        }
        p.flags.put(name, value);
        return 0;
    }

    public long SmartPlayerOpen(Context context) {
        if (context == null) {
            return 0;
        }
        synchronized (SmartPlayerJniV2.class) {
            long handle = nextHandle++;
            players.put(handle, new Player());
            return handle;
        }
    }

    public int SmartPlayerClose(long handle) {
        synchronized (SmartPlayerJniV2.class) {
            return players.remove(handle) == null ? 1 : 0;
        }
    }

    public int SetSmartPlayerEventCallbackV2(long handle, NTSmartEventCallbackV2 callback) {
        Player p = get(handle);
        if (p == null) {
            return 1;
        }
        p.callback = callback;
        return 0;
    }

    public int SmartPlayerSetBuffer(long handle, int bufferMs) {
        return flag(handle, "buffer", bufferMs);
    }

    public int SmartPlayerSetRTSPTcpMode(long handle, int isUsingTcp) {
        return flag(handle, "rtspTcp", isUsingTcp);
    }

    public int SmartPlayerSetFastStartup(long handle, int isFastStartup) {
        return flag(handle, "fastStartup", isFastStartup);
    }

    public int SmartPlayerSaveImageFlag(long handle, int flag) {
        return flag(handle, "saveImage", flag);
    }

    public int SmartPlayerSetHWRenderMode(long handle, int enable) {
        return flag(handle, "hwRender", enable);
    }

    public int SetSmartPlayerVideoHWDecoder(long handle, int enable) {
        return flag(handle, "hwDecoder", enable);
    }

    public int SetSmartPlayerVideoHevcHWDecoder(long handle, int enable) {
        return flag(handle, "hevcHwDecoder", enable);
    }

    public int SmartPlayerSetLowLatencyMode(long handle, int mode) {
        return flag(handle, "lowLatency", mode);
    }

    public int SmartPlayerSetSurface(long handle, Object surface) {
        Player p = get(handle);
        if (p == null) {
            return 1;
        }
        p.surface = surface;
        return 0;
    }

    public int SmartPlayerSetExternalRender(long handle, Object externalRender) {
        Player p = get(handle);
        if (p == null) {
            return 1;
        }
        p.externalRender = externalRender;
        return 0;
    }

    public int SmartPlayerSetUrl(long handle, String url) {
        Player p = get(handle);
        if (p == null || url == null || url.isEmpty()) {
            return 1;
        }
        p.url = url;
        return 0;
    }

    public int SmartPlayerSetOrientation(long handle, int orientation) {
        Player p = get(handle);
        if (p == null) {
            return 1;
        }
        p.orientation = orientation;
        return 0;
    }

    public int SmartPlayerStartPlay(long handle) {
        Player p = get(handle);
        if (p == null || p.url == null || (p.surface == null && p.externalRender == null)) {
            return 1;
        }
        p.playing = true;
        event(handle, p, EVENT_STARTED, p.url);
        event(handle, p, EVENT_CONNECTING, p.url);
        return 0;
    }

    public int SmartPlayerStopPlay(long handle) {
        Player p = get(handle);
        if (p == null || !p.playing) {
            return 1;
        }
        p.playing = false;
        event(handle, p, EVENT_STOP, p.url);
        return 0;
    }

    public int SmartPlayerSwitchPlaybackUrl(long handle, String url) {
        Player p = get(handle);
        if (p == null || url == null || url.isEmpty()) {
            return 1;
        }
        p.url = url;
        if (p.playing) {
            event(handle, p, EVENT_PLAYBACK_URL_SWITCHED, url);
        }
        return 0;
    }

    public int SmartPlayerUpdateHWRenderSurface(long handle) {
        Player p = get(handle);
        return p == null || p.surface == null ? 1 : 0;
    }

    public int SmartPlayerCreateFileDirectory(String path) {
        if (path == null || path.isEmpty()) {
            return 1;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs() ? 0 : 1;
    }

    public int SmartPlayerSetRecorderDirectory(long handle, String path) {
        Player p = get(handle);
        if (p == null || path == null || !new File(path).isDirectory()) {
            return 1;
        }
        p.recorderDir = path;
        return 0;
    }

    public int SmartPlayerSetRecorderFileMaxSize(long handle, int sizeMB) {
        Player p = get(handle);
        if (p == null || sizeMB <= 0) {
            return 1;
        }
        p.recorderMaxSizeMB = sizeMB;
        return 0;
    }

    public int SmartPlayerStartRecorder(long handle) {
        Player p = get(handle);
        if (p == null || p.recorderDir == null || p.recording) {
            return 1;
        }
        p.recording = true;
        return 0;
    }

    public int SmartPlayerStopRecorder(long handle) {
        Player p = get(handle);
        if (p == null || !p.recording) {
            return 1;
        }
        p.recording = false;
        return 0;
    }
}
