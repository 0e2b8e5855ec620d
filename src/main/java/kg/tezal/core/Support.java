/*
 * The support chat with the operator. A message goes with the role, name, phone and order id; the
 * thread is found again by the phone. The Runnable leads back to the screen it was opened from.
 */
package kg.tezal.core;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class Support {
    public static void show(Activity a, Api api, String role, String token, String name, String phone, String orderId, Runnable back) {
        LinearLayout root = Ui.col(a);
        root.addView(Ui.backBtn(a, "← Назад", v -> back.run()));
        root.addView(Ui.title(a, "Техподдержка"));
        root.addView(Ui.text(a, "Опишите проблему — оператор ответит здесь."));
        EditText nameField = Ui.field(a, "Например: Компот"), phoneField = Ui.field(a, "Например: +996 700 123 456"), msg = Ui.field(a, "Ваше сообщение");
        nameField.setText(name == null ? "" : name); phoneField.setText(phone == null ? "" : phone);
        phoneField.setInputType(android.text.InputType.TYPE_CLASS_PHONE); msg.setSingleLine(false); msg.setMinLines(3);
        Ui.addLabeled(a, root, "Имя или магазин", nameField); Ui.addLabeled(a, root, "Телефон для связи", phoneField); Ui.addLabeled(a, root, "Сообщение", msg);
        LinearLayout thread = Ui.col(a);
        Api.Cb draw = new Api.Cb() { public void ok(JSONObject j) {
            thread.removeAllViews(); JSONArray m = j.optJSONArray("messages");
            if (m == null || m.length() == 0) thread.addView(Ui.muted(a, "Сообщений пока нет", 14f));
            for (int i = 0; m != null && i < m.length(); i++) { JSONObject x = m.optJSONObject(i); thread.addView(Ui.text(a, ("operator".equals(x.optString("from")) ? "🎧 Оператор: " : "Вы: ") + x.optString("text"))); }
        } public void err(String e) { Ui.toast(a, e); } };
        root.addView(Ui.btn(a, "Отправить", v -> api.post("/api/support/messages", Api.json("role", role, "name", nameField.getText().toString().trim(), "phone", phoneField.getText().toString().trim(), "orderId", orderId, "text", msg.getText().toString().trim()), token, new Api.Cb() {
            public void ok(JSONObject j) { msg.setText(""); draw.ok(j); } public void err(String e) { draw.err(e); } })));
        root.addView(Ui.btn(a, "Обновить переписку", v -> api.post("/api/support/thread", Api.json("role", role, "phone", phoneField.getText().toString().trim()), token, draw)));
        root.addView(thread);
        a.setContentView(Ui.scroll(a, root));
        if (phone != null && !phone.isEmpty()) api.post("/api/support/thread", Api.json("role", role, "phone", phone), token, draw);
    }
}
