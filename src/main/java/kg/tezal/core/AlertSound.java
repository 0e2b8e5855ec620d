/*
 * The new-order alarm: a loud looping tone on the alarm stream with vibration, kept up until
 * stop(). Only one alarm rings at a time; start with the tag that already rings leaves it ringing,
 * another tag restarts it. preview rings a few seconds once so the seller can hear it.
 */
package kg.tezal.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class AlertSound {
    static ToneGenerator tone;
    static Vibrator vibrator;
    static String ringing;

    public static void start(Context ctx, String tag) {
        if (tag.equals(ringing)) return;
        stop();
        ringing = tag;
        tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
        vibrator = ctx.getApplicationContext().getSystemService(Vibrator.class);
        if (vibrator != null) vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 400}, 0));
    }

    public static void stop() {
        if (tone != null) { tone.stopTone(); tone.release(); }
        if (vibrator != null) vibrator.cancel();
        tone = null; vibrator = null; ringing = null;
    }

    public static void preview(Context ctx) {
        ToneGenerator t = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        t.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 3000);
        Vibrator v = ctx.getApplicationContext().getSystemService(Vibrator.class);
        if (v != null) v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
        new Handler(Looper.getMainLooper()).postDelayed(t::release, 3500);
    }
}
