package com.fennotix.host;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Host rule for the app's sounds, registered in robolectric.properties: as on a device, a clip stops playing
 * when its time is up, even while the player's thread is busy. The media information of the app's MP3
 * assets, which a device's decoder reads from the file, is given by {@link #assetClips} (AppLauncher.launch()).
 */
@Implements(MediaPlayer.class)
public class TimedMediaPlayer extends ShadowMediaPlayer {

    /** MPEG-1 Layer III bit rates in kbit/s, by the index in a frame header's third byte. */
    private static final int[] KBITS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};

    /** The assets' descriptors, kept open for the run as a device's player keeps its clips. */
    private static final List<AssetFileDescriptor> OPENED = new ArrayList<>();

    @Implementation
    @Override
    protected boolean isPlaying() {
        // A started clip stops counting as playing once its position reaches its duration, even if
        // no completion has been handled yet.
        return super.isPlaying() && getCurrentPositionRaw() < getDurationRaw();
    }

    /** Names each MP3 asset by its offset in the package and gives it its duration at its constant bit rate. */
    public static void assetClips(Context context) throws IOException {
        AssetManager assets = context.getAssets();
        Map<Long, String> names = new HashMap<>();
        for (String name : assets.list("")) {
            if (!name.endsWith(".mp3")) {
                continue;
            }
            byte[] header = new byte[3];
            try (InputStream in = assets.open(name)) {
                // The asset must start with a frame header. Its third byte's high four bits pick
                // the bit rate.
                in.read(header);
            }
            int kbits = KBITS[(header[2] >> 4) & 0xF];
            AssetFileDescriptor clip = assets.openFd(name);
            OPENED.add(clip);
            names.put(clip.getStartOffset(), name);
            // The duration is in milliseconds, because bits divided by kbit/s gives ms. For
            // example, 16 000 bytes at 128 kbit/s is 128 000 / 128 = 1000 ms.
            addMediaInfo(DataSource.toDataSource(name), new MediaInfo((int) (clip.getLength() * 8 / kbits), 0));
        }
        // Sources opened from a descriptor are keyed by their offset in the package. An offset
        // that is not an asset's keeps a "fd@offset" name.
        DataSource.setFileDescriptorTransform((fd, offset) -> names.getOrDefault(offset, fd + "@" + offset));
    }
}
