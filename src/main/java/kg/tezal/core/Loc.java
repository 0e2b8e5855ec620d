/*
 * The device's location for the store application. fetch hands over the newest last known fix,
 * or else waits for one fresh fix from an enabled provider, and gives an error text when there is
 * none. The permission is asked with request code 77, which MainActivity answers.
 */
package kg.tezal.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class Loc {
    public interface Cb { void ok(Location l); void err(String e); }
    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    public static boolean hasPermission(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    public static void requestPermission(Activity a) { a.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 77); }
    public static String fmt(Location l) { return String.format(Locale.US, "%.5f, %.5f", l.getLatitude(), l.getLongitude()); }

    @SuppressWarnings("MissingPermission")
    public static void fetch(Context c, Cb cb) {
        LocationManager lm = c.getSystemService(LocationManager.class);
        if (lm == null || !hasPermission(c)) { cb.err("Нет доступа к локации"); return; }
        Location best = null;
        for (String p : PROVIDERS) { Location l = lm.getLastKnownLocation(p); if (l != null && (best == null || l.getTime() > best.getTime())) best = l; }
        if (best != null) { cb.ok(best); return; }
        String provider = null;
        for (String p : PROVIDERS) if (provider == null && !LocationManager.PASSIVE_PROVIDER.equals(p) && lm.isProviderEnabled(p)) provider = p;
        if (provider == null) { cb.err("Локация недоступна. Включите GPS и попробуйте ещё раз."); return; }
        // The first fix wins; without one in 30 seconds the wait ends with an error text
        Handler h = new Handler(Looper.getMainLooper());
        boolean[] done = {false};
        LocationListener l = loc -> { if (!done[0]) { done[0] = true; cb.ok(loc); } };
        lm.requestSingleUpdate(provider, l, Looper.getMainLooper());
        h.postDelayed(() -> { if (!done[0]) { done[0] = true; lm.removeUpdates(l); cb.err("Не удалось определить локацию. Выйдите ближе к окну и попробуйте ещё раз."); } }, 30000);
    }
}
