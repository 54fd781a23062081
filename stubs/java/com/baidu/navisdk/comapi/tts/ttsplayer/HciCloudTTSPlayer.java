// Stand-in for the Baidu navigation SDK's TTS player (com.baidu.navisdk.comapi.tts.ttsplayer):
// only the listener type through which the player reports that an utterance has ended.
package com.baidu.navisdk.comapi.tts.ttsplayer;

public class HciCloudTTSPlayer {
    public interface OnTTSStateChangedListener {
        void onPlayEnd();
    }
}
