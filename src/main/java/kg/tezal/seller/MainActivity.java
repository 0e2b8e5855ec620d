/*
 * Runs the store-side seller app. It picks the first screen from values kept in Api: a login token
 * opens orders, a pending store application opens its status, and otherwise login is shown. Each
 * show method builds a fresh root column and replaces the whole content view with it. saveLogin
 * stores the token, store and role that later requests and screens read. While the activity is
 * resumed, a main-thread loop polls the seller's orders and rings through AlertSound for a paid
 * new order the seller has not opened yet. The order screen drives packing, marking ready and
 * handover, and redraws itself from each server reply.
 */
package kg.tezal.seller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kg.tezal.core.AlertSound;
import kg.tezal.core.Analytics;
import kg.tezal.core.Api;
import kg.tezal.core.History;
import kg.tezal.core.Loc;
import kg.tezal.core.Push;
import kg.tezal.core.Support;
import kg.tezal.core.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Serves both as the client for server calls and as the key-value store read through get/put.
     * It is created first in onCreate, and every other method assumes it is set.
     */
    Api api;
    LinearLayout root;
    /**
     * Bound to the main looper, so each poll and the UI work its reply triggers run on the UI
     * thread.
     */
    final Handler alertHandler = new Handler(Looper.getMainLooper());
    /**
     * The one self-rescheduling poll task, or null when no loop runs. Keeping it lets
     * stopAlertLoop remove exactly the pending post.
     */
    Runnable alertRunnable = null;
    /**
     * Ids of orders opened in showOrder. checkNewOrders skips them, so the alarm for an order ends
     * once it has been viewed. The set lives only in this activity instance's memory.
     */
    final Set<String> ackedOrders = new HashSet<>();
    boolean ordersScreen = false;
    /**
     * Tells whether the activity is in the foreground. checkNewOrders reads it, so a poll reply
     * that arrives after onPause cannot start the alarm.
     */
    boolean resumed = false;
    /**
     * Restarts polling on every return to the foreground. startAlertLoop returns early by itself
     * when no token is stored.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; startAlertLoop(); }
    /**
     * Stops the loop and any ringing as the activity leaves the foreground, before the superclass
     * pause runs.
     */
    @Override protected void onPause() { resumed = false; stopAlertLoop(); AlertSound.stop(); super.onPause(); }
    // Polls the order list every 8 seconds while a seller is logged in
    void startAlertLoop() {
        // Clearing any earlier loop first means that calls from both onResume and showOrders leave
        // only one loop running, not two that double the request rate.
        stopAlertLoop();
        // With no stored token there is no logged-in seller, so no loop is started and
        // alertRunnable stays null.
        if (api == null || api.get("token") == null) return;
        // The task polls and then posts itself again 8000 ms later. The first run is posted at
        // once, so a check happens right away. The lambda reads the field, so the post it
        // schedules is the same object that stopAlertLoop removes.
        alertRunnable = () -> { pollNewOrders(); alertHandler.postDelayed(alertRunnable, 8000); };
        alertHandler.post(alertRunnable);
    }
    /**
     * Can be called when no loop is running; in that case it only leaves the field null.
     */
    void stopAlertLoop() { if (alertRunnable != null) alertHandler.removeCallbacks(alertRunnable); alertRunnable = null; }
    /**
     * Used both by the loop and by showOrder. Errors are ignored, so a failed poll leaves the
     * alarm as it was until the next tick.
     */
    void pollNewOrders() {
        // A token cleared by logout silences the alarm and ends this poll without sending a
        // request.
        if (api.get("token") == null) { AlertSound.stop(); return; }
        api.getArr("/api/seller/orders", api.get("token"), new Api.CbArr() { public void ok(JSONArray arr) { checkNewOrders(arr); } public void err(String e) {} });
    }
    // Rings while there is a new paid order that has not been opened yet
    void checkNewOrders(JSONArray arr) {
        // State is checked again when the reply arrives, because it comes back later. If the
        // activity was paused or the seller logged out in the meantime, any alarm is stopped
        // instead of started.
        if (!resumed || api.get("token") == null) { AlertSound.stop(); return; }
        String fresh = null;
        // An order qualifies only when its status is new, it has a payment object whose status is
        // paid, and its id is not in ackedOrders. When several qualify, the last one in array
        // order wins: fresh ids A then B give fresh = B.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            JSONObject p = o.optJSONObject("payment");
            if ("new".equals(o.optString("status")) && p != null && "paid".equals(p.optString("status")) && !ackedOrders.contains(o.optString("id"))) {
                fresh = o.optString("id");
            }
        }
        // The tag is seller- followed by that order id. With no qualifying order the alarm is
        // stopped, so opening the last unopened paid order silences it on the next check.
        if (fresh != null) AlertSound.start(this, "seller-" + fresh); else AlertSound.stop();
    }

    /**
     * Api must exist before anything reads the store. The push token arrives asynchronously and is
     * saved under the seller role whenever it comes. The screen is chosen in order: a token opens
     * orders, else an applicationId opens the pending application, else login.
     */
    @Override protected void onCreate(Bundle s) { super.onCreate(s); api = new Api(this); Push.ensureChannel(this); Push.requestPermission(this); FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> Push.saveToken(this, "seller", t)); if (api.get("token") != null) showOrders(); else if (api.get("applicationId") != null) showApplicationPending(); else showLogin(); }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 77 is handled. The user is asked to tap the location button again
        // because the first tap in showAddStore only requested permission and then returned.
        if (requestCode == 77 && Loc.hasPermission(this)) Ui.toast(this, "Локация разрешена. Нажмите «Моя локация» ещё раз.");
    }

    /**
     * One screen offers three entry paths: owner code, worker phone plus code, and applying for a
     * new store. Both login posts send no token.
     */
    void showLogin() {
        ordersScreen = false;
        root = Ui.col(this);
        root.addView(Ui.title(this, "Tezal Магазин"));
        Ui.serverField(this, root, api);
        root.addView(Ui.text(this, "Владелец: введите одноразовый код подключения. Код даёт оператор."));
        EditText code = Ui.field(this, "Например: 123456"); code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        Ui.addLabeled(this, root, "Код владельца из 6 цифр", code);
        // The trimmed code is posted. On success saveLogin marks the session as owner and the
        // orders screen opens. A server error message is shown as a toast.
        root.addView(Ui.btn(this, "Войти как владелец", v -> api.post("/api/seller/login", Api.json("code", code.getText().toString().trim()), null, new Api.Cb() { public void ok(JSONObject j) { saveLogin(j, true); showOrders(); } public void err(String e) { Ui.toast(MainActivity.this, e); } })));

        root.addView(Ui.title(this, "Работник магазина?"));
        root.addView(Ui.text(this, "Владелец может открыть доступ до 10 работникам. Введите свой телефон и код, который дал владелец."));
        EditText workerPhone = Ui.field(this, "Например: +996 700 123 456");
        EditText workerCode = Ui.field(this, "Например: 123456");
        workerPhone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        workerCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        Ui.addLabeled(this, root, "Ваш телефон", workerPhone);
        Ui.addLabeled(this, root, "Код работника из 6 цифр", workerCode);
        // Worker login sends the trimmed phone and code. saveLogin with false stores isOwner as 0,
        // which makes the workers screen read-only and changes the role text on the order list.
        root.addView(Ui.btn(this, "Войти как работник", v -> api.post("/api/seller/worker-login", Api.json("phone", workerPhone.getText().toString().trim(), "code", workerCode.getText().toString().trim()), null, new Api.Cb() { public void ok(JSONObject j) { saveLogin(j, false); showOrders(); } public void err(String e) { Ui.toast(MainActivity.this, e); } })));

        root.addView(Ui.title(this, "Новый магазин?"));
        root.addView(Ui.text(this, "Добавьте свой магазин здесь. Оператор проверит заявку — после одобрения магазин появится у покупателей, а вы получите код подключения."));
        root.addView(Ui.btn(this, "+ Добавить свой магазин", v -> showAddStore()));
        // The last argument is the screen to return to from support, here a rebuilt login. The
        // token and store values passed may be null when no one is logged in.
        root.addView(Ui.btn(this, "Техподдержка", v -> Support.show(this, api, "seller", api.get("token"), api.get("storeName"), api.get("storePhone"), null, this::showLogin)));
        setContentView(Ui.scroll(this, root));
    }

    /**
     * Copies the login reply into the Api store. A missing store object gives an empty name and
     * phone instead of an exception. workerName falls back to a role label only when the reply has
     * no workerName key.
     */
    void saveLogin(JSONObject j, boolean owner) {
        api.put("token", j.optString("token"));
        JSONObject st = j.optJSONObject("store");
        api.put("storeName", st == null ? "" : st.optString("name"));
        api.put("storePhone", st != null ? st.optString("phone") : "");
        api.put("isOwner", owner ? "1" : "0");
        api.put("workerName", j.optString("workerName", owner ? "Владелец" : "Работник"));
    }

    /**
     * Anything other than the exact string 0 counts as owner, including a missing value. So a
     * session stored without isOwner is treated as an owner.
     */
    boolean isOwner() { return !"0".equals(api.get("isOwner")); }

    /**
     * Workers get only a note and a way back. The add form and the list with remove buttons are
     * built only for owners.
     */
    void showWorkers() {
        ordersScreen = false;
        root = Ui.col(this);
        root.addView(Ui.title(this, "Работники магазина"));
        if (!isOwner()) {
            root.addView(Ui.text(this, "Вы вошли как работник: " + api.get("workerName") + "\nРаботников добавляет и удаляет только владелец магазина."));
            root.addView(Ui.btn(this, "← К заказам", v -> showOrders()));
            setContentView(Ui.scroll(this, root)); return;
        }
        root.addView(Ui.text(this, "До 10 работников. Каждый входит со своего телефона по своему телефону и коду, загружает товары и собирает заказы этого магазина."));
        // list is filled by loadWorkers. out shows the one-time code after an add, and it is
        // cleared after a removal.
        LinearLayout list = Ui.col(this); root.addView(list);
        TextView out = Ui.text(this, ""); root.addView(out);
        EditText name = Ui.field(this, "Например: Эрмек");
        EditText phone = Ui.field(this, "Например: +996 700 123 456");
        phone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        Ui.addLabeled(this, root, "Имя работника", name);
        Ui.addLabeled(this, root, "Телефон работника", phone);
        // The add reply carries the new worker and their code. The code is written into out, the
        // inputs are cleared and the list is reloaded. loadWorkers does not touch out on a plain
        // reload, so the code stays on screen.
        root.addView(Ui.btn(this, "+ Добавить работника", v -> api.post("/api/seller/workers", Api.json("name", name.getText().toString().trim(), "phone", phone.getText().toString().trim()), api.get("token"), new Api.Cb() { public void ok(JSONObject j) {
            JSONObject w = j.optJSONObject("worker");
            out.setText("✅ Работник " + w.optString("name") + " добавлен.\nТелефон: " + w.optString("phone") + "\nКод работника: " + j.optString("code") + "\nКод показывается один раз — передайте его работнику лично.");
            name.setText(""); phone.setText(""); loadWorkers(list, out); } public void err(String e) { Ui.toast(MainActivity.this, e); } })));
        root.addView(Ui.btn(this, "Обновить список", v -> showWorkers()));
        root.addView(Ui.btn(this, "← К заказам", v -> showOrders()));
        setContentView(Ui.scroll(this, root));
        // Loaded after setContentView. The reply fills the list in place whenever it arrives.
        loadWorkers(list, out);
    }

    /**
     * Each call clears and redraws list from the reply, so repeated loads do not stack rows. The
     * header shows workersCount out of workerLimit, and the limit falls back to 10 when the reply
     * omits it.
     */
    void loadWorkers(LinearLayout list, TextView out) {
        api.getObj("/api/seller/workers", api.get("token"), new Api.Cb() { public void ok(JSONObject j) {
            list.removeAllViews(); JSONArray arr = j.optJSONArray("workers");
            list.addView(Ui.text(MainActivity.this, "Работников: " + j.optInt("workersCount") + " из " + j.optInt("workerLimit", 10)));
            if (arr == null || arr.length() == 0) list.addView(Ui.text(MainActivity.this, "Работников пока нет"));
            // The null check sits in the loop condition, so a missing workers array gives zero
            // rows instead of an exception.
            for (int i = 0; arr != null && i < arr.length(); i++) { JSONObject w = arr.optJSONObject(i);
                list.addView(Ui.text(MainActivity.this, "👤 " + w.optString("name") + " · " + w.optString("phone")));
                // Each button captures its own worker object. Removal posts an empty body to that
                // worker's id path, then clears out, which hides any code still shown, and reloads
                // the list.
                list.addView(Ui.btn(MainActivity.this, "Удалить: " + w.optString("name"), v -> api.post("/api/seller/workers/" + w.optString("id") + "/remove", Api.json(), api.get("token"), new Api.Cb() { public void ok(JSONObject x) { Ui.toast(MainActivity.this, "Работник удалён, его вход больше не работает"); out.setText(""); loadWorkers(list, out); } public void err(String e) { Ui.toast(MainActivity.this, e); } })));
            }
        } public void err(String e) { Ui.toast(MainActivity.this, e); } });
    }

    /**
     * Builds the store application form, which is sent without a token. Coordinates are optional
     * and can be typed or filled from the device location.
     */
    void showAddStore() {
        root = Ui.col(this);
        root.addView(Ui.title(this, "+ Добавить свой магазин"));
        Ui.serverField(this, root, api);
        EditText storeName = Ui.field(this, "Например: Компот"); EditText storeAddress = Ui.field(this, "Например: улица Осмонова 17");
        EditText storePhone = Ui.field(this, "Например: +996 700 123 456"); EditText ownerName = Ui.field(this, "Например: Улар");
        EditText lat = Ui.field(this, "Например: 40.52830"); EditText lng = Ui.field(this, "Например: 72.79850");
        storePhone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        Ui.addLabeled(this, root, "Название магазина", storeName); Ui.addLabeled(this, root, "Адрес магазина", storeAddress);
        Ui.addLabeled(this, root, "Телефон магазина", storePhone); Ui.addLabeled(this, root, "Ваше имя (необязательно)", ownerName);
        root.addView(Ui.text(this, "Координаты нужны, чтобы курьеры видели заказы в радиусе 3 км. Стоите в магазине — нажмите «Моя локация»."));
        Ui.addLabeled(this, root, "Широта lat (необязательно)", lat);
        Ui.addLabeled(this, root, "Долгота lng (необязательно)", lng);
        root.addView(Ui.btn(this, "📍 Моя локация (я в магазине)", v -> {
            // Without permission this only asks for it and returns, so the user must tap again.
            // onRequestPermissionsResult prompts them to do so.
            if (!Loc.hasPermission(this)) { Loc.requestPermission(this); return; }
            // Locale.US forces a dot as the decimal mark, with five decimals. For example,
            // 40.528301 is shown as 40.52830, which the submit handler parses back.
            Loc.fetch(this, new Loc.Cb() { public void ok(Location l) { lat.setText(String.format(Locale.US, "%.5f", l.getLatitude())); lng.setText(String.format(Locale.US, "%.5f", l.getLongitude())); Ui.toast(MainActivity.this, "Локация: " + Loc.fmt(l)); } public void err(String e) { Ui.toast(MainActivity.this, e); } });
        }));
        root.addView(Ui.btn(this, "Отправить заявку оператору", v -> {
            JSONObject body = Api.json("name", storeName.getText().toString().trim(), "address", storeAddress.getText().toString().trim(), "phone", storePhone.getText().toString().trim(), "ownerName", ownerName.getText().toString().trim());
            // Blank lat or lng is left out of the body. A comma is turned into a dot before
            // parsing, so 40,5283 is sent as 40.5283. Any other unparseable text stops the submit
            // with a toast.
            try { if (!lat.getText().toString().trim().isEmpty()) body.put("lat", Double.parseDouble(lat.getText().toString().trim().replace(',', '.'))); if (!lng.getText().toString().trim().isEmpty()) body.put("lng", Double.parseDouble(lng.getText().toString().trim().replace(',', '.'))); } catch (Exception e) { Ui.toast(this, "Проверьте координаты lat/lng"); return; }
            api.post("/api/seller/store-application", body, null, new Api.Cb() { public void ok(JSONObject j) {
            // Stores the id, application token, phone and name. On a later launch onCreate finds
            // applicationId and reopens the pending screen, and the status check sends the id,
            // phone and token back.
            JSONObject app = j.optJSONObject("store"); api.put("applicationId", app.optString("id")); api.put("applicationToken", j.optString("applicationToken")); api.put("applicationPhone", app.optString("phone")); api.put("applicationName", app.optString("name"));
            Ui.toast(MainActivity.this, "Заявка отправлена оператору"); showApplicationPending(); } public void err(String e) { Ui.toast(MainActivity.this, e); } });
        }));
        root.addView(Ui.btn(this, "← Назад ко входу", v -> showLogin()));
        setContentView(Ui.scroll(this, root));
    }

    /**
     * Status is fetched only when the button is tapped. approved may offer a login code, rejected
     * offers a new application, and any other status counts as still under review. box is cleared
     * on every reply, so buttons from an earlier check do not pile up.
     */
    void showApplicationPending() {
        root = Ui.col(this); root.addView(Ui.title(this, "Заявка магазина"));
        root.addView(Ui.text(this, "Магазин: " + api.get("applicationName") + "\nСтатус проверяется у оператора. Покупатели увидят магазин только после одобрения."));
        TextView status = Ui.text(this, "Нажмите «Проверить статус»."); root.addView(status);
        LinearLayout box = Ui.col(this); root.addView(box);
        root.addView(Ui.btn(this, "Проверить статус", v -> api.post("/api/seller/store-application/status", Api.json("id", api.get("applicationId"), "phone", api.get("applicationPhone"), "applicationToken", api.get("applicationToken")), null, new Api.Cb() { public void ok(JSONObject j) {
            box.removeAllViews();
            String st = j.optString("status");
            if ("approved".equals(st)) {
                String code = j.optString("sellerCode");
                // The code counts as absent when it is empty or the literal text null, which
                // optString returns for a JSON null. In that case the text says the store is
                // already connected and no login button is added.
                status.setText("✅ Магазин одобрен оператором! Он уже виден покупателям." + (code != null && !code.isEmpty() && !"null".equals(code) ? "\nКод подключения: " + code : "\nМагазин уже подключён."));
                // Logging in with this code goes through the same owner login as the login screen.
                // Afterwards applicationId is cleared, so the application is no longer treated as
                // pending.
                if (code != null && !code.isEmpty() && !"null".equals(code)) box.addView(Ui.btn(MainActivity.this, "Войти с этим кодом", v2 -> api.post("/api/seller/login", Api.json("code", code), null, new Api.Cb() { public void ok(JSONObject loginJson) { saveLogin(loginJson, true); api.put("applicationId", null); showOrders(); } public void err(String e) { Ui.toast(MainActivity.this, e); } })));
            } else if ("rejected".equals(st)) {
                status.setText("🚫 Заявка отклонена оператором." + (!j.optString("rejectReason").isEmpty() && !"null".equals(j.optString("rejectReason")) ? "\nПричина: " + j.optString("rejectReason") : ""));
                // applicationId is cleared before the form opens, so a restart before a new
                // application goes to login instead of this rejected one.
                box.addView(Ui.btn(MainActivity.this, "Подать новую заявку", v2 -> { api.put("applicationId", null); showAddStore(); }));
            } else status.setText("⏳ Оператор ещё проверяет заявку. Загляните позже.");
        } public void err(String e) { Ui.toast(MainActivity.this, e); } })));
        root.addView(Ui.btn(this, "Техподдержка", v -> Support.show(this, api, "seller", api.get("token"), api.get("applicationName"), api.get("applicationPhone"), null, this::showApplicationPending)));
        root.addView(Ui.btn(this, "← Вход по коду", v -> showLogin()));
        setContentView(Ui.scroll(this, root));
    }

    /**
     * Opening the list registers for push, starts or restarts the poll loop and fetches the orders
     * once. That reply also goes to checkNewOrders, so the alarm state is updated together with
     * the list.
     */
    void showOrders() {
        Push.register(this, "seller");
        ordersScreen = true;
        startAlertLoop();
        root = Ui.col(this);
        root.addView(Ui.title(this, "Заказы: " + api.get("storeName")));
        root.addView(Ui.text(this, (isOwner() ? "Вы владелец магазина." : "Вы работник: " + api.get("workerName")) + "\nВы видите только заказы своего магазина.\n🔔 Новый оплаченный заказ — громкий звонок с вибрацией, пока вы его не откроете. Приложение должно быть открыто."));
        root.addView(Ui.btn(this, "🔔 Проверить звук нового заказа", v -> AlertSound.preview(this)));
        LinearLayout list = Ui.col(this); root.addView(list);
        root.addView(Ui.btn(this, "Обновить", v -> showOrders()));
        root.addView(Ui.btn(this, "Добавить товар по штрихкоду", v -> showAddProduct()));
        root.addView(Ui.btn(this, isOwner() ? "👥 Работники магазина (до 10)" : "👥 Работники магазина", v -> showWorkers()));
        root.addView(Ui.btn(this, "📊 Продажи магазина", v -> Analytics.show(this, api, false, api.get("token"), this::showOrders)));
        root.addView(Ui.btn(this, "🧾 История продаж", v -> showHistory()));
        root.addView(Ui.btn(this, "Техподдержка", v -> Support.show(this, api, "seller", api.get("token"), api.get("storeName"), api.get("storePhone"), null, this::showOrders)));
        // Logout stops polling and sound before clearing the session keys, so no later tick can
        // ring with the old session. It then returns to login.
        root.addView(Ui.btn(this, "Выйти", v -> { stopAlertLoop(); AlertSound.stop(); for (String k : new String[]{"token","storeName","storePhone","isOwner","workerName","fcmToken"}) api.put(k, null); showLogin(); }));
        setContentView(Ui.scroll(this, root));
        api.getArr("/api/seller/orders", api.get("token"), new Api.CbArr() { public void ok(JSONArray arr) {
            checkNewOrders(arr);
            // Rows are cleared only when the reply arrives. Refresh rebuilds the whole screen and
            // fills it again.
            list.removeAllViews();
            if (arr.length() == 0) list.addView(Ui.text(MainActivity.this, "Заказов пока нет"));
            // Each row is a button that opens showOrder with that row's JSON. The courier line is
            // left out when courierName is empty or the literal null.
            for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); list.addView(Ui.btn(MainActivity.this, o.optString("id") + " • " + Ui.statusRu(o.optString("status")) + " • " + o.optInt("total") + " сом" + (o.optBoolean("hasDeliveryPhoto") ? " 📷" : "") + "\n" + Ui.paymentRu(o) + "\nПокупатель: " + Ui.ratingRu(o, "customer") + "\n" + (o.optString("courierName").isEmpty() || "null".equals(o.optString("courierName")) ? "" : "Курьер: " + o.optString("courierName") + " " + Ui.ratingRu(o, "courier") + "\n") + o.optJSONObject("customer").optString("address") + Ui.instructionRu(o), v -> showOrder(o))); }
        } public void err(String e) { Ui.toast(MainActivity.this, e); } });
    }


    // История продаж магазина
    void showHistory() {
        // Leaving for the history screen also stops polling. Polling resumes only through
        // showOrders or onResume.
        ordersScreen = false; stopAlertLoop();
        root = Ui.col(this);
        root.addView(Ui.backBtn(this, "← К заказам", v -> showOrders()));
        root.addView(Ui.title(this, "🧾 История продаж"));
        root.addView(Ui.muted(this, "Все заказы вашего магазина: покупатель, товары, оплата MBank, курьер.", 13.5f));
        LinearLayout box = Ui.col(this); box.addView(Ui.text(this, "Загружаем…")); root.addView(box);
        root.addView(Ui.btn(this, "Обновить", v -> showHistory()));
        setContentView(Ui.scroll(this, root));
        // On error the loading text is replaced by a warning. On success History.render fills the
        // box, using the given text when there are no sales yet.
        api.getObj("/api/seller/history", api.get("token"), new Api.Cb() { public void ok(JSONObject j) { History.render(MainActivity.this, box, j, "seller", "Продаж пока нет. Первый оплаченный заказ появится здесь."); } public void err(String e) { box.removeAllViews(); box.addView(Ui.warn(MainActivity.this, e)); } });
    }

    /**
     * Opening an order adds it to ackedOrders and polls at once, so its alarm stops without
     * waiting for the next 8-second tick. The screen is built from the JSON passed in, and each
     * action that changes the order redraws it from the server's reply.
     */
    void showOrder(JSONObject order) {
        ordersScreen = false;
        ackedOrders.add(order.optString("id"));
        pollNewOrders();
        root = Ui.col(this);
        root.addView(Ui.title(this, "Заказ " + order.optString("id")));
        root.addView(Ui.text(this, "Статус: " + Ui.statusRu(order.optString("status")) + (!order.optString("packedByName").isEmpty() && !"null".equals(order.optString("packedByName")) ? "\nСобирает: " + order.optString("packedByName") : "")));
        root.addView(Ui.text(this, Ui.paymentRu(order)));
        // The delivery fee falls back to 100 when it is missing. The wording depends on
        // promoFreeDelivery.
        root.addView(Ui.text(this, Ui.orderSumsRu(order) + (order.optBoolean("promoFreeDelivery", false) ? "\nАкция: покупатель за доставку не платил, курьеру (" + order.optInt("deliveryFee", 100) + " сом) платит владелец/оператор." : "\nДоставку курьеру (" + order.optInt("deliveryFee", 100) + " сом) оплачивает покупатель через MBank.") + " Курьер получит её на MBank после проверки фото."));
        root.addView(Ui.text(this, "Покупатель: " + order.optJSONObject("customer").optString("name") + " " + order.optJSONObject("customer").optString("phone")));
        root.addView(Ui.text(this, "Адрес: " + order.optJSONObject("customer").optString("address") + Ui.instructionRu(order)));
        root.addView(Ui.text(this, "Покупатель: " + Ui.ratingRu(order, "customer")));
        if ("delivered".equals(order.optString("status"))) {
            // Rating is offered only once the order is delivered. The seller's customer vote and
            // courier vote are posted together, and the returned order redraws the screen.
            Ui.ratingForm(this, root, "Покупатель", "Курьер", Ui.myRating(order, "customer"), Ui.myRating(order, "courier"), (mine, partner) -> {
                JSONObject body = Api.json();
                try { body.put("customerVote", mine); body.put("courierVote", partner); } catch (Exception ignored) {}
                api.post("/api/orders/" + order.optString("id") + "/ratings", body, api.get("token"), new Api.Cb() { public void ok(JSONObject j) { Ui.toast(MainActivity.this, "Спасибо за оценку"); showOrder(j.optJSONObject("order")); } public void err(String e) { Ui.toast(MainActivity.this, e); } });
            });
        }
        if (order.optString("courierName") != null && !order.optString("courierName").isEmpty() && !"null".equals(order.optString("courierName"))) root.addView(Ui.text(this, "Курьер: " + order.optString("courierName") + " " + Ui.ratingRu(order, "courier")));
        String courierPhone = order.optString("courierPhone");
        // Courier contact appears only while the status is accepted or picked_up and a real phone
        // is present, meaning neither empty nor the literal null.
        if (courierPhone != null && !courierPhone.isEmpty() && !"null".equals(courierPhone) && ("accepted".equals(order.optString("status")) || "picked_up".equals(order.optString("status")))) {
            root.addView(Ui.text(this, "📞 Телефон курьера: " + courierPhone));
            root.addView(Ui.btn(this, "📞 Позвонить курьеру", v -> {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call. The catch shows a toast when no app can handle it.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + courierPhone)));
                } catch (Exception e) {
                    Ui.toast(this, "Не удалось открыть звонок");
                }
            }));
            root.addView(Ui.btn(this, "💬 Написать SMS курьеру", v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + courierPhone)));
                } catch (Exception e) {
                    Ui.toast(this, "Не удалось открыть SMS");
                }
            }));
        }
        // Refreshes by fetching the whole seller order list again and picking this id. If the
        // order is no longer listed, a toast is shown and the current screen stays.
        root.addView(Ui.btn(this, "Обновить заказ", v -> api.getArr("/api/seller/orders", api.get("token"), new Api.CbArr() { public void ok(JSONArray arr) { for (int i = 0; i < arr.length(); i++) { JSONObject x = arr.optJSONObject(i); if (order.optString("id").equals(x.optString("id"))) { showOrder(x); return; } } Ui.toast(MainActivity.this, "Заказ не найден"); } public void err(String e) { Ui.toast(MainActivity.this, e); } })));
        Ui.deliveryPhoto(this, root, api, order, api.get("token"));

        // A missing items array is treated as empty. That gives totals of 0 of 0 and keeps Ready
        // disabled.
        final JSONArray items = order.optJSONArray("items") == null ? new JSONArray() : order.optJSONArray("items");
        final String st = order.optString("status");
        // Packing changes are allowed only in status new or packing. In other statuses the
        // checkboxes are shown disabled, and the scan and Ready controls are left out.
        final boolean canEdit = "new".equals(st) || "packing".equals(st);
        int packedTotal = 0, totalQty = 0;
        // packedQty is capped at qty for each item, so over-packing one item cannot make up for
        // another. An item with qty 2 and packed 3 plus one with qty 1 and packed 0 gives 2 of 3,
        // not 3 of 3.
        for (int i = 0; i < items.length(); i++) { JSONObject it = items.optJSONObject(i); packedTotal += Math.min(it.optInt("packedQty"), it.optInt("qty")); totalQty += it.optInt("qty"); }
        // totalQty > 0 stops an order with no items from counting as fully packed.
        final boolean allPacked = totalQty > 0 && packedTotal >= totalQty;

        root.addView(Ui.bold(this, "Собрано: " + packedTotal + " из " + totalQty, 18));
        if (canEdit) root.addView(Ui.text(this, "Нажимайте на товар целиком, чтобы поставить или снять галочку. Можно и сканировать штрихкод ниже."));
        for (int i = 0; i < items.length(); i++) {
            final int idx = i;
            JSONObject it = items.optJSONObject(i);
            // An item counts as packed once packedQty reaches qty. Packed rows get the darker
            // background and a check mark before the name.
            boolean packed = it.optInt("packedQty") >= it.optInt("qty");
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Ui.rounded(packed ? Color.rgb(232,232,232) : Color.rgb(246,246,246), Ui.dp(this,12)));
            row.setPadding(Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,12), Ui.dp(this,12));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(0,0,0, Ui.dp(this,8));
            row.setLayoutParams(rlp);

            CheckBox cb = new CheckBox(this);
            cb.setChecked(packed);
            cb.setEnabled(canEdit);
            cb.setScaleX(1.5f); cb.setScaleY(1.5f);
            row.addView(cb);

            TextView txt = Ui.text(this, (packed ? "✅ " : "") + it.optString("name") + "\nсобрано " + it.optInt("packedQty") + "/" + it.optInt("qty") + "  (штрихкод " + it.optString("barcode") + ")");
            txt.setTextSize(17f);
            // Zero width with weight 1 lets the text take the rest of the row beside the checkbox.
            row.addView(txt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            if (canEdit) {
                // The state at draw time is captured, and the toggle always asks for the opposite.
                // The screen is redrawn from the reply, so the next tap sees the updated state.
                final boolean curPacked = packed;
                View.OnClickListener toggle = v -> {
                    // scanBusy is shared with the barcode scan, so only one pack or scan request
                    // is in flight at a time. Taps made while busy are ignored.
                    if (scanBusy) return; scanBusy = true; cb.setEnabled(false);
                    JSONObject body = Api.json("index", idx, "packed", !curPacked);
                    // On error the checkbox is set back to its old state, because a tap on the
                    // checkbox itself has already flipped it, and then re-enabled.
                    api.post("/api/seller/orders/" + order.optString("id") + "/pack-item", body, api.get("token"), new Api.Cb() { public void ok(JSONObject j) { scanBusy = false; JSONObject o = j.optJSONObject("order"); Ui.toast(MainActivity.this, "Собрано: " + j.optInt("collectedQty") + " из " + j.optInt("totalQty") + (j.optBoolean("allPacked") ? " — всё собрано!" : "")); if (o != null) showOrder(o); } public void err(String e) { scanBusy = false; cb.setChecked(curPacked); cb.setEnabled(true); Ui.toast(MainActivity.this, e); } });
                };
                // The same listener on the row, the checkbox and the text lets a tap anywhere on
                // the item toggle it.
                row.setOnClickListener(toggle);
                cb.setOnClickListener(toggle);
                txt.setOnClickListener(toggle);
            }
            root.addView(row);
        }

        if (canEdit) {
            root.addView(Ui.text(this, "Сканируйте товары при сборке. Bluetooth-сканер работает как клавиатура: нажмите в поле ниже и сканируйте. Камера: кнопка «Сканировать камерой» (нужно приложение сканера)."));
            EditText barcodeInput = Ui.field(this, "Например: 4601234567890"); barcodeInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); Ui.addLabeled(this, root, "Штрихкод", barcodeInput);
            // Kept in fields so that onActivityResult can put a camera result into this field and
            // run the same scan. They are set again each time an editable order screen is built.
            scanField = barcodeInput;
            final Runnable doScan = () -> {
                // Does nothing for blank input or while a pack or scan request is pending.
                if (scanBusy) return;
                String code = barcodeInput.getText().toString().trim();
                if (code.isEmpty()) return;
                scanBusy = true;
                api.post("/api/seller/orders/" + order.optString("id") + "/scan", Api.json("barcode", code), api.get("token"), new Api.Cb() { public void ok(JSONObject j) { scanBusy = false; Ui.toast(MainActivity.this, "Собрано: " + j.optString("scanned") + (j.optBoolean("allPacked") ? " — всё собрано!" : "")); JSONObject o = j.optJSONObject("order"); if (o != null) showOrder(o); } public void err(String e) { scanBusy = false; Ui.toast(MainActivity.this, e); } });
            };
            scanAction = doScan;
            // Pressing the keyboard's Done action submits the typed or scanned code without a
            // button tap.
            barcodeInput.setOnEditorActionListener((v, actionId, ev) -> { if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) { doScan.run(); return true; } return false; });
            root.addView(Ui.btn(this, "Отметить штрихкод", v -> doScan.run()));
            // Request code 1 is the one onActivityResult checks. PRODUCT_MODE is passed to the
            // external scanner app, and when no such app exists the toast offers the other ways to
            // enter a code.
            root.addView(Ui.btn(this, "Сканировать камерой", v -> { try { Intent intent = new Intent("com.google.zxing.client.android.SCAN"); intent.putExtra("SCAN_MODE", "PRODUCT_MODE"); startActivityForResult(intent, 1); } catch (Exception e) { Ui.toast(this, "Приложение сканера не установлено. Используйте Bluetooth-сканер или введите код вручную."); } }));
            // The label shows the packed count either way. The reply to ready is used as the order
            // itself and redraws the screen.
            Button ready = Ui.btn(this, allPacked ? "Готово — заказ собран (" + packedTotal + "/" + totalQty + ")" : "Готово — сначала соберите всё (" + packedTotal + "/" + totalQty + ")", v -> api.post("/api/seller/orders/" + order.optString("id") + "/ready", Api.json(), api.get("token"), new Api.Cb() { public void ok(JSONObject j) { Ui.toast(MainActivity.this, "Заказ готов. Курьеры видят его."); showOrder(j); } public void err(String e) { Ui.toast(MainActivity.this, e); } }));
            // Ready stays disabled and greyed until every unit is packed.
            ready.setEnabled(allPacked);
            if (!allPacked) ready.setBackground(Ui.rounded(Color.rgb(190,190,190), Ui.dp(this,8)));
            root.addView(ready);
        }

        if ("ready".equals(st)) root.addView(Ui.warn(this, "✅ Заказ собран и готов. Ждём курьера: курьеры рядом (до 3 км) видят заказ. Нажмите «Обновить заказ», когда курьер примет."));
        if ("accepted".equals(st)) {
            // A timestamp counts as set only when it is non-empty and not the literal null.
            boolean handedOver = !order.optString("sellerHandoverAt").isEmpty() && !"null".equals(order.optString("sellerHandoverAt"));
            boolean courierPickedUp = !order.optString("courierPickupAt").isEmpty() && !"null".equals(order.optString("courierPickupAt"));
            if (!handedOver) {
                root.addView(Ui.warn(this, courierPickedUp ? "Курьер уже подтвердил получение. Нажмите «Передать курьеру»." : "Курьер принял заказ и едет в магазин. Когда отдадите пакеты — нажмите «Передать курьеру». Курьер тоже подтвердит получение."));
                // The handover reply is the order. A status of picked_up means the courier had
                // already confirmed receipt; otherwise the screen waits for the courier to
                // confirm.
                root.addView(Ui.btn(this, "📦 Передать курьеру", v -> api.post("/api/seller/orders/" + order.optString("id") + "/handover", Api.json(), api.get("token"), new Api.Cb() { public void ok(JSONObject j) { Ui.toast(MainActivity.this, "picked_up".equals(j.optString("status")) ? "Передано. Курьер везёт заказ." : "Вы передали. Ждём подтверждение курьера."); showOrder(j); } public void err(String e) { Ui.toast(MainActivity.this, e); } })));
            } else root.addView(Ui.warn(this, "✅ Вы передали пакеты. Ждём, пока курьер нажмёт «Получил пакеты от магазина». Потом заказ будет в доставке."));
        }
        if ("picked_up".equals(st)) root.addView(Ui.warn(this, "🚴 Курьер забрал пакеты и везёт заказ покупателю."));
        root.addView(Ui.btn(this, "← К заказам", v -> showOrders()));
        setContentView(Ui.scroll(this, root));
    }

    EditText scanField = null;
    Runnable scanAction = null;
    /**
     * Guards pack and scan requests. Every success and error callback sets it back to false.
     */
    boolean scanBusy = false;
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1 with RESULT_OK and data are used. The code then goes
        // through scanAction exactly like a typed barcode.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("SCAN_RESULT");
            if (code != null && scanField != null) { scanField.setText(code); if (scanAction != null) scanAction.run(); }
        }
    }

    /**
     * Looks up a barcode to prefill name, category, price and photo, then saves the product with
     * the price the seller enters.
     */
    void showAddProduct() {
        ordersScreen = false;
        root = Ui.col(this);
        root.addView(Ui.title(this, "Товар по штрихкоду"));
        root.addView(Ui.text(this, "Отсканируйте штрихкод: название и фото подтянутся сами (каталог Tezal и открытая база Open Food Facts). Вам ввести только цену."));
        EditText barcode = Ui.field(this, "Например: 4601234567890"); EditText name = Ui.field(this, "Например: Молоко 1л"); EditText price = Ui.field(this, "Например: 85"); EditText cat = Ui.field(this, "Например: Молочные");
        final TextView found = Ui.text(this, ""); found.setVisibility(View.GONE);
        final ImageView photo = new ImageView(this); photo.setAdjustViewBounds(true); photo.setMaxHeight(Ui.dp(this, 300)); photo.setVisibility(View.GONE);
        barcode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); price.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        Ui.addLabeled(this, root, "Штрихкод", barcode);
        root.addView(photo); root.addView(found);
        Ui.addLabeled(this, root, "Название (если не подтянулось)", name);
        Ui.addLabeled(this, root, "Цена, сом", price); Ui.addLabeled(this, root, "Категория", cat);
        Runnable lookup = () -> {
            String code = barcode.getText().toString().trim();
            if (code.isEmpty()) return;
            found.setText("Ищу товар по штрихкоду…"); found.setVisibility(View.VISIBLE);
            // The barcode is URL-encoded into the path.
            api.getObj("/api/products/barcode/" + Uri.encode(code), api.get("token"), new Api.Cb() { public void ok(JSONObject j) {
                // If the field changed while the request was pending, this reply is dropped, so it
                // cannot overwrite the data for a newer code.
                if (!code.equals(barcode.getText().toString().trim())) return;
                name.setText(j.optString("name")); cat.setText(j.optString("category"));
                // A price of 0 or none clears the field and moves focus to it for entry.
                if (j.optInt("price") > 0) price.setText(String.valueOf(j.optInt("price"))); else { price.setText(""); price.requestFocus(); }
                String txt = j.optString("name");
                if (!j.optString("brand").isEmpty()) txt += "\nБренд: " + j.optString("brand");
                if (!j.optString("quantity").isEmpty()) txt += " · " + j.optString("quantity");
                txt += "\nВведите только цену и нажмите «Сохранить товар».";
                found.setText(txt);
                String imageUrl = j.optString("imageUrl");
                // Only https image URLs are fetched. Any other value hides the photo.
                if (imageUrl.startsWith("https://")) api.getImageUrl(imageUrl, new Api.CbBytes() {
                    public void ok(byte[] bytes) { photo.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)); photo.setVisibility(View.VISIBLE); }
                    public void err(String e) { photo.setVisibility(View.GONE); }
                });
                else photo.setVisibility(View.GONE);
            } public void err(String e) { found.setText(e); photo.setVisibility(View.GONE); } });
        };
        barcode.setOnEditorActionListener((v, actionId, ev) -> { if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) { lookup.run(); return true; } return false; });
        root.addView(Ui.btn(this, "Найти название по штрихкоду", v -> lookup.run()));
        root.addView(Ui.btn(this, "Сохранить товар", v -> {
            // A blank or non-numeric price and any value outside 1 to 1000000 all get the same
            // toast. For example, 0 and 1000001 are rejected and 85 passes.
            int enteredPrice; try { enteredPrice = Integer.parseInt(price.getText().toString().trim()); } catch (Exception e) { Ui.toast(this, "Введите цену больше 0"); return; }
            if (enteredPrice <= 0 || enteredPrice > 1000000) { Ui.toast(this, "Введите цену больше 0"); return; }
            if (barcode.getText().toString().trim().isEmpty()) { Ui.toast(this, "Введите штрихкод"); return; }
            JSONObject body = Api.json("barcode", barcode.getText().toString().trim(), "name", name.getText().toString().trim(), "category", cat.getText().toString().trim(), "price", enteredPrice);
            // After a successful save the app returns to the order list.
            api.post("/api/seller/products", body, api.get("token"), new Api.Cb() { public void ok(JSONObject j) { Ui.toast(MainActivity.this, "Сохранено: " + j.optString("name")); showOrders(); } public void err(String e) { Ui.toast(MainActivity.this, e); } });
        }));
        root.addView(Ui.btn(this, "← Назад", v -> showOrders()));
        setContentView(Ui.scroll(this, root));
    }
}
