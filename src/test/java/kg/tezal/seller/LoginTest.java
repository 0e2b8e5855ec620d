package kg.tezal.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test public void ownerLoginShowsTheStoresOrders() {
        loginOwner();
        until(() -> shown("1008 • Новый"));
        assertTrue(shown("Вы владелец магазина."));
        assertEquals("1", app.api.get("isOwner"));
    }
}
