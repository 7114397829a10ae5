/*
 * Plays a bundled sound on the alarm stream. play saves the alarm volume as a percent, turns the
 * stream up to full and starts an asynchronous prepare, and onPrepared starts the sound and sets
 * it to loop. stop and onError put the saved level back. The percent is kept in currentVolume and
 * converted to and from the stream's step scale by getCurrentVolume and getVolumeToSet.
 */
package tordalio.service.android.drivers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

public class Audio implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    public static final String TAG = "SPT";

    private MediaPlayer mediaPlayer;
    private static final String AUDIO_FILE_PATH = "www/assets/sounds/sp_notify.mp3";
    private AudioManager manager;

    private double currentVolume = 1.0;

    public Audio(Context ctx) throws IOException {

        AssetFileDescriptor descriptor = ctx.getAssets().openFd(AUDIO_FILE_PATH);
        mediaPlayer = new MediaPlayer();

        manager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        // On API 21 and up the player is tagged as alarm usage, to match STREAM_ALARM, which is
        // the stream whose volume this class changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            mediaPlayer.setAudioAttributes(attributes);

        }

        // An asset descriptor can point into a larger file, so the start offset and length are
        // what pick out the sound's bytes.
        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();

        // Resets and releases the player when it completes; after that this object cannot play
        // again.
        mediaPlayer.setOnCompletionListener(player -> {

            mediaPlayer.reset();
            mediaPlayer.release();

        });

    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Logger.e(TAG, "onPrepared");
        // Stores the player that finished preparing, then starts it.
        mediaPlayer = player;
        mediaPlayer.start();
        // Looping is set after start, so the sound repeats until stop or an error.
        mediaPlayer.setLooping(true);

    }

    public void play() {

        currentVolume = getCurrentVolume();
        Logger.i(TAG, "" + currentVolume);
        setVolume(1.0);
        // The listener has to be in place before prepareAsync, because the sound only starts from
        // onPrepared.
        mediaPlayer.setOnPreparedListener(this);

        mediaPlayer.prepareAsync();

    }

    public void stop() {

        mediaPlayer.stop();
        // The saved percent is turned back into a fraction: 71 gives 0.71. If stop runs before any
        // play, currentVolume is still 1.0, so 0.01 gives 1 percent, and round(1 * 7 / 100) sets
        // step 0 on a 7-step stream.
        setVolume(currentVolume / 100.0);

    }

    private int getCurrentVolume() {

        try {

            int MAXIMUM_VOLUME_LEVEL = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

            // The alarm stream's level, which stop puts back; 5 of 7 gives 500 / 7 = 71.4, rounded
            // to 71. On any exception the fallback is 1, meaning 1 percent.
            return (int) Math.round(manager.getStreamVolume(AudioManager.STREAM_ALARM) * 100.0 / MAXIMUM_VOLUME_LEVEL);

        } catch (Exception e) {
            Logger.d(TAG, "Error getting CurrentVolume: " + e);
        }
        return 1;
    }

    /**
     * Takes a fraction from 0 to 1 and turns it into a whole percent: 1.0 gives 100 and 0.71 gives
     * 71. getVolumeToSet maps that percent to a stream step.
     */
    private void setVolume(double desiredVolume) {
        int desiredVolumeWhole = (int) (Math.round(desiredVolume * 100));
        int volumeToSet = getVolumeToSet(desiredVolumeWhole);
        manager.setStreamVolume(AudioManager.STREAM_ALARM, volumeToSet, AudioManager.FLAG_PLAY_SOUND);
    }

    private int getVolumeToSet(int volumeToSet) {
        try {
            int MAXIMUM_VOLUME_LEVEL = manager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Rounded, not truncated: 100 gives 7 of 7, and a saved 71 gives 4.97, so the 5 that
            // was read.
            return (int) Math.round(volumeToSet * MAXIMUM_VOLUME_LEVEL / 100.0);
        } catch (Exception e) {
            Logger.d(TAG, "Error getting VolumeToSet: " + e);
        }
        // Falls back to step 1 when the stream maximum can't be read.
        return 1;
    }



    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.e(TAG, "onError");
        mp.stop();
        setVolume(currentVolume / 100.0);
        // Returning false reports the error as unhandled, which makes MediaPlayer call the
        // completion listener, so the player is reset and released.
        return false;
    }

}
