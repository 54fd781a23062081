// Stand-in for the Baidu navigation SDK's TTS front end (com.baidu.navisdk.comapi.tts): there is
// no speech engine here, so each text to speak is written to the Android log under the tag
// "BNTTSPlayer"; the player then reports the end of playback to the registered listener.
package com.baidu.navisdk.comapi.tts;

import android.util.Log;

import com.baidu.navisdk.comapi.tts.ttsplayer.HciCloudTTSPlayer;

public class BNTTSPlayer {
    public static final String TAG = "BNTTSPlayer";

    /** Player states returned by getTTSState. */
    public static final int PLAYER_STATE_UNINIT = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;

    private static volatile int state = PLAYER_STATE_UNINIT;
    private static volatile HciCloudTTSPlayer.OnTTSStateChangedListener listener;

    private BNTTSPlayer() {
    }

    public static synchronized void initPlayer() {
        if (state == PLAYER_STATE_UNINIT) {
            state = PLAYER_STATE_IDLE;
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
            if (state == PLAYER_STATE_UNINIT) {
                Log.w(TAG, "not initialised, dropped: " + text);
                return -1;
            }
            state = PLAYER_STATE_PLAYING;
            Log.i(TAG, text);
            state = PLAYER_STATE_IDLE;
        }
        HciCloudTTSPlayer.OnTTSStateChangedListener l = listener;
        if (l != null) {
            l.onPlayEnd();
        }
        return 0;
    }

    public static synchronized void stopTTS() {
        if (state == PLAYER_STATE_PLAYING) {
            state = PLAYER_STATE_IDLE;
        }
    }

    public static void setOnTTSStateChangedListener(HciCloudTTSPlayer.OnTTSStateChangedListener l) {
        listener = l;
    }

    public static int getTTSState() {
        return state;
    }
}
