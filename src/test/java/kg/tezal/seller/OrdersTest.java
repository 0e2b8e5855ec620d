/*
 * Exercises the orders list and a single order's screen: listing and refresh, the new-order alarm,
 * packing by tap, typed or camera barcode, handover to the courier, and rating a delivered order.
 * Orders are added or changed on the server with call to /operator/orders, and then the test
 * refreshes or runs the main looper. order and item build the JSON those calls send, tick moves
 * the clock on, and open taps a list row and waits for the packing counter.
 */
package kg.tezal.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class OrdersTest extends AppTest {
    /**
     * Builds a new order with total 100 and a fixed customer, so only the id, payment status and
     * items vary.
     */
    static JSONObject order(int id, String pay, JSONArray items) throws Exception {
        return new JSONObject().put("id", id).put("status", "new").put("payment", new JSONObject().put("status", pay)).put("total", 100).put("items", items)
                .put("customer", new JSONObject().put("name", "Гуля").put("phone", "+996 555 111 222").put("address", "улица Токтогула 1"));
    }
    static JSONObject item(String name, int qty, int packed, String barcode) throws Exception { return new JSONObject().put("name", name).put("qty", qty).put("packedQty", packed).put("barcode", barcode); }
    /**
     * Idles the main looper for eight seconds so that main-thread work posted with up to that much
     * delay runs, then settles before the next check.
     */
    void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); settle(); }
    /**
     * Returns only after the packing counter is shown, so callers can assert on the order screen
     * at once.
     */
    void open(String row) { until(() -> shown(row)); click(row); until(() -> shown("Собрано:")); }

    @Test public void ordersListShowsEachOrderAndRefreshFetchesNewOnes() throws Exception {
        loginOwner();
        until(() -> shown("1008 • Новый"));
        assertTrue(shown("1007 • Новый • 160 сом\n⏳ Ждём оплату через MBank"));
        assertTrue(shown("Курьер: Азамат оценок нет\nулица Раззакова 8"));
        assertTrue(shown("1001 • Доставлен • 300 сом 📷\n💳 Оплачено через MBank\nПокупатель: 👍 4 · 👎 0\nКурьер: Бекзат 👍 7 · 👎 1"));
        assertTrue(shown("улица Ленина 5, кв. 12\nУказание покупателя: Позвонить у двери"));
        // The pending order pushed to the server appears after Обновить is clicked.
        call("/operator/orders", order(3001, "pending", new JSONArray()));
        click("Обновить");
        until(() -> shown("3001 • Новый • 100 сом"));
    }

    @Test public void alarmRingsOnlyForANewPaidUnopenedOrderWhileResumed() throws Exception {
        loginOwner();
        until(this::ringing);
        open("1008 • Новый");
        until(() -> !ringing());
        click("← К заказам");
        // A new order that is still pending must not ring, even after a tick.
        call("/operator/orders", order(3001, "pending", new JSONArray()));
        tick();
        assertFalse(ringing());
        // Once the same order is marked paid it rings after a tick. Pausing silences it, it stays
        // silent through a tick, and resume starts it again.
        call("/operator/orders", new JSONObject().put("id", 3001).put("payment", new JSONObject().put("status", "paid")));
        tick();
        until(this::ringing);
        controller.pause();
        assertFalse(ringing());
        tick();
        assertFalse(ringing());
        controller.resume();
        until(this::ringing);
        // Logging out stops the alarm, and a later tick does not restart it.
        click("Выйти");
        assertFalse(ringing());
        tick();
        assertFalse(ringing());
    }

    @Test public void previewRingsOnceForAMoment() {
        loginOwner();
        open("1008 • Новый"); click("← К заказам");
        until(() -> !ringing());
        click("🔔 Проверить звук нового заказа");
        assertTrue(ringing());
        // The preview has stopped within two seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ringing());
    }

    @Test public void packingByTapTypedBarcodeAndDoneThenReady() {
        loginOwner();
        open("1008 • Новый");
        // Order 1008 holds 3 units, so Готово stays disabled at 0/3. Tapping Молоко 1л (qty 2)
        // marks both units at once, 0 to 2, and a second tap clears it back to 0. Each barcode
        // entry adds one unit, 0 to 1 to 2, and tapping Хлеб белый then reaches 3 of 3.
        assertTrue(shown("Собрано: 0 из 3"));
        assertFalse(view("Готово — сначала соберите всё (0/3)").isEnabled());
        click("Молоко 1л");
        until(() -> shown("Собрано: 2 из 3"));
        assertTrue(toasted("Собрано: 2 из 3"));
        assertTrue(shown("Статус: Собирается\nСобирает: Владелец"));
        assertTrue(shown("✅ Молоко 1л\nсобрано 2/2"));
        click("Молоко 1л");
        until(() -> shown("Собрано: 0 из 3"));
        type("Например: 4601234567890", "4601234567890", 0); click("Отметить штрихкод");
        until(() -> shown("Собрано: 1 из 3"));
        assertTrue(toasted("Собрано: Молоко 1л"));
        // The keyboard's Done action submits the barcode the same way as the button.
        type("Например: 4601234567890", "4601234567890", 0); field("Например: 4601234567890", 0).onEditorAction(EditorInfo.IME_ACTION_DONE);
        until(() -> shown("Собрано: 2 из 3"));
        click("Хлеб белый");
        until(() -> toasted("Собрано: 3 из 3 — всё собрано!"));
        assertTrue(view("Готово — заказ собран (3/3)").isEnabled());
        click("Готово — заказ собран");
        until(() -> shown("Статус: Готов, ждёт курьера"));
        assertTrue(toasted("Заказ готов. Курьеры видят его."));
        // Once the order is ready, the barcode form is gone.
        assertFalse(shown("Отметить штрихкод"));
    }

    @Test public void scanRefusalsAndCameraResult() {
        loginOwner();
        open("1006 • Собирается");
        // Order 1006 starts at 2 of 3. A code that is not in the order and a code for an item that
        // is already complete are both refused, and the count stays the same.
        type("Например: 4601234567890", "4870001112223", 0); click("Отметить штрихкод");
        until(() -> toasted("Штрихкод 4870001112223 не из этого заказа"));
        type("Например: 4601234567890", "4601234567890", 0); click("Отметить штрихкод");
        until(() -> toasted("Этот товар уже собран полностью"));
        assertTrue(shown("Собрано: 2 из 3"));
        click("Сканировать камерой");
        // The camera button starts the zxing SCAN intent for a result with request code 1. A
        // SCAN_RESULT returned through receiveResult is counted like a typed code and packs the
        // last unit.
        ShadowActivity.IntentForResult scan = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(1, scan.requestCode);
        shadowOf(app).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4607001234567"));
        until(() -> toasted("Собрано: Хлеб белый — всё собрано!"));
        assertTrue(view("Готово — заказ собран (3/3)").isEnabled());
    }

    @Test public void packedQtyAboveQtyDoesNotMakeUpForAnotherItem() throws Exception {
        // Сок has packedQty 3 against qty 2, and Чай has 0 of 1. The counter shows 2 of 3 because
        // each item counts at most its qty, min(3,2)+min(0,1)=2, so the surplus does not cover
        // Чай.
        call("/operator/orders", order(3001, "paid", new JSONArray().put(item("Сок", 2, 3, "111")).put(item("Чай", 1, 0, "222"))));
        loginOwner();
        open("3001 • Новый");
        assertTrue(shown("Собрано: 2 из 3"));
        assertFalse(view("Готово — сначала соберите всё (2/3)").isEnabled());
    }

    @Test public void handoverBothWaysRefreshAndCourierContact() throws Exception {
        loginOwner();
        open("1004 • Курьер принял");
        // The call and SMS buttons start ACTION_DIAL and an sms: intent with the courier's phone
        // as written, spaces included.
        click("📞 Позвонить курьеру");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+996 777 123 456", dial.getDataString());
        click("💬 Написать SMS курьеру");
        assertEquals("sms:+996 777 123 456", shadowOf(app).getNextStartedActivity().getDataString());
        click("📦 Передать курьеру");
        until(() -> shown("✅ Вы передали пакеты."));
        assertTrue(toasted("Вы передали. Ждём подтверждение курьера."));
        click("← К заказам");
        // For 1003 the courier has already confirmed, so the owner's handover moves it straight to
        // Курьер везёт. For 1004 the handover waits for the courier.
        open("1003 • Курьер принял");
        assertTrue(shown("Курьер уже подтвердил получение."));
        click("📦 Передать курьеру");
        until(() -> shown("Статус: Курьер везёт"));
        assertTrue(toasted("Передано. Курьер везёт заказ."));
        click("← К заказам");
        open("1005 • Готов, ждёт курьера");
        // The server-side change to accepted with a courier shows up after Обновить заказ.
        call("/operator/orders", new JSONObject().put("id", 1005).put("status", "accepted").put("courierName", "Бекзат").put("courierPhone", "+996 777 654 321"));
        click("Обновить заказ");
        until(() -> shown("Статус: Курьер принял"));
        assertTrue(shown("📞 Телефон курьера: +996 777 654 321"));
    }

    @Test public void deliveredOrderShowsItsPhotoAndTakesRatings() {
        loginOwner();
        open("1001 • Доставлен");
        click("📷 Фото доставки");
        ImageView photo = null;
        // Looks for the photo among root's direct children, and the last ImageView found wins.
        for (int i = 0; i < app.root.getChildCount(); i++) if (app.root.getChildAt(i) instanceof ImageView) photo = (ImageView) app.root.getChildAt(i);
        assertNotNull(photo);
        // Copied to a new local because photo is reassigned in the loop, and a lambda can capture
        // only an effectively final local.
        ImageView shown = photo;
        until(() -> shown.getVisibility() == View.VISIBLE && shown.getDrawable() != null);
        click("👍");
        // There are two 👎 buttons, and skip(1) takes the second. The final counts show it is the
        // courier's: the customer's 👍 goes from 4 to 5 and the courier's 👎 from 1 to 2.
        views().stream().filter(t -> t.getText().toString().equals("👎")).skip(1).findFirst().get().performClick();
        click("Отправить оценку");
        until(() -> toasted("Спасибо за оценку"));
        until(() -> shown("Покупатель: 👍 5 · 👎 0") && shown("Курьер: Бекзат 👍 7 · 👎 2"));
    }
}
