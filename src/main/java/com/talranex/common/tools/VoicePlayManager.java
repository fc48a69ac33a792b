/*
 * Plays short sound resources through one shared SoundPool held by a lazily created singleton.
 * initSound preloads a resource, and playSound plays it at once if its sample is ready. Otherwise
 * playSound starts a load and the shared load listener plays the sample when loading finishes.
 * pendingLoads and pendingPlays are filled when a load starts and emptied by the listener, which
 * moves each successful load into initSoundSet so later plays skip loading.
 */
package com.talranex.common.tools;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.rendaren.ipc.R;

import java.util.HashMap;

public class VoicePlayManager {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile VoicePlayManager mInstance = null;

    private Context mContext;

    /**
     * Resource id -> sample id for loads that finished with status 0; playSound and stopSound look
     * resources up here.
     */
    private HashMap<Integer, Integer> initSoundSet = new HashMap<>();

    // Sample id -> resource id for loads that have not completed yet.
    private HashMap<Integer, Integer> pendingLoads = new HashMap<>();

    // Sample id -> volume for loads that should play once they complete.
    private HashMap<Integer, Float> pendingPlays = new HashMap<>();

    private final SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // Both pending entries are removed whatever the status, so a failed load leaves
            // nothing behind and the resource is loaded again on the next playSound.
            Integer resId = pendingLoads.remove(sampleId);
            Float volume = pendingPlays.remove(sampleId);
            if (status == 0 && resId != null) {
                initSoundSet.put(resId, sampleId);
                if (volume != null) {
                    soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
                }
            }
        }
    };

    private SoundPool soundPool = null;

    private VoicePlayManager(Context context) {
        mContext = context;
    }

    /**
     * Only the first call's context is kept; contexts passed on later calls are ignored.
     */
    public static VoicePlayManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (VoicePlayManager.class) {
                if (mInstance == null) {
                    mInstance = new VoicePlayManager(context);
                }
            }
        }
        return mInstance;
    }

    @SuppressWarnings("deprecation")
    public void createSoundPool() {
        // Built once, and later calls keep the existing pool. Both branches allow up to 10
        // simultaneous streams on the notification stream type.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION);
                SoundPool.Builder b = new SoundPool.Builder();
                b.setMaxStreams(10);
                b.setAudioAttributes(builder.build());
                soundPool = b.build();
            } else {
                soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
            }
        }
    }

    public void initSound(final int resId) {
        createSoundPool();
        final int voiceId = soundPool.load(mContext, resId, 1);
        pendingLoads.put(voiceId, resId);
        // A SoundPool holds a single load listener, so one shared listener handles every sample by
        // its id. The resource only enters the map when status is 0, meaning the load succeeded.
        soundPool.setOnLoadCompleteListener(loadListener);
    }

    public void stopSound(final int resId) {
        Integer id = initSoundSet.get(resId);
        if (id != null) {
            soundPool.stop(id);
        }
    }

    public void playSnapshotSound() {
        playSound(R.raw.photo2);
    }

    /**
     * The pool must already exist, from createSoundPool or initSound, since this method does not
     * create it. Volume is the music stream's current level over its maximum, e.g. 6 of 15 gives
     * 0.4 for both channels.
     */
    public void playSound(final int resId) {
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            final float volume = (float) current / max;
            Integer voiceId = initSoundSet.get(resId);
            if (voiceId != null) {
                soundPool.play(voiceId, volume, volume, 1, 0, 1.0f);
            } else {
                // A resource requested again before its first load finishes is loaded a second
                // time under a new sample id; whichever load completes last owns the initSoundSet
                // entry.
                final int voiceId2 = soundPool.load(mContext, resId, 1);
                pendingLoads.put(voiceId2, resId);
                pendingPlays.put(voiceId2, volume);
                soundPool.setOnLoadCompleteListener(loadListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
