/*
 * Runs the real MainActivity under Robolectric against a fresh stubs/server.js for each test, on a
 * free port that Api's server address is pointed at. The helpers find views by their text, wait
 * for answers while running the main looper, and call the stand-in's operator routes.
 */
package kg.tezal.seller;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kg.tezal.core.AlertSound;
import kg.tezal.core.Api;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String OWNER_CODE = "123456", WORKER_PHONE = "+996 700 333 444", WORKER_CODE = "654321";
    Process server;
    String base;
    MainActivity app;
    ActivityController<MainActivity> controller;

    @Before public void startServer() throws Exception {
        server = new ProcessBuilder("node", "stubs/server.js", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("server did not start: " + line, line != null && line.startsWith("listening "));
        base = "http://127.0.0.1:" + line.substring(10).trim();
        new Api(RuntimeEnvironment.getApplication()).put("server", base);
    }
    // Answers still on their way are let in here, so that none lands in the next test
    @After public void stopServer() throws Exception { server.destroy(); server.waitFor(); if (app != null) settle(); AlertSound.stop(); }

    MainActivity start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); return app = controller.get(); }
    MainActivity loginOwner() { start(); type("Например: 123456", OWNER_CODE, 0); click("Войти как владелец"); until(() -> shown("Заказы: Компот")); return app; }

    // Runs the main looper until the condition holds, as answers come back from the server
    void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out; screen shows:\n" + screen());
    }
    void settle() { long end = System.currentTimeMillis() + 500; while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); } } }

    List<TextView> views() { List<TextView> out = new ArrayList<>(); walk(app.findViewById(android.R.id.content), out); return out; }
    static void walk(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
    }
    String screen() { StringBuilder b = new StringBuilder(); for (TextView t : views()) if (t.getVisibility() == View.VISIBLE) b.append(t.getText()).append('\n'); return b.toString(); }
    boolean shown(String s) { return screen().contains(s); }
    TextView view(String s) { for (TextView t : views()) if (t.getText().toString().contains(s)) return t; throw new AssertionError("no view with " + s + " in:\n" + screen()); }
    // A button whose whole text is s goes before any other text that only contains it
    void click(String s) { for (TextView t : views()) if (t.getText().toString().equals(s)) { t.performClick(); return; } view(s).performClick(); }
    EditText field(String hint, int nth) { for (TextView t : views()) if (t instanceof EditText && hint.equals(String.valueOf(t.getHint())) && nth-- == 0) return (EditText) t; throw new AssertionError("no field " + hint); }
    void type(String hint, String text, int nth) { field(hint, nth).setText(text); }
    String text(String hint) { return field(hint, 0).getText().toString(); }
    String toast() { return ShadowToast.getTextOfLatestToast(); }
    boolean toasted(String s) { return toast() != null && toast().contains(s); }
    void clearToasts() { ShadowToast.reset(); }

    boolean ringing() { return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating(); }

    // Calls the stand-in directly, as the operator console, courier and customer apps would
    JSONObject call(String path, JSONObject body) throws Exception { return call(path, body, null); }
    JSONObject call(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        return new JSONObject(new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
    }
}
