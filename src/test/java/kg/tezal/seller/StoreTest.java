/*
 * Follows a new store's application from submission, through the operator's approve or reject, to
 * owner login, and also covers the location button and the owner's worker list. fillApplication
 * fills every application field and submits it. checkStatus taps the status button and waits for
 * the given text. Operator decisions are made directly with call against
 * /operator/applications/{id}, using the applicationId the app stored, and app.api is read to
 * check what the app kept.
 */
package kg.tezal.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class StoreTest extends AppTest {
    void fillApplication(String name, String lat, String lng) {
        type("Например: Компот", name, 0); type("Например: улица Осмонова 17", "улица Осмонова 17", 0);
        type("Например: +996 700 123 456", "+996 700 999 888", 0); type("Например: 40.52830", lat, 0); type("Например: 72.79850", lng, 0);
        click("Отправить заявку оператору");
    }
    void checkStatus(String text) { click("Проверить статус"); until(() -> shown(text)); }

    @Test public void applicationGoesFromPendingToApprovedThenUsedCode() throws Exception {
        start();
        click("+ Добавить свой магазин");
        // A latitude that is not a number is refused with the coordinates toast, while comma
        // decimals such as 40,52830 are accepted.
        fillApplication("Ромашка", "сорок", "72.79850");
        assertTrue(toasted("Проверьте координаты lat/lng"));
        fillApplication("Ромашка", "40,52830", "72,79850");
        until(() -> shown("Магазин: Ромашка"));
        assertTrue(toasted("Заявка отправлена оператору"));
        checkStatus("⏳ Оператор ещё проверяет заявку");
        // Support opened from the status screen is prefilled with the application's store name and
        // phone.
        click("Техподдержка");
        assertEquals("Ромашка", text("Например: Компот"));
        assertEquals("+996 700 999 888", text("Например: +996 700 123 456"));
        click("← Назад");
        assertTrue(shown("Магазин: Ромашка"));
        // Approving returns the sellerCode that the status screen then shows. Once the code has
        // been used to log in, the status reports the store as connected and hides the
        // login-with-code button.
        String code = call("/operator/applications/" + app.api.get("applicationId") + "/approve", new JSONObject()).getString("sellerCode");
        start();
        checkStatus("Код подключения: " + code);
        click("← Вход по коду");
        type("Например: 123456", code, 0); click("Войти как владелец");
        until(() -> shown("Заказы: Ромашка"));
        click("Выйти");
        start();
        checkStatus("Магазин уже подключён.");
        assertFalse(shown("Войти с этим кодом"));
    }

    @Test public void rejectedApplicationShowsTheReasonAndANewOneLogsInWithItsCode() throws Exception {
        start();
        click("+ Добавить свой магазин");
        // Blank coordinates are accepted.
        fillApplication("Улар", "", "");
        until(() -> shown("Магазин: Улар"));
        call("/operator/applications/" + app.api.get("applicationId") + "/reject", new JSONObject().put("reason", "Нет такого адреса"));
        checkStatus("Причина: Нет такого адреса");
        // A new application forgets the old applicationId, and logging in with the approved code
        // clears the new one as well.
        click("Подать новую заявку");
        assertNull(app.api.get("applicationId"));
        fillApplication("Улар", "", "");
        until(() -> shown("Магазин: Улар"));
        call("/operator/applications/" + app.api.get("applicationId") + "/approve", new JSONObject());
        checkStatus("Войти с этим кодом");
        click("Войти с этим кодом");
        until(() -> shown("Заказы: Улар"));
        assertNull(app.api.get("applicationId"));
    }

    @Test public void myLocationAsksForPermissionThenFillsTheCoordinates() {
        start();
        click("+ Добавить свой магазин");
        click("📍 Моя локация");
        // The first tap asks for location with request code 77. The grant is fed back by calling
        // onRequestPermissionsResult directly, and the app then asks for a second tap.
        assertEquals(77, shadowOf(app).getLastRequestedPermission().requestCode);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.onRequestPermissionsResult(77, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(toasted("Локация разрешена. Нажмите «Моя локация» ещё раз."));
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        // With both providers off, the app reports location unavailable. With GPS on, the
        // simulated fix 40.528301, 72.798504 is shown and filled in to five decimals, as 40.52830
        // and 72.79850.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false); lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click("📍 Моя локация");
        assertTrue(toasted("Локация недоступна. Включите GPS и попробуйте ещё раз."));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click("📍 Моя локация");
        Location fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(40.528301); fix.setLongitude(72.798504);
        lm.simulateLocation(fix);
        until(() -> toasted("Локация: 40.52830, 72.79850"));
        assertEquals("40.52830", text("Например: 40.52830"));
        assertEquals("72.79850", text("Например: 72.79850"));
    }

    @Test public void ownerAddsAndRemovesWorkersUpToTenAndARemovedWorkerMustLogInAgain() throws Exception {
        loginOwner();
        // The owner token is kept so that workers can be added and removed through the API
        // directly.
        String owner = app.api.get("token");
        click("👥 Работники магазина");
        until(() -> shown("Работников: 1 из 10") && shown("👤 Эрмек · +996 700 333 444"));
        click("+ Добавить работника");
        // Adding a worker with an empty name and phone is refused.
        until(() -> toasted("Укажите имя и телефон работника"));
        type("Например: Эрмек", "Айбек", 0); type("Например: +996 700 123 456", "+996 700 555 666", 0);
        click("+ Добавить работника");
        until(() -> shown("Работников: 2 из 10"));
        // Pulls the digits after "Код работника: " out of the view's text. (?s) lets .* span line
        // breaks, so the whole text is replaced by the code alone.
        String code = view("Код работника: ").getText().toString().replaceAll("(?s).*Код работника: (\\d+).*", "$1");
        assertTrue(call("/api/seller/worker-login", new JSONObject().put("phone", "+996 700 555 666").put("code", code)).has("token"));
        click("Удалить: Эрмек");
        until(() -> shown("Работников: 1 из 10"));
        assertTrue(toasted("Работник удалён, его вход больше не работает"));
        assertFalse(shown("Код работника"));
        JSONObject last = null;
        // After Эрмек's removal one worker remains, and i from 2 to 10 adds nine more through the
        // API to reach 10, so an eleventh from the UI is refused. For i = 10 the phone becomes
        // +996 700 000 0010, the number used to log in below.
        for (int i = 2; i <= 10; i++) last = call("/api/seller/workers", new JSONObject().put("name", "Работник " + i).put("phone", "+996 700 000 00" + i), owner);
        type("Например: Эрмек", "Лишний", 0); type("Например: +996 700 123 456", "+996 700 111 111", 0);
        click("+ Добавить работника");
        until(() -> toasted("Не больше 10 работников в магазине"));
        click("← К заказам"); click("Выйти");
        type("Например: +996 700 123 456", "+996 700 000 0010", 0); type("Например: 123456", last.getString("code"), 1);
        click("Войти как работник");
        until(() -> shown("Вы работник: Работник 10") && shown("1008 • Новый"));
        // Once the logged-in worker is removed on the server, the next refresh asks for a new
        // login.
        call("/api/seller/workers/" + last.getJSONObject("worker").getString("id") + "/remove", new JSONObject(), owner);
        click("Обновить");
        until(() -> toasted("Войдите заново") || shown("Войдите заново"));
    }
}
