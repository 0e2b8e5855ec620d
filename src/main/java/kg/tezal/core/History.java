/*
 * Fills a box with the orders of a history reply: customer, items, payment, courier and total of
 * each, or the given text when there are none.
 */
package kg.tezal.core;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class History {
    // role names whose history it is; the seller's shows the customer and the courier
    public static void render(Context c, LinearLayout box, JSONObject j, String role, String emptyText) {
        box.removeAllViews();
        JSONArray orders = j.optJSONArray("orders");
        if (orders == null || orders.length() == 0) { box.addView(Ui.muted(c, emptyText, 15f)); return; }
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.optJSONObject(i), cu = o.optJSONObject("customer");
            StringBuilder items = new StringBuilder();
            JSONArray arr = o.optJSONArray("items");
            for (int k = 0; arr != null && k < arr.length(); k++) items.append("\n• ").append(arr.optJSONObject(k).optString("name")).append(" × ").append(arr.optJSONObject(k).optInt("qty"));
            String courier = o.optString("courierName");
            box.addView(Ui.bold(c, "Заказ " + o.optString("id") + " · " + Ui.statusRu(o.optString("status")) + " · " + o.optString("createdAt").replace('T', ' ').replaceAll(":\\d\\d(\\.\\d+)?Z$", ""), 16f));
            box.addView(Ui.text(c, "Покупатель: " + (cu == null ? "" : cu.optString("name") + " " + cu.optString("phone")) + items + "\n" + Ui.paymentRu(o) + (courier.isEmpty() || "null".equals(courier) ? "" : "\nКурьер: " + courier) + "\nИтого: " + o.optInt("total") + " сом"));
        }
    }
}
