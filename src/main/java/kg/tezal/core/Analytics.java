/*
 * The sales screen: counts and revenue of the store's paid orders, by day and by product, as the
 * server counts them, with a way back.
 */
package kg.tezal.core;

import android.app.Activity;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class Analytics {
    // operator is false in the seller app, which reads its own store's figures
    public static void show(Activity a, Api api, boolean operator, String token, Runnable back) {
        LinearLayout root = Ui.col(a);
        root.addView(Ui.backBtn(a, "← К заказам", v -> back.run()));
        root.addView(Ui.title(a, "📊 Продажи магазина"));
        LinearLayout box = Ui.col(a); box.addView(Ui.text(a, "Загружаем…")); root.addView(box);
        root.addView(Ui.btn(a, "Обновить", v -> show(a, api, operator, token, back)));
        a.setContentView(Ui.scroll(a, root));
        api.getObj("/api/seller/analytics", token, new Api.Cb() { public void ok(JSONObject j) {
            box.removeAllViews();
            box.addView(Ui.bold(a, "Оплаченных заказов: " + j.optInt("ordersCount") + "\nВыручка: " + j.optInt("revenue") + " сом\nСредний чек: " + j.optInt("averageCheck") + " сом", 17f));
            JSONArray days = j.optJSONArray("days"), top = j.optJSONArray("topProducts");
            if (days != null && days.length() > 0) box.addView(Ui.title(a, "По дням"));
            for (int i = 0; days != null && i < days.length(); i++) { JSONObject d = days.optJSONObject(i); box.addView(Ui.text(a, d.optString("date") + ": " + d.optInt("orders") + " заказ(ов) · " + d.optInt("revenue") + " сом")); }
            if (top != null && top.length() > 0) box.addView(Ui.title(a, "Топ товаров"));
            for (int i = 0; top != null && i < top.length(); i++) { JSONObject p = top.optJSONObject(i); box.addView(Ui.text(a, p.optString("name") + " — " + p.optInt("qty") + " шт · " + p.optInt("revenue") + " сом")); }
        } public void err(String e) { box.removeAllViews(); box.addView(Ui.warn(a, e)); } });
    }
}
