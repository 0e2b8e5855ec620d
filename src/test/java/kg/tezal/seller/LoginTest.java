/*
 * Drives the seller app from its start screen through owner and worker login, the server address
 * field and logout. Each test acts through typed fields and clicks, waits with until for screens
 * or toasts that depend on the server, and then checks the screen and the session values held in
 * app.api.
 */
package kg.tezal.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {
    /**
     * The start screen follows the stored values: with nothing stored it shows owner login, a
     * stored applicationId shows that application's store, and after an owner login it opens the
     * orders list.
     */
    @Test public void startScreenFollowsTheStoredSession() {
        start();
        assertTrue(shown("Войти как владелец"));
        app.api.put("applicationId", "5"); app.api.put("applicationName", "Ромашка");
        start();
        assertTrue(shown("Магазин: Ромашка"));
        app.api.put("applicationId", null);
        loginOwner();
        start();
        until(() -> shown("1008 • Новый"));
        assertTrue(shown("Заказы: Компот"));
    }

    @Test public void serverFieldSendsEveryRequestToTheTypedAddress() {
        start();
        assertEquals(base, text("http://localhost:8080"));
        // The typed address is stored under "server". An address that answers nothing makes owner
        // login end in the no-connection toast, and typing base back lets the same code succeed.
        type("http://localhost:8080", "http://127.0.0.1:9", 0);
        assertEquals("http://127.0.0.1:9", app.api.get("server"));
        type("Например: 123456", OWNER_CODE, 0); click("Войти как владелец");
        until(() -> toasted("Нет связи с сервером"));
        type("http://localhost:8080", base, 0);
        click("Войти как владелец");
        until(() -> shown("Заказы: Компот"));
    }

    @Test public void ownerCodeWorksOnceAndAWrongCodeShowsTheServersError() {
        loginOwner();
        until(() -> shown("1008 • Новый"));
        assertTrue(shown("Вы владелец магазина."));
        assertEquals("1", app.api.get("isOwner"));
        click("Выйти");
        type("Например: 123456", "000000", 0); click("Войти как владелец");
        until(() -> toasted("Неверный или уже использованный код"));
        clearToasts();
        // Reusing the owner code that already logged in gets the same error as a wrong code, and
        // no token is stored.
        type("Например: 123456", OWNER_CODE, 0); click("Войти как владелец");
        until(() -> toasted("Неверный или уже использованный код"));
        assertNull(app.api.get("token"));
    }

    @Test public void workerLoginShowsTheRoleAndReadOnlyWorkers() {
        start();
        type("Например: +996 700 123 456", WORKER_PHONE, 0); type("Например: 123456", WORKER_CODE, 1);
        click("Войти как работник");
        until(() -> shown("Вы работник: Эрмек"));
        click("👥 Работники магазина");
        assertTrue(shown("Вы вошли как работник: Эрмек"));
        assertFalse(shown("+ Добавить работника"));
        click("← К заказам");
        until(() -> shown("1008 • Новый"));
    }

    @Test public void logoutClearsTheSessionAndANewStartShowsLogin() {
        loginOwner();
        click("Выйти");
        assertTrue(shown("Войти как владелец"));
        // Each listed key, fcmToken included, must be null, and the key is the assertion message
        // so a failure names it.
        for (String k : new String[]{"token", "storeName", "isOwner", "workerName", "fcmToken"}) assertNull(k, app.api.get(k));
        start();
        assertTrue(shown("Войти как владелец"));
    }
}
