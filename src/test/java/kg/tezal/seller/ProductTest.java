/*
 * Covers the add-product screen, sales analytics, sales history, support chat and the notification
 * setup at start. lookup types a code into the barcode field and asks for its catalog entry. The
 * product tests then check which fields that fills and which inputs saving refuses. The other
 * tests change server data with call and check what the screens show.
 */
package kg.tezal.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;

public class ProductTest extends AppTest {
    void lookup(String code) { type("Например: 4601234567890", code, 0); click("Найти название по штрихкоду"); }

    /**
     * A found barcode fills the name, category and price. Prices 0 and 1000001 both get the price
     * toast, a blank barcode gets its own toast, and a valid save goes back to the orders list.
     */
    @Test public void lookupFillsTheProductAndSaveRefusesBadPriceOrBarcodeThenReturnsToOrders() {
        loginOwner();
        click("Добавить товар по штрихкоду");
        lookup("4601234567890");
        until(() -> shown("Молоко 1л\nБренд: Ак-Суу · 1 л"));
        assertEquals("Молоко 1л", text("Например: Молоко 1л"));
        assertEquals("Молочные", text("Например: Молочные"));
        assertEquals("85", text("Например: 85"));
        for (String bad : new String[]{"0", "1000001"}) { type("Например: 85", bad, 0); click("Сохранить товар"); assertTrue(toasted("Введите цену больше 0")); clearToasts(); }
        type("Например: 85", "90", 0); type("Например: 4601234567890", " ", 0);
        click("Сохранить товар");
        assertTrue(toasted("Введите штрихкод"));
        type("Например: 4601234567890", "4601234567890", 0);
        click("Сохранить товар");
        until(() -> shown("Заказы: Компот"));
        assertTrue(toasted("Сохранено: Молоко 1л"));
    }

    @Test public void unknownCodeShowsTheServersTextAndAnOlderReplyIsDropped() {
        loginOwner();
        click("Добавить товар по штрихкоду");
        lookup("1234");
        until(() -> shown("Товар не найден в каталоге. Введите название вручную."));
        // The field changes before settle lets the 4601234567890 reply arrive, and the name stays
        // empty, so a reply for a code no longer in the field is ignored.
        lookup("4601234567890");
        type("Например: 4601234567890", "4607001234567", 0);
        settle();
        assertEquals("", text("Например: Молоко 1л"));
        // The next lookup sets the name and leaves the price empty, so the 50 typed by hand is
        // gone.
        type("Например: 85", "50", 0);
        lookup("4870001112223");
        until(() -> text("Например: Молоко 1л").equals("Вода 0.5л"));
        assertEquals("", text("Например: 85"));
    }

    @Test public void analyticsCountsThePaidOrdersAndGoesBack() throws Exception {
        loginOwner();
        click("📊 Продажи магазина");
        // Each expected average check equals revenue over paid orders rounded to the nearest som:
        // 1035/7≈147.9 shows 148, and after order 1007 is marked paid, 1095/8≈136.9 shows 137.
        until(() -> shown("Оплаченных заказов: 7\nВыручка: 1035 сом\nСредний чек: 148 сом"));
        call("/operator/orders", new JSONObject().put("id", 1007).put("payment", new JSONObject().put("status", "paid")));
        click("Обновить");
        until(() -> shown("Оплаченных заказов: 8\nВыручка: 1095 сом\nСредний чек: 137 сом"));
        assertTrue(shown("Хлеб белый — 11 шт · 330 сом"));
        click("← К заказам");
        until(() -> shown("Заказы: Компот"));
    }

    @Test public void historyShowsEachOrderOrTheEmptyText() throws Exception {
        loginOwner();
        click("🧾 История продаж");
        until(() -> shown("Заказ 1001 · Доставлен · 2026-12-20 09:00"));
        assertTrue(shown("Покупатель: Айгуль +996 555 100 200\n• Молоко 1л × 2\n• Хлеб белый × 1\n💳 Оплачено через MBank\nКурьер: Бекзат\nИтого: 300 сом"));
        assertTrue(shown("Покупатель: Бакыт +996 555 300 400\n• Хлеб белый × 2\n⏳ Ждём оплату через MBank\nИтого: 160 сом"));
        click("← К заказам"); click("Выйти");
        // A new store is created through the application API and approved. Its sellerCode logs in
        // as the owner of a store with no orders, which shows the empty-history text.
        String id = call("/api/seller/store-application", new JSONObject().put("name", "Улар").put("address", "улица Осмонова 17").put("phone", "+996 700 999 888")).getJSONObject("store").getString("id");
        type("Например: 123456", call("/operator/applications/" + id + "/approve", new JSONObject()).getString("sellerCode"), 0);
        click("Войти как владелец");
        until(() -> shown("Заказы: Улар"));
        click("🧾 История продаж");
        until(() -> shown("Продаж пока нет. Первый оплаченный заказ появится здесь."));
    }

    @Test public void supportSendsFromLoginAndOrdersAndShowsTheOperatorsReply() throws Exception {
        start();
        click("Техподдержка");
        click("Отправить");
        until(() -> toasted("Напишите сообщение"));
        // Sending with no text is refused. Once a message is sent, it shows as "Вы: ..." and the
        // field is cleared.
        type("Например: +996 700 123 456", "+996 700 999 888", 0); type("Ваше сообщение", "Не могу войти", 0);
        click("Отправить");
        until(() -> shown("Вы: Не могу войти"));
        assertEquals("", text("Ваше сообщение"));
        // The operator replies to the phone without spaces, and the reply still reaches the chat
        // that was sent from the spaced form.
        call("/operator/support/reply", new JSONObject().put("phone", "+996700999888").put("text", "Код выслан"));
        click("Обновить переписку");
        until(() -> shown("🎧 Оператор: Код выслан"));
        // Back returns to whichever screen opened support: login before signing in, and orders
        // after.
        click("← Назад");
        assertTrue(shown("Войти как владелец"));
        type("Например: 123456", OWNER_CODE, 0); click("Войти как владелец");
        until(() -> shown("Заказы: Компот"));
        click("Техподдержка");
        type("Ваше сообщение", "Где курьер?", 0); click("Отправить");
        until(() -> shown("Вы: Где курьер?"));
        click("← Назад");
        until(() -> shown("Заказы: Компот"));
    }

    @Test public void startMakesTheChannelAsksForNotificationsAndKeepsTheToken() {
        start();
        // At start the app creates the "orders" channel, asks for POST_NOTIFICATIONS with request
        // code 78 and stores the FirebaseMessaging token, which is minted with a "device-" prefix.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("orders"));
        assertEquals(78, shadowOf(app).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        until(() -> app.api.get("fcmToken") != null && app.api.get("fcmToken").startsWith("device-"));
    }
}
