// Stand-in for the Baidu navigation SDK's TTS front end (com.baidu.navisdk.comapi.tts): there is
// no speech engine here, so each text to speak is written to the Android log under the tag
// "BNTTSPlayer"; the player then reports the end of playback to the registered listener.
package com.baidu.navisdk.comapi.tts;

import android.util.Log;

import com.baidu.navisdk.comapi.tts.ttsplayer.HciCloudTTSPlayer;

public class BNTTSPlayer {
    private static final String TAG = "BNTTSPlayer";

    /** States, as getTTSState returns them (the app only logs the number). */
    private static final int NOT_READY = 0;
    private static final int READY = 1;
    private static final int SPEAKING = 2;

    private static volatile int state = NOT_READY;
    private static volatile HciCloudTTSPlayer.OnTTSStateChangedListener listener;

    private BNTTSPlayer() {
    }

    public static synchronized void initPlayer() {
        if (state == NOT_READY) {
            state = READY;
        }
    }

    /**
     * Speaks one text: logs it and reports the end of playback. Returns 0 when spoken, -1 when the
     * player is not initialised or the text is empty.
     */
    public static int playTTSText(String text, int speechId) {
        if (text == null || text.length() == 0) {
            return -1;
        }
        synchronized (BNTTSPlayer.class) {
            if (state == NOT_READY) {
                Log.w(TAG, "not initialised, dropped: " + text);
                return -1;
            }
            state = SPEAKING;
            Log.i(TAG, text);
            state = READY;
        }
        HciCloudTTSPlayer.OnTTSStateChangedListener l = listener;
        if (l != null) {
            l.onPlayEnd();
        }
        return 0;
    }

    public static synchronized void stopTTS() {
        if (state == SPEAKING) {
            state = READY;
        }
    }

    public static void setOnTTSStateChangedListener(HciCloudTTSPlayer.OnTTSStateChangedListener l) {
        listener = l;
    }

    public static int getTTSState() {
        return state;
    }
}
