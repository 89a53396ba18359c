// Stand-in for the app's cloud server, used by tests and the start command: the native168
// actions (cash, stock entry, customers, pricing, gas, branches), business mutations, the
// operations report, payment integrations, billing and the other settings endpoints.
package cyvilio.stub;

import static cyvilio.stub.StubApi.*;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves native168 actions, business-record mutations, the operations report, payment-integration
 * settings, billing, storefront and auto-parts brand requests from the Tenant's maps and from the
 * link and transfer lists that StubApi holds, using StubApi for stock moves, product cloning and
 * sale cancellation. Writing actions in native168 and every mutate call need an operationId, and
 * they keep a copy of their first answer under it, so a repeated operationId gets that copy back
 * without running again. Here the provider credential test only checks that credentials were
 * saved, and an invoice's status always answers paid false.
 */
final class StubNative {
    private final StubApi api;

    StubNative(StubApi api) { this.api = api; }

    static final Set<String> READ_ONLY = Set.of("pricing.get", "gas.list", "customers.stats", "customers.history", "branches.list", "branches.catalog", "branches.debts");

    JSONObject native168(Ctx c) throws JSONException {
        Tenant t = c.t;
        String action = c.b.optString("action"), opId = c.b.optString("operationId");
        boolean read = READ_ONLY.contains(action);
        if (!read && opId.isBlank()) throw fail(400, "OPERATION_ID_REQUIRED", "Operação sem identificação.");
        if (!read && t.ops.containsKey("n168:" + opId)) return copy(t.ops.get("n168:" + opId));
        JSONObject out;
        switch (action) {
            case "cash.open": case "cash.close": out = cash(c, action.equals("cash.open")); break;
            case "stock.entry": out = stockEntry(c); break;
            case "customers.history": {
                JSONArray sales = new JSONArray();
                for (JSONObject s : t.sales.values()) {
                    JSONObject cu = s.optJSONObject("customer");
                    if (cu != null && cu.optString("id").equals(c.b.optString("customerId")))
                        sales.put(o("id", s.get("id"), "sale_number", s.get("number"), "sold_at", s.get("soldAt"), "total_cents", s.get("totalCents"),
                            "payment_method", s.optString("paymentLabel"), "sale_status", s.get("status"), "operator_name", s.optString("operatorName")));
                }
                out = o("customerId", c.b.optString("customerId"), "sales", sales);
                break;
            }
            case "customers.stats": {
                JSONArray rows = new JSONArray();
                for (JSONObject cu : t.biz("customers").values()) rows.put(withStats(t, cu));
                out = o("rows", rows);
                break;
            }
            case "pricing.get": out = o("productRules", t.productRules); break;
            case "gas.list": {
                JSONArray orders = new JSONArray();
                List<JSONObject> sales = new ArrayList<>(t.sales.values());
                Collections.reverse(sales);
                for (JSONObject s : sales) if (gasOrder(s) != null) orders.put(gasOrder(s));
                out = o("orders", orders, "drivers", new JSONArray(t.biz("gas_drivers").values()));
                break;
            }
            case "gas.driver.save": {
                JSONObject in = c.b.optJSONObject("driver") == null ? new JSONObject() : c.b.getJSONObject("driver");
                if (in.optString("name").trim().length() < 2) throw fail(422, "NAME_REQUIRED", "Informe o nome do entregador.");
                String id = in.optString("id").isBlank() ? newId("drv_") : in.getString("id");
                t.biz("gas_drivers").put(id, o("id", id, "name", in.getString("name").trim(), "phone", in.optString("phone"), "vehicle", in.optString("vehicle"), "plate", in.optString("plate")));
                out = o("driver", t.biz("gas_drivers").get(id), "message", "Entregador salvo.");
                break;
            }
            case "gas.dispatch": case "gas.deliver": case "gas.update": case "gas.cancel": out = gas(c, action.substring(4)); break;
            default:
                if (!action.startsWith("branches.")) throw fail(422, "ACTION_UNKNOWN", "Ação desconhecida: " + action);
                need(c, "*");
                out = branches(c, action.substring(9));
        }
        out.put("ok", true).put("action", action);
        if (!read) t.ops.put("n168:" + opId, copy(out.put("operationId", opId)));
        return out;
    }

    /** A sale with a customer, as a delivery order: its delivery record over the sale; null for other sales. */
    static JSONObject gasOrder(JSONObject s) throws JSONException {
        JSONObject cu = s.optJSONObject("customer"), d = s.optJSONObject("delivery");
        if (cu == null || cu.optString("name").isBlank() && cu.optString("phone").isBlank() || s.getString("status").equals("pending_payment")) return null;
        return (d == null ? new JSONObject() : copy(d)).put("id", s.get("id")).put("number", s.get("number")).put("createdAt", s.get("soldAt"))
            .put("customer", cu).put("items", s.get("items")).put("totalCents", s.get("totalCents")).put("paymentLabel", s.optString("paymentLabel"))
            .put("deviceName", s.optString("deviceName")).put("status", s.getString("status").equals("cancelled") ? "cancelled" : d == null ? "pending" : d.getString("status"));
    }

    /** Dispatch with a driver, delivered, quantities and notes edited, cancelled (the sale with it) with the admin PIN. */
    JSONObject gas(Ctx c, String step) throws JSONException {
        JSONObject s = c.t.sales.get(c.b.optString("orderId")), order = s == null ? null : gasOrder(s);
        if (order == null) throw fail(404, "GAS_ORDER_NOT_FOUND", "Pedido de entrega não encontrado.");
        if (s.optJSONObject("delivery") == null) s.put("delivery", o("status", "pending"));
        JSONObject d = s.getJSONObject("delivery");
        String status = order.getString("status");
        if (!(step.equals("dispatch") ? Set.of("pending") : step.equals("deliver") ? Set.of("dispatched") : Set.of("pending", "dispatched")).contains(status))
            throw fail(409, "GAS_ORDER_STATE", "O pedido não está nesta etapa. Atualize a lista.");
        switch (step) {
            case "dispatch": {
                JSONObject driver = c.t.biz("gas_drivers").get(c.b.optString("driverId"));
                if (driver == null) throw fail(422, "DRIVER_REQUIRED", "Escolha o entregador.");
                if (!Set.of("now", "delivery").contains(c.b.optString("payment"))) throw fail(422, "PAYMENT_REQUIRED", "Escolha quando o pedido é pago.");
                d.put("status", "dispatched").put("driverId", driver.get("id")).put("driverName", driver.get("name")).put("payment", c.b.getString("payment"))
                    .put("receivedCents", c.b.optLong("receivedCents")).put("changeForCents", c.b.optLong("changeForCents"))
                    .put("dispatchNotes", c.b.optString("notes")).put("dispatchedAt", now());
                break;
            }
            case "deliver": d.put("status", "delivered").put("deliveredAt", now()); break;
            case "update": {
                List<JSONObject> lines = list(s.getJSONArray("items")), changes = list(c.b.optJSONArray("items"));
                for (JSONObject it : changes)
                    if (it.optInt("index", -1) < 0 || it.optInt("index") >= lines.size() || !(it.optDouble("quantity", 0) > 0)) throw fail(422, "ITEM_INVALID", "Confira as quantidades do pedido.");
                long total = 0;
                for (JSONObject it : changes) {
                    JSONObject l = lines.get(it.getInt("index"));
                    double q = it.getDouble("quantity"), per = l.optDouble("stockQuantity", l.getDouble("quantity")) / l.getDouble("quantity");
                    if (s.optBoolean("stockTaken")) api.moveStock(c.t, l.optString("catalogKey"), l.optString("variantId"), (l.getDouble("quantity") - q) * per);
                    l.put("quantity", q).put("stockQuantity", q * per).put("totalCents", Math.round(q * l.getLong("unitPriceCents")));
                }
                for (JSONObject l : lines) total += l.getLong("totalCents");
                s.put("totalCents", total);
                d.put("deliveryNotes", c.b.optString("notes"));
                break;
            }
            default: {
                // The order is the sale: cancelling it is the sale's cancel (reason, admin PIN, stock back).
                api.cancelSale(c, c.b.put("pin", c.b.optString("adminPin")).getString("orderId"));
                d.put("cancelReason", c.b.optString("reason").trim()).put("cancelledAt", now());
            }
        }
        return o("order", gasOrder(s), "message", "Pedido " + s.get("number") + " atualizado.");
    }

    JSONObject cash(Ctx c, boolean open) throws JSONException {
        need(c, open ? "cash.open" : "cash.close");
        String did = c.device.getString("id"), id = c.b.optString("cashSessionId");
        long amount = c.b.optLong("amountCents", -1);
        if (amount < 0 || amount > 100_000_000L) throw fail(422, "AMOUNT_INVALID", "Confira o valor do caixa.");
        JSONObject cur = c.t.cash.get(did);
        String at = c.b.has("occurredAt") ? java.time.Instant.ofEpochSecond(c.b.getLong("occurredAt")).toString() : now();
        if (open) {
            if (cur != null) throw fail(409, "CASH_ALREADY_OPEN", "O caixa deste aparelho já está aberto.");
            cur = o("id", id.isBlank() ? newId("cash_") : id, "status", "open", "openingCents", amount, "openedAt", at,
                "deviceId", did, "operatorName", c.op.optString("name"));
            c.t.cash.put(did, cur);
            return o("cash", cur, "message", "Caixa aberto.");
        }
        if (cur == null || !cur.getString("id").equals(id)) throw fail(409, "CASH_NOT_OPEN", "Não há caixa aberto com esta identificação neste aparelho.");
        long sold = 0;
        for (JSONObject s : c.t.sales.values())
            if (s.optString("cashSessionId").equals(id) && s.getString("status").equals("approved")) sold += s.getLong("totalCents");
        c.t.cash.remove(did);
        cur.put("status", "closed").put("closingCents", amount).put("closedAt", at).put("salesCents", sold);
        c.t.cashHistory.add(cur);
        return o("cash", cur, "message", "Caixa fechado.");
    }

    JSONObject stockEntry(Ctx c) throws JSONException {
        JSONObject by = admin(c.t, c.b.optString("adminPin"));
        List<JSONObject> items = list(c.b.optJSONArray("items"));
        if (items.isEmpty() || items.size() > 100) throw fail(422, "ITEMS_REQUIRED", "Escolha de 1 a 100 produtos.");
        JSONArray lines = new JSONArray();
        for (JSONObject it : items) {
            double q = it.optDouble("quantity", 0);
            JSONObject row = c.t.products.get(it.optString("catalogKey"));
            if (row == null) throw fail(404, "PRODUCT_NOT_FOUND", "Produto não encontrado: " + it.optString("catalogKey"));
            if (!(q > 0) || q > 1_000_000) throw fail(422, "QUANTITY_INVALID", "Informe uma entrada positiva.");
        }
        for (JSONObject it : items) {
            JSONObject p = c.t.products.get(it.getString("catalogKey")).getJSONObject("product");
            double[] ba = api.moveStock(c.t, it.getString("catalogKey"), it.optString("variantKey"), it.getDouble("quantity"));
            lines.put(o("catalogKey", it.get("catalogKey"), "productName", p.optString("name"), "previousStock", ba[0], "quantity", it.getDouble("quantity"),
                "newStock", ba[1], "unit", p.optString("unit", "UN")));
        }
        return o("operation", o("id", newId("ent_"), "description", c.b.optString("description"), "partyType", c.b.optString("partyType"),
            "operatorName", by.optString("name"), "at", now(), "items", lines), "message", "Entrada de estoque confirmada.");
    }

    // ---- business records
    static final Map<String, String> ENTITIES = Map.of("account", "accounts", "customer", "customers", "supplier", "suppliers", "category", "categories", "purchase", "purchases");

    JSONObject mutate(Ctx c) throws JSONException {
        Tenant t = c.t;
        String opId = c.b.optString("operationId"), entity = c.b.optString("entity"), action = c.b.optString("action", "upsert");
        if (opId.isBlank()) throw fail(400, "OPERATION_ID_REQUIRED", "Alteração sem identificação.");
        if (t.ops.containsKey("biz:" + opId)) return copy(t.ops.get("biz:" + opId));
        if (!ENTITIES.containsKey(entity) || !Set.of("upsert", "delete").contains(action)) throw fail(422, "ENTITY_INVALID", "Cadastro inválido.");
        need(c, entity.equals("account") ? "finance.manage" : Set.of("customer", "supplier").contains(entity) ? "customers.manage" : "products.edit");
        Map<String, JSONObject> map = t.biz(ENTITIES.get(entity));
        JSONObject data = c.b.getJSONObject("data");
        String id = data.optString("id");
        JSONObject rec = map.get(id);
        if (action.equals("delete")) {
            if (rec == null) throw fail(404, "NOT_FOUND", "Cadastro não encontrado.");
            rec.put("deleted", true).put("deletedAt", now());
        } else {
            String doc = data.optString("document").replaceAll("\\D", "");
            if (!doc.isEmpty() && map.values().stream().anyMatch(x -> x != rec && !x.optBoolean("deleted") && x.optString("document").replaceAll("\\D", "").equals(doc)))
                throw fail(409, "DUPLICATE_DOCUMENT", "Este CPF/CNPJ já está cadastrado.");
            if (entity.equals("account") && !(data.optDouble("amount", 0) > 0)) throw fail(422, "AMOUNT_INVALID", "Informe um valor maior que zero.");
            if (Set.of("customer", "supplier", "category").contains(entity) && data.optString("name").trim().length() < 2) throw fail(422, "NAME_REQUIRED", "Informe o nome.");
            int n = entity.equals("account") && rec == null ? Math.max(1, Math.min(120, data.optInt("installmentCount", 1))) : 1;
            long totalCents = cents(data.optDouble("amount", 0));
            // A new category or purchase keeps the id the app gives it locally: "android-" + operationId.
            String group = !id.isBlank() ? id : Set.of("category", "purchase").contains(entity) ? "android-" + opId : newId(entity + "_");
            for (int i = 0; i < n; i++) {
                JSONObject r = rec != null ? rec : new JSONObject();
                for (String k : keys(data)) r.put(k, data.get(k));
                JSONObject bought = entity.equals("purchase") && t.products.containsKey(data.optString("catalogKey")) ? t.products.get(data.optString("catalogKey")).getJSONObject("product") : null;
                if (bought != null) r.put("name", bought.optString("name")).put("unitCostCents", cents(bought.optDouble("cost", 0)));
                String rid = n == 1 ? group : group + "-" + (i + 1);
                r.put("id", rid).put("updatedAt", now());
                if (entity.equals("account") && n > 1) {
                    long part = totalCents / n + (i < totalCents % n ? 1 : 0);
                    r.put("amount", part / 100.0).put("installment_number", i + 1).put("installment_count", n).put("recurrence_group", group)
                        .put("dueDate", LocalDate.parse(data.getString("dueDate").substring(0, 10)).plusDays((long) i * data.optInt("installmentIntervalDays", 30)).toString());
                }
                map.put(rid, r);
                id = rid;
            }
        }
        JSONObject out = o("ok", true, "operationId", opId, "id", id, "entity", entity, "message", "Cadastro salvo.");
        t.ops.put("biz:" + opId, copy(out));
        return out;
    }

    /** Fiado parts of an approved sale become receivable instalments linked to the customer. */
    void bookCredit(Tenant t, JSONObject sale) throws JSONException {
        JSONObject cu = sale.getJSONObject("customer");
        Map<String, JSONObject> customers = t.biz("customers");
        String cid = cu.optString("id");
        if (cid.isBlank() || !customers.containsKey(cid)) {
            String phone = cu.optString("phone"), doc = cu.optString("document");
            cid = customers.values().stream().filter(x -> !phone.isBlank() && phone.equals(x.optString("phone").replaceAll("\\D", ""))
                || !doc.isBlank() && doc.equals(x.optString("document"))).map(x -> x.optString("id")).findFirst().orElse(cid.isBlank() ? newId("customer_") : cid);
            if (!customers.containsKey(cid)) customers.put(cid, copy(cu).put("id", cid).put("sourceMasterId", cid).put("updatedAt", now()));
            cu.put("id", cid);
        }
        int n = Math.max(1, Math.min(120, sale.optInt("creditInstallments", 1)));
        long total = sale.getLong("fiadoCents");
        LocalDate first = sale.optString("creditDueDate").isBlank() ? LocalDate.now().plusDays(sale.optInt("creditIntervalDays", 30))
            : LocalDate.parse(sale.getString("creditDueDate").substring(0, 10));
        for (int i = 0; i < n; i++) {
            String id = sale.getString("id") + "-" + (i + 1);
            t.biz("accounts").put(id, o("id", id, "description", "Venda " + sale.get("number") + " · parcela " + (i + 1) + "/" + n, "type", "receivable",
                "amount_cents", total / n + (i < total % n ? 1 : 0), "due_date", first.plusDays((long) i * sale.optInt("creditIntervalDays", 30)).toString(),
                "status", "open", "customer_id", cid, "credit_sale_id", sale.get("id"), "saleNumber", sale.get("number"), "payment_method", "fiado",
                "installment_number", i + 1, "installment_count", n));
        }
    }

    JSONObject withStats(Tenant t, JSONObject cu) throws JSONException {
        long count = 0, cents = 0, open = 0; String last = "";
        for (JSONObject s : t.sales.values()) {
            JSONObject sc = s.optJSONObject("customer");
            if (sc == null || !sc.optString("id").equals(cu.optString("id")) || !s.getString("status").equals("approved")) continue;
            count++; cents += s.getLong("totalCents");
            if (s.getString("soldAt").compareTo(last) > 0) last = s.getString("soldAt");
        }
        for (JSONObject a : t.biz("accounts").values())
            if (a.optString("customer_id").equals(cu.optString("id")) && a.optString("status").equals("open")) open += a.optLong("amount_cents");
        return copy(cu).put("lastPurchaseAt", last).put("purchaseCount", count).put("purchasedCents", cents).put("balanceCents", open);
    }

    JSONObject business(Tenant t) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : List.of("customers", "suppliers", "accounts", "categories", "purchases")) {
            JSONArray a = new JSONArray();
            for (JSONObject r : t.biz(key).values()) if (!r.optBoolean("deleted")) a.put(key.equals("customers") ? withStats(t, r) : r);
            out.put(key, a);
        }
        return out.put("reminders", new JSONArray());
    }

    JSONObject saleSummary(JSONObject s, boolean canCancel) throws JSONException {
        long total = s.getLong("totalCents"), cost = s.optLong("costCents");
        JSONObject cu = s.optJSONObject("customer");
        return o("id", s.get("id"), "number", s.get("number"), "totalCents", total, "paymentMethod", s.optString("paymentLabel"), "origin", "android",
            "soldAt", s.get("soldAt"), "operatorName", s.optString("operatorName"), "deviceName", s.optString("deviceName"), "status", s.get("status"),
            "grossCents", total, "discountCents", 0, "costCents", cost, "feeCents", 0, "taxCents", 0, "netCents", total, "profitCents", total - cost,
            "customerName", cu == null ? "" : cu.optString("name"), "fiscalStatus", s.optString("fiscalStatus"), "fiscalNumber", "", "fiscalAccessKey", "",
            "deviceId", s.get("deviceId"), "canCancel", canCancel && !s.getString("status").equals("cancelled"));
    }

    JSONArray recentSales(Ctx c, int limit) throws JSONException {
        List<JSONObject> all = new ArrayList<>(c.t.sales.values());
        Collections.reverse(all);
        JSONArray a = new JSONArray();
        for (JSONObject s : all.subList(0, Math.min(limit, all.size()))) a.put(saleSummary(s, has(c.op, "*")));
        return a;
    }

    JSONObject transactions(Tenant t, JSONObject b) throws JSONException {
        JSONArray rows = new JSONArray();
        long revenue = 0, cost = 0, count = 0; double qty = 0;
        List<JSONObject> sales = new ArrayList<>(t.sales.values());
        Collections.reverse(sales);
        for (JSONObject s : sales)
            for (JSONObject l : list(s.getJSONArray("items"))) {
                boolean match = !b.optString("catalogKey").isBlank() && b.optString("catalogKey").equals(l.optString("catalogKey"))
                    || !b.optString("productId").isBlank() && b.optString("productId").equals(l.optString("productId"));
                if (!match || rows.length() >= b.optInt("limit", 200)) continue;
                boolean cancelled = s.getString("status").equals("cancelled");
                long lt = l.getLong("totalCents"), lc = l.optLong("costCents");
                rows.put(o("saleId", s.get("id"), "saleNumber", s.get("number"), "quantity", l.getDouble("quantity"), "unit", l.optString("unit"),
                    "totalCents", lt, "costCents", lc, "profitCents", lt - lc, "soldAt", s.get("soldAt"), "operatorName", s.optString("operatorName"),
                    "deviceName", s.optString("deviceName"), "paymentMethod", s.optString("paymentLabel"), "status", s.get("status"), "cancelled", cancelled));
                if (!cancelled) { count++; qty += l.getDouble("quantity"); revenue += lt; cost += lc; }
            }
        // The totals leave cancelled sales out; the app reads them at the top level.
        return o("transactions", rows, "transactionCount", count, "quantity", qty, "revenueCents", revenue, "costCents", cost, "profitCents", revenue - cost);
    }

    // ---- operations report
    JSONObject report(Ctx c) throws JSONException {
        String from = c.q.getOrDefault("from", "0000-01-01"), to = c.q.getOrDefault("to", "9999-12-31");
        Set<String> devices = set(c.q.get("devices")), operators = set(c.q.get("operators")), shifts = set(c.q.get("shifts"));
        long gross = 0, cost = 0, cancelledCents = 0; int count = 0, cancelled = 0;
        Map<String, JSONObject> byPay = new LinkedHashMap<>(), byDev = new LinkedHashMap<>(), byOp = new LinkedHashMap<>();
        JSONArray sales = new JSONArray();
        for (JSONObject s : c.t.sales.values()) {
            String day = s.optString("businessDate");
            if (day.compareTo(from) < 0 || day.compareTo(to) > 0 || !devices.isEmpty() && !devices.contains(s.getString("deviceId"))
                || !operators.isEmpty() && !operators.contains(s.getString("operatorId")) && !operators.contains(s.optString("operatorName"))
                || !shifts.isEmpty() && !shifts.contains(s.optString("cashSessionId"))) continue;
            sales.put(saleSummary(s, has(c.op, "*")));
            if (s.getString("status").equals("cancelled")) { cancelled++; cancelledCents += s.getLong("totalCents"); continue; }
            if (!s.getString("status").equals("approved")) continue;
            count++; gross += s.getLong("totalCents"); cost += s.optLong("costCents");
            for (JSONObject pm : list(s.getJSONArray("payments"))) add(byPay, pm.optString("method"), pm.optString("label"), pm.optLong("amountCents"));
            add(byDev, s.getString("deviceId"), s.optString("deviceName"), s.getLong("totalCents"));
            add(byOp, s.getString("operatorId"), s.optString("operatorName"), s.getLong("totalCents"));
        }
        JSONArray cashShifts = new JSONArray();
        for (JSONObject cs : c.t.cashHistory) cashShifts.put(cs);
        for (JSONObject cs : c.t.cash.values()) cashShifts.put(cs);
        return o("from", from, "to", to, "totals", o("salesCount", count, "grossCents", gross, "costCents", cost, "profitCents", gross - cost,
                "cancelledCount", cancelled, "cancelledCents", cancelledCents, "averageTicketCents", count == 0 ? 0 : gross / count),
            "payments", new JSONArray(byPay.values()), "devices", new JSONArray(byDev.values()), "operators", new JSONArray(byOp.values()),
            "shifts", cashShifts, "sales", sales);
    }

    static Set<String> set(String jsonArray) throws JSONException {
        Set<String> out = new HashSet<>();
        if (jsonArray != null) { JSONArray a = new JSONArray(jsonArray); for (int i = 0; i < a.length(); i++) out.add(a.optString(i)); }
        return out;
    }

    static void add(Map<String, JSONObject> m, String id, String name, long cents) throws JSONException {
        JSONObject r = m.computeIfAbsent(id, k -> o("id", id, "name", name, "label", name, "count", 0, "totalCents", 0L));
        r.put("count", r.getInt("count") + 1).put("totalCents", r.getLong("totalCents") + cents);
    }

    // ---- branches (links between companies, partner catalogs, stock transfers, partner debts)
    Tenant other(Ctx c, boolean activeLink) throws JSONException {
        Tenant o = api.tenants.get(c.b.optString("otherTenant"));
        if (o == null || o == c.t) throw fail(404, "TENANT_NOT_FOUND", "Empresa vinculada não encontrada.");
        if (activeLink && link(c.t, o, "active") == null) throw fail(403, "LINK_REQUIRED", "As empresas não estão vinculadas.");
        return o;
    }

    JSONObject link(Tenant a, Tenant b, String status) throws JSONException {
        for (JSONObject l : api.links)
            if ((l.getString("inviterTenant").equals(a.id) && l.getString("inviteeTenant").equals(b.id) || l.getString("inviterTenant").equals(b.id) && l.getString("inviteeTenant").equals(a.id))
                && (status == null || l.getString("status").equals(status))) return l;
        return null;
    }

    JSONObject branches(Ctx c, String action) throws JSONException {
        Tenant t = c.t;
        JSONObject data = c.b.optJSONObject("data") == null ? new JSONObject() : c.b.getJSONObject("data");
        switch (action) {
            case "list": {
                JSONArray links = new JSONArray(), transfers = new JSONArray();
                for (JSONObject l : api.links) {
                    Tenant a = api.tenants.get(l.getString("inviterTenant")), b = api.tenants.get(l.getString("inviteeTenant"));
                    if (a != t && b != t) continue;
                    links.put(copy(l).put("inviterName", a.name).put("inviterCode", a.code).put("inviteeName", b.name).put("inviteeCode", b.code)
                        .put("other_tenant", a == t ? b.id : a.id));
                }
                for (JSONObject tr : api.transfers) if (tr.getString("sourceTenant").equals(t.id) || tr.getString("targetTenant").equals(t.id)) transfers.put(tr);
                return o("tenantId", t.id, "companyCode", t.code, "links", links, "transfers", transfers);
            }
            case "invite": {
                Tenant o = api.tenants.values().stream().filter(x -> x.code.equals(data.optString("companyCode"))).findFirst()
                    .orElseThrow(() -> fail(404, "COMPANY_NOT_FOUND", "Nenhuma loja com este código."));
                if (o == t) throw fail(422, "SELF_LINK", "Informe o código de outra loja.");
                if (link(t, o, null) != null) throw fail(409, "LINK_EXISTS", "Já existe um vínculo ou convite com esta loja.");
                api.links.add(o("id", newId("lnk_"), "inviterTenant", t.id, "inviteeTenant", o.id, "status", "pending", "createdAt", now()));
                return o("message", "Convite enviado.");
            }
            case "accept": {
                JSONObject l = link(t, other(c, false), "pending");
                if (l == null || !l.getString("inviteeTenant").equals(t.id)) throw fail(404, "INVITE_NOT_FOUND", "Convite não encontrado.");
                l.put("status", "active").put("acceptedAt", now());
                return o("message", "Vínculo ativo.");
            }
            case "remove":
                if (!api.links.removeIf(l -> l.optString("id").equals(data.optString("linkId")) && (l.optString("inviterTenant").equals(t.id) || l.optString("inviteeTenant").equals(t.id))))
                    throw fail(404, "LINK_NOT_FOUND", "Vínculo não encontrado.");
                return o("message", "Vínculo excluído.");
            case "catalog": {
                Tenant o = other(c, true);
                String section = c.b.optString("section", "products"), q = c.b.optString("query").toLowerCase(Locale.ROOT);
                List<JSONObject> rows = new ArrayList<>();
                if (section.equals("products")) {
                    for (JSONObject r : o.products.values()) if (!r.optBoolean("deleted")) rows.add(r.getJSONObject("product"));
                } else for (JSONObject r : o.biz(section).values()) if (!r.optBoolean("deleted")) rows.add(r);
                rows.removeIf(r -> !(r.optString("name") + " " + r.optString("barcode") + " " + r.optString("sku") + " " + r.optString("document")).toLowerCase(Locale.ROOT).contains(q));
                int page = Math.max(0, c.b.optInt("page")), size = 20, start = Math.min(rows.size(), page * size);
                return o("rows", new JSONArray(rows.subList(start, Math.min(rows.size(), start + size))), "hasNext", rows.size() > start + size, "page", page);
            }
            case "copy": {
                Tenant o = other(c, true);
                String section = data.optString("section", "products");
                int copied = 0;
                JSONArray ids = data.optJSONArray("ids") == null ? new JSONArray() : data.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    Object key = ids.get(i);
                    if (section.equals("products")) {
                        JSONObject r = o.products.get(key.toString());
                        if (r == null || t.products.containsKey(key.toString())) continue;
                        api.cloneRow(t, r);
                    } else {
                        JSONObject r = o.biz(section).get(key.toString());
                        if (r == null) continue;
                        String master = r.optString("sourceMasterId", r.getString("id"));
                        t.biz(section).put(master, copy(r).put("id", master).put("sourceMasterId", master));
                    }
                    copied++;
                }
                return o("copied", copied, "message", copied + " cadastro(s) copiado(s).");
            }
            case "request": {
                Tenant o = other(c, true);
                JSONArray items = new JSONArray();
                for (JSONObject it : list(data.optJSONArray("items"))) {
                    JSONObject r = o.products.get(it.optString("catalogKey"));
                    if (r == null || !(it.optDouble("quantity", 0) > 0)) throw fail(422, "ITEM_INVALID", "Confira os produtos da transferência.");
                    items.put(copy(it).put("productName", r.getJSONObject("product").optString("name")).put("unit", r.getJSONObject("product").optString("unit", "UN")));
                }
                if (items.length() == 0) throw fail(422, "ITEMS_REQUIRED", "Informe as quantidades.");
                String id = data.optString("id", newId("trf_"));
                if (api.transfers.stream().anyMatch(x -> x.optString("id").equals(id))) return o("message", "Transferência já registrada.");
                api.transfers.add(o("id", id, "number", String.format("TR-%04d", api.transfers.size() + 1), "status", "requested", "sourceTenant", o.id,
                    "sourceName", o.name, "targetTenant", t.id, "targetName", t.name, "items", items, "itemCount", items.length(), "note", data.optString("note"),
                    "createdAt", now(), "revision", 1, "events", new JSONArray().put(event(c, "Solicitada"))));
                return o("message", "Transferência solicitada.");
            }
            case "send": case "receive": case "cancel": {
                JSONObject tr = api.transfers.stream().filter(x -> x.optString("id").equals(data.optString("id"))).findFirst()
                    .orElseThrow(() -> fail(404, "TRANSFER_NOT_FOUND", "Transferência não encontrada."));
                if (tr.getInt("revision") != data.optInt("revision")) throw fail(409, "TRANSFER_CHANGED", "A transferência mudou. Atualize e confira.");
                String need = action.equals("receive") ? "in_transit" : "requested";
                boolean mine = action.equals("send") ? tr.getString("sourceTenant").equals(t.id) : action.equals("receive") ? tr.getString("targetTenant").equals(t.id)
                    : tr.getString("sourceTenant").equals(t.id) || tr.getString("targetTenant").equals(t.id);
                if (!mine || !tr.getString("status").equals(need)) throw fail(409, "TRANSFER_STATE", "A transferência não está nesta etapa.");
                JSONArray moves = new JSONArray();
                if (!action.equals("cancel"))
                    for (JSONObject it : list(tr.getJSONArray("items"))) {
                        double q = it.getDouble("quantity") * (action.equals("send") ? -1 : 1);
                        if (action.equals("receive") && !t.products.containsKey(it.getString("catalogKey"))) {
                            api.cloneRow(t, api.tenants.get(tr.getString("sourceTenant")).products.get(it.getString("catalogKey")));
                        }
                        double[] ba = api.moveStock(t, it.getString("catalogKey"), it.optString("variantKey"), q);
                        moves.put(o("productName", it.optString("productName"), "before", ba[0], "after", ba[1]));
                    }
                tr.put("status", action.equals("send") ? "in_transit" : action.equals("receive") ? "received" : "cancelled").put("revision", tr.getInt("revision") + 1);
                if (moves.length() > 0) tr.put(action.equals("send") ? "outgoing" : "incoming", moves);
                tr.getJSONArray("events").put(event(c, action.equals("send") ? "Enviada" : action.equals("receive") ? "Recebida" : "Cancelada"));
                return o("transfer", tr, "message", "Transferência atualizada.");
            }
            case "debts": {
                Tenant o = other(c, true);
                Set<String> docs = new HashSet<>();
                for (JSONObject cu : t.biz("customers").values()) if (!cu.optString("document").isBlank()) docs.add(cu.optString("document"));
                double open = 0; int jobs = 0, installments = 0; long maxDays = 0; Set<String> names = new TreeSet<>(), sales = new HashSet<>();
                for (JSONObject a : o.biz("accounts").values()) {
                    JSONObject cu = o.biz("customers").get(a.optString("customer_id"));
                    if (cu == null || !docs.contains(cu.optString("document")) || !a.optString("status").equals("open")) continue;
                    open += a.optLong("amount_cents") / 100.0; installments++; names.add(cu.optString("name"));
                    if (sales.add(a.optString("credit_sale_id"))) jobs++;
                    maxDays = Math.max(maxDays, ChronoUnit.DAYS.between(LocalDate.parse(a.getString("due_date")), LocalDate.now()));
                }
                JSONArray rows = new JSONArray();
                if (installments > 0) rows.put(o("partner", o.name, "openAmount", open, "jobs", jobs, "installments", installments, "maxDays", maxDays, "customers", String.join(", ", names)));
                return o("rows", rows);
            }
            default: throw fail(422, "ACTION_UNKNOWN", "Ação desconhecida: branches." + action);
        }
    }

    static JSONObject event(Ctx c, String action) throws JSONException { return o("at", now(), "operator", c.op.optString("name"), "action", action + " por " + c.t.name); }

    // ---- payment integrations
    static boolean automatic(String provider) { return Set.of("mercadopago", "mercado_pago", "pagbank", "pagseguro", "stone").contains(provider); }

    JSONObject integrations(String m, String[] s, Tenant t, JSONObject b) throws JSONException {
        String provider = s.length > 1 ? s[1] : "";
        if (!Set.of("mercadopago", "pix-manual", "pagbank", "stone", "pix-preference").contains(provider)) throw fail(404, "NOT_FOUND", "Integração desconhecida.");
        if (provider.equals("pix-preference")) {
            String mode = b.optString("mode");
            if (!mode.equals("manual") && !(automatic(mode) && t.integrations.has(mode))) throw fail(422, "PROVIDER_NOT_CONFIGURED", "Configure o provedor antes de escolhê-lo para o Pix.");
            t.pixMode = mode;
            return o("ok", true, "mode", mode, "message", "Preferência de Pix salva.");
        }
        JSONObject cfg = t.integrations.optJSONObject(provider);
        if (s.length > 2 && s[2].equals("test")) {
            if (cfg == null) throw fail(422, "PROVIDER_NOT_CONFIGURED", "Salve as credenciais antes de testar.");
            return o("ok", true, "provider", provider, "message", "Credenciais presentes. Nenhum banco real é consultado neste ambiente.");
        }
        if (m.equals("GET")) {
            JSONObject shown = cfg == null ? new JSONObject() : copy(cfg);
            shown.remove("accessToken");
            return o("provider", provider, "configured", cfg != null, "active", provider.equals(t.pixMode), "config", shown);
        }
        if (provider.equals("pix-manual") && b.optString("key").isBlank()) throw fail(422, "PIX_KEY_REQUIRED", "Informe a chave Pix.");
        t.integrations.put(provider, copy(b));
        return o("ok", true, "provider", provider, "configured", true, "message", "Configuração salva.");
    }

    /** Static Pix BR Code (EMV) with CRC16-CCITT, so the copy-and-paste text is one a bank app reads. */
    String pixPayload(String key, long cents, String name, String city, String txid) throws JSONException {
        String account = f("00", "br.gov.bcb.pix") + f("01", key);
        String p = f("00", "01") + f("26", account) + f("52", "0000") + f("53", "986") + f("54", String.format(Locale.ROOT, "%.2f", cents / 100.0))
            + f("58", "BR") + f("59", ascii(name, 25)) + f("60", ascii(city, 15)) + f("62", f("05", ascii(txid, 25))) + "6304";
        int crc = 0xFFFF;
        for (char ch : p.toCharArray()) {
            crc ^= ch << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return p + String.format("%04X", crc & 0xFFFF);
    }

    static String f(String id, String v) { return id + String.format("%02d", v.length()) + v; }

    static String ascii(String v, int max) {
        String s = java.text.Normalizer.normalize(v, java.text.Normalizer.Form.NFD).replaceAll("[^A-Za-z0-9 .@-]", "").toUpperCase(Locale.ROOT);
        return s.isBlank() ? "X" : s.substring(0, Math.min(max, s.length()));
    }

    // ---- billing (always unpaid here), storefront, deletion, auto parts
    JSONObject billing(Tenant t) throws JSONException {
        return o("subscription", api.subscription(t), "blocked", t.blocked(), "plans", PLANS, "orders", new JSONArray(t.orders.values()),
            "message", t.blocked() ? "Assinatura bloqueada: pague a fatura em aberto." : "Período de teste ativo.");
    }

    JSONObject playCatalog(Tenant t) throws JSONException {
        JSONArray products = new JSONArray();
        for (JSONObject p : list(PLANS)) products.put(o("productId", "plan_" + p.getString("id"), "productType", "subs", "planId", p.get("id"), "name", p.get("name"), "priceLabel", p.get("priceLabel")));
        return o("enabled", true, "products", products, "accountId", t.id);
    }

    JSONObject invoice(Tenant t, String orderId, String step) throws JSONException {
        JSONObject order = t.orders.get(orderId);
        if (order == null) throw fail(404, "ORDER_NOT_FOUND", "Fatura não encontrada.");
        if (step.equals("prepare")) {
            order.put("preparedAt", now());
            return o("order", order, "status", order.get("status"), "checkoutUrl", api.origin + "/pay/" + orderId);
        }
        if (step.equals("status")) return o("order", order, "status", order.get("status"), "paid", false);
        throw fail(404, "NOT_FOUND", "Rota não encontrada.");
    }

    JSONObject deletionRequest(Tenant t, JSONObject b) throws JSONException {
        if (!t.password.equals(b.optString("password"))) throw fail(401, "INVALID_PASSWORD", "Senha da conta incorreta.");
        if (!b.optString("confirmation").trim().equalsIgnoreCase("EXCLUIR")) throw fail(422, "CONFIRMATION_REQUIRED", "Digite EXCLUIR para confirmar.");
        String id = b.optString("requestId", newId("del_"));
        t.integrations.put("_deletion", o("requestId", id, "status", "received", "requestedAt", now()));
        return o("ok", true, "requestId", id, "status", "received", "message", "Pedido de exclusão recebido. A conta será removida após a conferência.");
    }

    JSONObject createStorefront(Tenant t, JSONObject b) throws JSONException {
        String slug = b.optString("slug").trim().toLowerCase(Locale.ROOT);
        if (!slug.matches("[a-z0-9-]{3,40}")) throw fail(422, "SLUG_INVALID", "Use de 3 a 40 letras, números ou hífens no endereço.");
        t.storefront = o("slug", slug, "templateKey", b.optString("templateKey"), "source", b.optString("source"), "published", true,
            "publicUrl", api.origin + "/loja/" + slug, "config", t.storefront == null ? new JSONObject() : t.storefront.optJSONObject("config"));
        return o("ok", true, "storefront", t.storefront, "message", "Catálogo criado.");
    }

    JSONObject saveStorefront(Tenant t, JSONObject b) throws JSONException {
        if (t.storefront == null) throw fail(409, "STOREFRONT_MISSING", "Crie o catálogo antes de salvar.");
        JSONObject cfg = b.optJSONObject("config") == null ? new JSONObject() : b.getJSONObject("config");
        for (String k : keys(cfg)) t.storefront.getJSONObject("config").put(k, cfg.get(k));
        return o("ok", true, "storefront", t.storefront, "message", "Catálogo salvo.");
    }

    JSONArray autoPartsBrands(String type) throws JSONException {
        String[] brands = switch (type) {
            case "car", "carro", "cars" -> new String[] {"Chevrolet", "Fiat", "Ford", "Honda", "Hyundai", "Renault", "Toyota", "Volkswagen"};
            case "motorcycle", "moto", "motos" -> new String[] {"Honda", "Yamaha", "Suzuki", "Kawasaki"};
            case "truck", "caminhao", "trucks" -> new String[] {"Mercedes-Benz", "Scania", "Volvo", "Iveco"};
            default -> new String[0];
        };
        JSONArray a = new JSONArray();
        for (String b : brands) a.put(o("id", b.toLowerCase(Locale.ROOT), "name", b));
        return a;
    }
}
