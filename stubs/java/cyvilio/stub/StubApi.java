// Stand-in for the app's cloud server, used by tests and the start command: routing, in-memory
// state and the endpoints for accounts, devices, operators, bootstrap, catalog, sales, tables,
// print commands, settings, billing and the public links. native168 and reports: StubNative.
package cyvilio.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StubApi {
    record Resp(int status, String type, byte[] body) { }

    static final class Err extends RuntimeException {
        final int status; final String code;
        Err(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    static final class Tenant {
        String id, name, code, module, planId, email, password, ownerName, document, phone, pixMode = "manual";
        long trialEndsAt, revision; int saleSeq, codeSeq, tableSeq;
        boolean training, allowNegativeStock = true;
        JSONArray paymentMethods = new JSONArray(), autoPartsTypes = new JSONArray();
        JSONObject integrations = new JSONObject(), fiscal = new JSONObject(), productRules = new JSONObject(), storefront;
        final Map<String, JSONObject> devices = new LinkedHashMap<>(), employees = new LinkedHashMap<>(), products = new LinkedHashMap<>(),
            sales = new LinkedHashMap<>(), ops = new HashMap<>(), commands = new HashMap<>(), cash = new HashMap<>(), shifts = new HashMap<>(),
            orders = new LinkedHashMap<>();
        final List<JSONObject> cashHistory = new ArrayList<>();
        final TreeMap<Integer, JSONObject> tables = new TreeMap<>();
        final Map<String, Map<String, JSONObject>> business = new HashMap<>();
        Map<String, JSONObject> biz(String entity) { return business.computeIfAbsent(entity, k -> new LinkedHashMap<>()); }
        boolean blocked() { return System.currentTimeMillis() > trialEndsAt; }
    }

    record Session(Tenant t, String employeeId, String fingerprint) { }

    static final class Ctx {
        Map<String, String> h, q = new HashMap<>(); JSONObject b;
        Tenant t; JSONObject op, device;
    }

    static final JSONArray PLANS = new JSONArray()
        .put(o("id", "essencial", "name", "Essencial", "priceLabel", "R$ 49,90/mês", "priceCents", 4990, "highlighted", false))
        .put(o("id", "profissional", "name", "Profissional", "priceLabel", "R$ 89,90/mês", "priceCents", 8990, "highlighted", true))
        .put(o("id", "rede", "name", "Rede", "priceLabel", "R$ 149,90/mês", "priceCents", 14990, "highlighted", false));
    static final Map<String, String[]> CEPS = Map.of(
        "01001000", new String[] {"Praça da Sé", "Sé", "São Paulo", "SP", "3550308"},
        "30130010", new String[] {"Praça Sete de Setembro", "Centro", "Belo Horizonte", "MG", "3106200"},
        "80010000", new String[] {"Praça Tiradentes", "Centro", "Curitiba", "PR", "4106902"});
    static final Map<String, String> SCREEN_PERMISSION = Map.of("pos", "sell", "sales", "sell", "tables", "sell", "quotes", "sell", "service", "sell", "gas", "sell",
        "products", "products.edit", "stock", "stock.entry", "customers", "customers.manage", "finance", "finance.manage");
    static final Set<String> CONTROL = Set.of("baseRevision", "stockMode", "imageBase64", "imageMime", "permission", "revision",
        "metadataRevision", "stockRevision", "imageRevision", "pos_surcharge_enabled", "pos_surcharge_percent", "fingerprint");

    final String origin;
    final Map<String, Tenant> tenants = new LinkedHashMap<>();
    final Map<String, String> accountTokens = new HashMap<>();
    final Map<String, Session> opTokens = new HashMap<>();
    final Map<String, JSONObject> library = new LinkedHashMap<>(), published = new HashMap<>();
    final List<JSONObject> links = new ArrayList<>(), transfers = new ArrayList<>();
    final StubNative nat = new StubNative(this);

    StubApi(String origin) { this.origin = origin; }

    // ---- helpers
    // Android's org.json throws a checked JSONException; these two wrap it for use in lambdas.
    static JSONObject o(Object... kv) {
        try {
            JSONObject j = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            return j;
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    static Err fail(int status, String code, String message) { return new Err(status, code, message); }
    static Resp json(int status, JSONObject body) { return new Resp(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8)); }
    static JSONObject copy(JSONObject j) {
        try { return new JSONObject(j.toString()); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }
    static List<String> keys(JSONObject j) { List<String> k = new ArrayList<>(); j.keys().forEachRemaining(k::add); return k; }
    static String now() { return Instant.now().toString(); }
    static String newId(String prefix) { return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12); }
    static long cents(double units) { return Math.round(units * 100.0); }
    static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
        return String.valueOf(a).equals(String.valueOf(b));
    }
    static String sha256(byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static boolean has(JSONObject op, String permission) {
        JSONArray p = op.optJSONArray("permissions");
        for (int i = 0; p != null && i < p.length(); i++) if (p.optString(i).equals("*") || p.optString(i).equals(permission)) return true;
        return false;
    }
    static void need(Ctx c, String permission) throws JSONException {
        if (!has(c.op, permission)) throw fail(403, "PERMISSION_DENIED", "O operador não tem permissão para esta operação.");
    }
    /** The active operator whose PIN this is, if that operator may administer (permission "*"). */
    static JSONObject admin(Tenant t, String pin) throws JSONException {
        for (JSONObject e : t.employees.values())
            if (e.optBoolean("active", true) && !pin.isBlank() && pin.equals(e.optString("pin")) && has(e, "*")) return e;
        throw fail(403, "ADMIN_PIN_INVALID", "PIN administrativo não reconhecido.");
    }
    boolean online(JSONObject device) { return device != null && System.currentTimeMillis() - device.optLong("lastSeen") < 120_000; }
    JSONObject deviceById(Tenant t, String id) throws JSONException {
        for (JSONObject d : t.devices.values()) if (d.optString("id").equals(id) && !d.optBoolean("removed")) return d;
        return null;
    }

    String latestVersion = "1.0.69"; int latestVersionCode = 70;

    void expireTrial(String email) {
        synchronized (this) { for (Tenant t : tenants.values()) if (t.email.equalsIgnoreCase(email)) t.trialEndsAt = 0; }
    }

    // ---- HTTP entry
    synchronized Resp handle(String method, String target, Map<String, String> headers, byte[] raw) {
        int qi = target.indexOf('?');
        String path = qi < 0 ? target : target.substring(0, qi);
        try {
            Ctx c = new Ctx();
            c.h = headers;
            for (String part : (qi < 0 ? "" : target.substring(qi + 1)).split("&")) {
                int e = part.indexOf('=');
                if (e > 0) c.q.put(decode(part.substring(0, e)), decode(part.substring(e + 1)));
            }
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            c.b = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (path.startsWith("/api/")) return json(200, api(method, path.substring(5), c));
            if (path.equals("/updates/android-mobile-latest.json")) {
                boolean newer = !latestVersion.equals(c.q.getOrDefault("installed", ""));
                return json(200, o("latestVersion", latestVersion, "latestVersionCode", latestVersionCode, "downloadUrl", origin + "/downloads/android-" + latestVersion + ".apk",
                    "notes", latestVersionCode > 70 ? "Nova versão disponível." : "Versão atual.", "publishedAt", "2026-01-01T00:00:00Z", "signed", true, "sha256", "", "updateAvailable", newer));
            }
            // Only the three CEPs in CEPS are known here. Any other eight-digit CEP answers with
            // "erro" set, even a real one that the public CEP lookup would resolve to an address.
            if (path.matches("/ws/\\d{8}/json/?")) {
                String[] a = CEPS.get(path.substring(4, 12));
                return json(200, a == null ? o("erro", true)
                    : o("cep", path.substring(4, 12), "logradouro", a[0], "bairro", a[1], "localidade", a[2], "uf", a[3], "ibge", a[4]));
            }
            if (path.startsWith("/media/") && library.containsKey(path.substring(7))) {
                JSONObject img = library.get(path.substring(7));
                return new Resp(200, img.getString("mime"), Base64.getDecoder().decode(img.getString("data")));
            }
            if (path.startsWith("/q/")) {
                String key = path.substring(3);
                JSONObject pub = published.get(key.replace(".pdf", ""));
                if (pub != null && key.endsWith(".pdf")) return new Resp(200, "application/pdf", Base64.getDecoder().decode(pub.getString("pdf")));
                if (pub != null) return json(200, o("quote", pub.get("quote"), "downloadUrl", origin + "/q/" + key + ".pdf"));
            }
            throw fail(404, "NOT_FOUND", "Rota não encontrada.");
        } catch (Err e) {
            return json(e.status, o("error", e.getMessage(), "code", e.code));
        } catch (JSONException | IllegalArgumentException e) {
            return json(400, o("error", "Requisição inválida: " + e.getMessage(), "code", "BAD_REQUEST"));
        } catch (RuntimeException e) {
            return json(500, o("error", String.valueOf(e), "code", "INTERNAL"));
        }
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    Tenant account(Ctx c) throws JSONException {
        String auth = c.h.getOrDefault("authorization", "");
        String id = auth.startsWith("Bearer ") ? accountTokens.get(auth.substring(7).trim()) : null;
        if (id == null) throw fail(401, "AUTH_REQUIRED", "Entre novamente na sua conta.");
        return c.t = tenants.get(id);
    }

    /** Account and operator tokens; a blocked subscription answers 402 unless the route is billing. */
    Tenant op(Ctx c, boolean allowBlocked) throws JSONException {
        Tenant t = account(c);
        // The operator token travels in the app's "X-...-Operator-Token" header.
        Session s = c.h.entrySet().stream().filter(e -> e.getKey().endsWith("-operator-token")).map(e -> opTokens.get(e.getValue())).findFirst().orElse(null);
        if (s == null || s.t() != t) throw fail(401, "OPERATOR_TOKEN_INVALID", "Confirme o PIN do operador.");
        c.device = t.devices.get(s.fingerprint());
        if (c.device == null || c.device.optBoolean("removed")) throw fail(403, "DEVICE_REMOVED", "Este aparelho foi desconectado da empresa.");
        c.device.put("lastSeen", System.currentTimeMillis());
        c.op = t.employees.get(s.employeeId());
        if (c.op == null || !c.op.optBoolean("active", true)) throw fail(401, "OPERATOR_TOKEN_INVALID", "Operador desativado.");
        c.device.put("operatorName", c.op.optString("name"));
        if (!allowBlocked && t.blocked()) throw fail(402, "SUBSCRIPTION_PAYMENT_REQUIRED", "Assinatura bloqueada: regularize o pagamento.");
        return t;
    }

    // ---- routing
    JSONObject api(String m, String p, Ctx c) throws JSONException {
        String[] s = p.split("/");
        for (int i = 0; i < s.length; i++) s[i] = decode(s[i]);
        String k = m + " " + p;
        switch (k) {
            case "GET public/plans": return o("plans", PLANS);
            case "POST auth/register": return register(c.b);
            case "POST auth/login": return login(c.b);
            case "POST devices/register": return registerDevice(c, c.b);
            case "POST devices/extra-device/status": {
                JSONObject d = account(c).devices.get(c.b.optString("fingerprint"));
                if (d == null || d.optBoolean("removed")) throw fail(404, "DEVICE_NOT_FOUND", "Aparelho ainda não registrado.");
                return o("allowed", true, "device", o("id", d.get("id"), "name", d.get("name")));
            }
            case "POST android/operator/unlock": return unlock(account(c), c.b);
            case "GET android/operator/status": {
                Tenant t = account(c);
                boolean owner = t.employees.values().stream().anyMatch(e -> !e.optString("pin").isBlank());
                return o("pinConfigured", owner, "ownerPinSetupRequired", !owner, "code", owner ? "" : "OWNER_PIN_SETUP_REQUIRED",
                    "operators", t.employees.size(), "deviceRegistered", t.devices.containsKey(c.q.getOrDefault("fingerprint", "")));
            }
            case "POST android/operator/setup-owner-pin": return setupOwnerPin(account(c), c.b);
            case "GET autoparts/preferences": return o("selectedTypes", account(c).autoPartsTypes);
            case "POST autoparts/preferences": {
                Tenant t = account(c);
                t.autoPartsTypes = c.b.optJSONArray("selectedTypes") == null ? new JSONArray() : c.b.getJSONArray("selectedTypes");
                return o("selectedTypes", t.autoPartsTypes, "message", "Preferências salvas.");
            }
            case "GET autoparts/catalog": account(c); return o("type", c.q.get("type"), "brands", nat.autoPartsBrands(c.q.getOrDefault("type", "")));
            case "GET fiscal/config": return o("config", account(c).fiscal, "trainingMode", c.t.training);
            case "POST fiscal/config": {
                Tenant t = account(c);
                JSONObject cfg = copy(c.b); cfg.remove("fingerprint");
                t.fiscal = cfg;
                return o("config", cfg, "message", "Configuração fiscal salva.");
            }
            case "GET fiscal/training-mode": return o("trainingMode", account(c).training);
            case "POST fiscal/training-mode": account(c).training = c.b.optBoolean("trainingMode");
                return o("trainingMode", c.t.training, "message", c.t.training ? "Modo de treinamento ativado." : "Modo de treinamento desativado.");
            case "POST quotes/publish": return publishQuote(account(c), c.b);
            default: break;
        }
        if (s[0].equals("integrations")) return nat.integrations(m, s, account(c), c.b);
        if (k.equals("GET reports/operations")) { op(c, false); return nat.report(c); }
        if (!s[0].equals("android") || s.length < 2) throw fail(404, "NOT_FOUND", "Rota não encontrada.");
        boolean billing = s[1].equals("billing") || s[1].equals("play") || s[1].equals("account");
        Tenant t = op(c, billing);
        switch (k) {
            case "GET android/bootstrap": return bootstrap(c);
            case "GET android/catalog/pull": return catalog(t, c.q.containsKey("since") ? Long.parseLong(c.q.get("since")) : 0, Integer.parseInt(c.q.getOrDefault("limit", "1000")));
            case "POST android/catalog/push": return push(c);
            case "GET android/image-library/search": return searchLibrary(c);
            case "PUT android/image-library/catalog-product": return assignImage(t, c.b);
            case "POST android/products/internal-code": return internalCode(t);
            case "POST android/products/transactions": return nat.transactions(t, c.b);
            case "POST android/sales": return sale(c, c.b);
            case "POST android/pix/status": return pixStatus(c);
            case "POST android/native168": return nat.native168(c);
            case "POST android/business/mutate": return nat.mutate(c);
            case "GET android/employees": need(c, "*"); return o("employees", employees(t));
            case "POST android/employees": return saveEmployee(c);
            case "POST android/waiter-shift/open": case "POST android/waiter-shift/close": return shift(c, s[2].equals("open"));
            case "GET android/tables": return tableSnapshot(c);
            case "POST android/tables/batch": return createTables(c);
            case "GET android/storefront": return t.storefront == null ? o("exists", false) : copy(t.storefront).put("exists", true);
            case "POST android/storefront/create": return nat.createStorefront(t, c.b);
            case "POST android/storefront": return nat.saveStorefront(t, c.b);
            case "POST android/settings/checkout": return checkoutSettings(c);
            case "GET android/billing": return nat.billing(t);
            case "GET android/play/catalog": return nat.playCatalog(t);
            case "POST android/play/purchases/verify": throw fail(422, "PLAY_PURCHASE_NOT_VERIFIED", "A compra não pôde ser confirmada pela Google Play.");
            case "POST android/device/claim-host": return claimHost(c);
            case "POST android/account/deletion-request": return nat.deletionRequest(t, c.b);
            default: break;
        }
        if (s.length == 3 && s[1].equals("sales") && m.equals("GET")) return saleDetail(t, s[2]);
        if (s.length == 4 && s[1].equals("sales") && s[3].equals("cancel")) return cancelSale(c, s[2]);
        if (s.length == 4 && s[1].equals("sales") && s[3].equals("print")) {
            JSONObject sale = t.sales.get(s[2]);
            if (sale == null) throw fail(404, "SALE_NOT_FOUND", "Venda não encontrada.");
            return command(t, "sale_receipt", c.b.optString("printTargetDeviceId"), o("saleId", s[2], "copies", c.b.optInt("copies", 1)));
        }
        if (s.length == 4 && s[1].equals("commands") && s[3].equals("status")) return commandStatus(t, s[2]);
        if (s.length == 4 && s[1].equals("tables")) return tableAction(c, Integer.parseInt(s[2]), s[3]);
        if (s.length == 5 && s[1].equals("billing") && s[2].equals("orders")) return nat.invoice(t, s[3], s[4]);
        if (s.length == 3 && s[1].equals("devices") && m.equals("DELETE")) return removeDevice(c, s[2]);
        throw fail(404, "NOT_FOUND", "Rota não encontrada.");
    }

    // ---- accounts, devices, operators
    JSONObject register(JSONObject b) throws JSONException {
        String email = b.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(422, "INVALID_EMAIL", "Informe um e-mail válido.");
        if (b.optString("password").length() < 8) throw fail(422, "WEAK_PASSWORD", "A senha precisa ter pelo menos 8 caracteres.");
        if (b.optString("companyName").trim().length() < 2) throw fail(422, "COMPANY_REQUIRED", "Informe o nome da empresa.");
        if (!b.optBoolean("acceptTerms")) throw fail(422, "TERMS_REQUIRED", "Aceite os termos de uso.");
        JSONObject plan = list(PLANS).stream().filter(x -> x.optString("id").equals(b.optString("planId"))).findFirst()
            .orElseThrow(() -> fail(422, "PLAN_INVALID", "Escolha um plano."));
        if (tenants.values().stream().anyMatch(x -> x.email.equals(email))) throw fail(409, "EMAIL_IN_USE", "Este e-mail já tem uma conta.");
        Tenant t = new Tenant();
        t.id = newId("ten_"); t.email = email; t.password = b.getString("password"); t.name = b.getString("companyName").trim();
        t.code = String.valueOf(10000 + tenants.size() * 7 + new Random().nextInt(7)); t.planId = plan.getString("id");
        t.module = b.optString("businessModule", "retail"); t.ownerName = b.optString("name"); t.document = b.optString("document"); t.phone = b.optString("phone");
        t.trialEndsAt = System.currentTimeMillis() + 14L * 86_400_000L;
        String ownerId = newId("emp_");
        t.employees.put(ownerId, o("id", ownerId, "name", t.ownerName.isBlank() ? "Proprietário" : t.ownerName, "role", "owner",
            "permissions", new JSONArray().put("*"), "active", true, "pin", ""));
        for (String[] pm : new String[][] {{"cash", "cash", "Dinheiro"}, {"pix", "pix", "PIX · confirmar recebimento"},
            {"debit", "debit", "Maquininha · Débito"}, {"credit", "credit", "Maquininha · Crédito"}, {"fiado", "fiado", "Fiado / convênio"}})
            t.paymentMethods.put(o("id", pm[0], "kind", pm[1], "label", pm[2], "enabled", true, "quickAccess", !pm[0].equals("fiado"), "requiresCustomer", pm[0].equals("fiado")));
        String orderId = newId("ord_");
        t.orders.put(orderId, o("id", orderId, "status", "pending", "description", "Plano " + plan.getString("name"),
            "amountCents", plan.getInt("priceCents"), "dueDate", LocalDate.now().plusDays(14).toString()));
        tenants.put(t.id, t);
        return login(o("email", email, "password", b.getString("password"))).put("ok", true);
    }

    JSONObject login(JSONObject b) throws JSONException {
        String email = b.optString("email").trim().toLowerCase(Locale.ROOT);
        Tenant t = tenants.values().stream().filter(x -> x.email.equals(email) && x.password.equals(b.optString("password"))).findFirst()
            .orElseThrow(() -> fail(401, "INVALID_CREDENTIALS", "E-mail ou senha incorretos."));
        String token = "acc_" + UUID.randomUUID().toString().replace("-", "");
        accountTokens.put(token, t.id);
        return o("token", token, "user", o("email", t.email, "name", t.ownerName, "tenantName", t.name, "tenantId", t.id));
    }

    JSONObject registerDevice(Ctx c, JSONObject b) throws JSONException {
        Tenant t = account(c);
        String fp = b.optString("fingerprint");
        if (fp.isBlank()) throw fail(422, "FINGERPRINT_REQUIRED", "Aparelho sem identificação.");
        JSONObject d = t.devices.get(fp);
        if (d == null) t.devices.put(fp, d = o("id", newId("dev_"), "fingerprint", fp, "isHost", false, "createdAt", now()));
        d.put("name", b.optString("name", "Android")).put("platform", b.optString("platform", "android")).put("appBuild", b.optString("appBuild"))
            .put("architecture", b.optString("architecture")).put("removed", false)
            .put("token", c.h.get("authorization")).put("lastSeen", System.currentTimeMillis());
        return o("device", o("id", d.get("id"), "name", d.get("name")), "tenantId", t.id);
    }

    JSONObject unlock(Tenant t, JSONObject b) throws JSONException {
        String fp = b.optString("fingerprint");
        JSONObject d = t.devices.get(fp);
        if (d == null || d.optBoolean("removed")) throw fail(403, "DEVICE_NOT_REGISTERED", "Este aparelho não está autorizado nesta empresa.");
        if (t.employees.values().stream().allMatch(e -> e.optString("pin").isBlank()))
            throw fail(403, "OWNER_PIN_SETUP_REQUIRED", "Esta empresa ainda não tem um PIN cadastrado.");
        String pin = b.optString("pin");
        JSONObject op = t.employees.values().stream().filter(e -> e.optBoolean("active", true) && !pin.isBlank() && pin.equals(e.optString("pin")))
            .findFirst().orElseThrow(() -> fail(401, "PIN_INVALID", "PIN não reconhecido nesta empresa."));
        String token = "op_" + UUID.randomUUID().toString().replace("-", "");
        opTokens.put(token, new Session(t, op.getString("id"), fp));
        d.put("lastSeen", System.currentTimeMillis()).put("operatorName", op.optString("name"));
        return o("operatorToken", token, "operator", operatorJson(op), "tenantId", t.id, "subscriptionBlocked", t.blocked(),
            "hardBlocked", t.blocked(), "subscription", subscription(t), "device", o("id", d.get("id"), "name", d.get("name")));
    }

    static JSONObject operatorJson(JSONObject e) throws JSONException {
        return o("id", e.get("id"), "name", e.optString("name"), "role", e.optString("role", "operator"),
            "permissions", e.optJSONArray("permissions") == null ? new JSONArray() : e.getJSONArray("permissions"));
    }

    JSONObject subscription(Tenant t) throws JSONException {
        JSONArray features = new JSONArray();
        if (t.module.startsWith("technical")) features.put("technical_assistance");
        if (t.module.equals("restaurant")) features.put("tables");
        return o("status", t.blocked() ? "blocked" : "trial", "active", !t.blocked(), "planId", t.planId,
            "trialEndsAt", Instant.ofEpochMilli(t.trialEndsAt).toString(), "features", features, "paid", false);
    }

    JSONObject setupOwnerPin(Tenant t, JSONObject b) throws JSONException {
        if (!t.password.equals(b.optString("currentPassword"))) throw fail(401, "INVALID_PASSWORD", "Senha da conta incorreta.");
        String pin = b.optString("pin");
        if (!pin.matches("\\d{4,8}") || !pin.equals(b.optString("confirm"))) throw fail(422, "PIN_FORMAT", "Digite e confirme um PIN de 4 a 8 números.");
        JSONObject owner = t.employees.values().stream().filter(e -> e.optString("role").equals("owner")).findFirst().orElseThrow();
        if (!owner.optString("pin").isBlank()) throw fail(409, "OWNER_PIN_ALREADY_SET", "O PIN do proprietário já foi criado.");
        owner.put("pin", pin);
        return o("ok", true, "message", "PIN do proprietário criado. Digite-o para entrar.");
    }

    JSONArray employees(Tenant t) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject e : t.employees.values())
            a.put(operatorJson(e).put("active", e.optBoolean("active", true)).put("pinConfigured", !e.optString("pin").isBlank()));
        return a;
    }

    JSONObject saveEmployee(Ctx c) throws JSONException {
        Tenant t = c.t;
        admin(t, c.b.optString("adminPin"));
        JSONObject in = c.b.getJSONObject("employee");
        String id = in.optString("id");
        JSONObject e = id.isBlank() ? null : t.employees.get(id);
        if (!id.isBlank() && e == null) throw fail(404, "EMPLOYEE_NOT_FOUND", "Funcionário não encontrado.");
        if (in.optString("name").trim().length() < 2) throw fail(422, "NAME_REQUIRED", "Informe o nome do funcionário.");
        String pin = in.optString("pin");
        if (!pin.isBlank() && !pin.matches("\\d{4,8}")) throw fail(422, "PIN_FORMAT", "O PIN precisa ter de 4 a 8 números.");
        for (JSONObject other : t.employees.values())
            if (other != e && !pin.isBlank() && pin.equals(other.optString("pin"))) throw fail(409, "PIN_IN_USE", "Este PIN já pertence a outro operador.");
        if (e == null) t.employees.put(id = newId("emp_"), e = o("id", id, "pin", ""));
        boolean owner = e.optString("role").equals("owner");
        e.put("name", in.getString("name").trim()).put("role", owner ? "owner" : in.optString("role", "operator"))
            .put("active", owner || in.optBoolean("active", true))
            .put("permissions", owner ? new JSONArray().put("*") : in.optJSONArray("permissions") == null ? new JSONArray() : in.getJSONArray("permissions"));
        if (!pin.isBlank()) e.put("pin", pin);
        String eid = e.getString("id");
        if (!e.optBoolean("active")) opTokens.values().removeIf(x -> x.employeeId().equals(eid));
        return o("employees", employees(t), "message", "Equipe atualizada.");
    }

    JSONArray devices(Tenant t, JSONObject current) throws JSONException {
        JSONArray a = new JSONArray(); int seat = 0;
        for (JSONObject d : t.devices.values()) {
            if (d.optBoolean("removed")) continue;
            boolean cur = d == current, host = d.optBoolean("isHost");
            a.put(o("id", d.get("id"), "name", d.optString("name"), "platform", d.optString("platform"), "appBuild", d.optString("appBuild"),
                "isHost", host, "isCurrent", cur, "online", online(d), "cashOpen", t.cash.containsKey(d.getString("id")),
                "operatorName", d.optString("operatorName"), "currentScreen", "", "lastSeenAt", Instant.ofEpochMilli(d.optLong("lastSeen")).toString(),
                "canRemove", !host && !cur, "description", host ? "Host" : "Terminal", "seatNumber", ++seat));
        }
        return a;
    }

    JSONObject removeDevice(Ctx c, String id) throws JSONException {
        need(c, "*");
        JSONObject d = deviceById(c.t, id);
        if (d == null) throw fail(404, "DEVICE_NOT_FOUND", "Dispositivo não encontrado.");
        if (d == c.device || d.optBoolean("isHost")) throw fail(409, "DEVICE_PROTECTED", "O Host e o aparelho em uso ficam protegidos.");
        d.put("removed", true);
        // The removed device's login ends too: it must log in again to be authorised anew.
        if (c.t.devices.values().stream().noneMatch(x -> !x.optBoolean("removed") && x.optString("token").equals(d.optString("token"))))
            accountTokens.remove(d.optString("token").replace("Bearer ", ""));
        opTokens.values().removeIf(x -> x.t() == c.t && x.fingerprint().equals(d.optString("fingerprint")));
        return o("devices", devices(c.t, c.device), "message", "Dispositivo desconectado com segurança.");
    }

    JSONObject claimHost(Ctx c) throws JSONException {
        need(c, "*");
        for (JSONObject d : c.t.devices.values()) d.put("isHost", d == c.device);
        return o("ok", true, "deviceRole", "host", "devices", devices(c.t, c.device), "message", "Este aparelho agora é o Host da empresa.");
    }

    // ---- bootstrap and catalog
    JSONObject bootstrap(Ctx c) throws JSONException {
        Tenant t = c.t;
        String did = c.device.getString("id");
        JSONObject manual = t.integrations.optJSONObject("pix-manual");
        JSONArray targets = new JSONArray(), methods = new JSONArray(), perms = c.op.getJSONArray("permissions");
        for (JSONObject d : t.devices.values())
            if (d.optBoolean("isHost") && !d.optBoolean("removed")) {
                boolean cash = t.cash.containsKey(d.getString("id"));
                targets.put(o("id", d.get("id"), "name", d.optString("name"), "online", online(d), "isHost", true, "cashOpen", cash,
                    "availableForPrint", online(d) && cash, "operatorName", d.optString("operatorName"), "description", "Host"));
            }
        for (JSONObject pm : list(t.paymentMethods)) if (pm.optBoolean("enabled", true)) methods.put(pm);
        boolean restaurant = t.module.equals("restaurant") || !t.tables.isEmpty();
        JSONArray nav = new JSONArray(List.of("home", "pos", "products", "stock", "sales", "customers", "finance", "quotes", "reports", "branches", "settings"));
        if (restaurant) nav.put("tables");
        if (t.module.startsWith("technical")) nav.put("service");
        if (t.module.equals("gas")) nav.put("gas");
        // Each operator gets only the entries their permissions open.
        JSONArray allowed = new JSONArray();
        for (int i = 0; i < nav.length(); i++) if (nav.getString(i).equals("home") || has(c.op, SCREEN_PERMISSION.getOrDefault(nav.getString(i), "*"))) allowed.put(nav.get(i));
        nav = allowed;
        JSONArray modules = new JSONArray();
        for (int i = 0; i < nav.length(); i++) modules.put(o("id", nav.get(i), "label", nav.get(i), "screen", nav.get(i)));
        JSONObject shift = t.shifts.get(did + ":" + c.op.getString("id"));
        return o("tenantId", t.id, "companyName", t.name,
            "company", o("id", t.id, "name", t.name, "document", t.document, "phone", t.phone, "email", t.email, "companyCode", t.code),
            "businessModule", t.module, "deviceRole", c.device.optBoolean("isHost") ? "host" : "terminal",
            "operationMode", c.op.optString("role").equals("waiter") ? "waiter" : "cashier", "waiterShift", shift,
            "operator", operatorJson(c.op), "permissions", perms, "navigation", nav, "modules", modules,
            "subscription", subscription(t), "subscriptionBlocked", false,
            "pix", o("provider", t.pixMode, "manualOffline", manual == null ? null : o("key", manual.optString("key"),
                "merchantName", manual.optString("merchantName", t.name), "city", manual.optString("city"))),
            "catalog", catalog(t, Long.parseLong(c.q.getOrDefault("catalogSince", "0")), 1000),
            "cash", t.cash.get(did), "allowNegativeStock", t.allowNegativeStock, "paymentMethods", methods,
            "printTargets", targets, "defaultPrintTargetId", targets.length() > 0 ? targets.getJSONObject(0).get("id") : "",
            "devices", devices(t, c.device), "business", nat.business(t), "recentSales", nat.recentSales(c, 50),
            "fiscalVisible", t.fiscal.length() > 0, "fiscalReady", t.fiscal.optBoolean("enabled"), "fiscalTrainingMode", t.training, "fiscalCheckoutSupported", false,
            "restaurant", tableSnapshot(c), "storefront", t.storefront);
    }

    JSONObject catalog(Tenant t, long since, int limit) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : t.products.values()) if (r.getLong("revision") > since) rows.add(r);
        rows.sort(Comparator.comparingLong(r -> r.optLong("revision")));
        boolean more = rows.size() > limit;
        if (more) rows = rows.subList(0, limit);
        long next = more ? rows.get(rows.size() - 1).getLong("revision") : t.revision;
        return o("rows", new JSONArray(rows), "hasMore", more, "nextSince", next, "currentRevision", t.revision, "productRules", t.productRules);
    }

    JSONObject push(Ctx c) throws JSONException {
        Tenant t = c.t;
        need(c, c.b.optString("permission", "products.edit"));
        JSONArray accepted = new JSONArray(), unchanged = new JSONArray(), conflicts = new JSONArray();
        List<JSONObject> products = list(c.b.optJSONArray("products"));
        if (products.size() > 500) throw fail(422, "TOO_MANY_PRODUCTS", "Envie no máximo 500 produtos por vez.");
        for (JSONObject p : products) {
            String key = p.optString("catalogKey", p.optString("id"));
            if (key.isBlank()) { conflicts.put(o("reason", "missing_key", "catalogKey", "")); continue; }
            JSONObject row = t.products.get(key);
            JSONObject prev = row == null ? o("id", p.optString("id", key), "catalogKey", key) : row.getJSONObject("product"), next = copy(prev);
            for (String f : keys(p)) if (!CONTROL.contains(f) && !f.startsWith("_")) next.put(f, p.get(f));
            if (row != null && "preserve".equals(p.optString("stockMode"))) next.put("stock", prev.opt("stock"));
            if (!p.optString("imageBase64").isBlank()) {
                byte[] data = Base64.getMimeDecoder().decode(p.getString("imageBase64"));
                String sha = sha256(data);
                library.put(sha, o("sha256", sha, "mime", p.optString("imageMime", "image/jpeg"), "data", Base64.getEncoder().encodeToString(data),
                    "productName", next.optString("name"), "productCode", next.optString("barcode", next.optString("sku")), "category", next.optString("category")));
                next.put("imageUrl", "/media/" + sha).put("imageSha256", sha);
            }
            next.put("effective_price", next.optDouble("price", 0));
            boolean stock = !same(prev.opt("stock"), next.opt("stock")), image = !same(prev.optString("imageSha256"), next.optString("imageSha256")), meta = false;
            for (String f : keys(next))
                if (!Set.of("stock", "imageUrl", "image_url", "image_path", "imagePath", "imageSha256").contains(f) && !same(prev.opt(f), next.opt(f))) meta = true;
            long base = p.optLong("baseRevision");
            if (row != null) {
                if (!meta && !stock && !image) { unchanged.put(row); continue; }
                String reason = stock && row.optLong("stockRevision") > base ? "newer_cloud_stock"
                    : image && row.optLong("imageRevision") > base ? "newer_cloud_image"
                    : meta && row.optLong("metadataRevision") > base ? "newer_cloud_revision" : null;
                if (reason != null) { conflicts.put(o("reason", reason, "catalogKey", key, "row", row)); continue; }
            } else t.products.put(key, row = o("catalogKey", key, "metadataRevision", 0, "stockRevision", 0, "imageRevision", 0));
            long rev = ++t.revision;
            row.put("product", next).put("revision", rev).put("deleted", next.optBoolean("deleted"))
                .put("imageUrl", next.optString("imageUrl")).put("imageSha256", next.optString("imageSha256"));
            if (meta || row.getLong("metadataRevision") == 0) row.put("metadataRevision", rev);
            if (stock || row.getLong("stockRevision") == 0) row.put("stockRevision", rev);
            if (image) row.put("imageRevision", rev);
            accepted.put(row);
        }
        return o("accepted", accepted, "unchanged", unchanged, "acceptedCount", accepted.length(), "conflicts", conflicts,
            "conflictCount", conflicts.length(), "queued", false, "currentRevision", t.revision,
            "message", conflicts.length() > 0 ? "Há produtos alterados em outro aparelho." : "Produtos sincronizados.");
    }

    /** Changes the stock of a product (or one of its variants) and bumps its revisions; returns {before, after}. */
    double[] moveStock(Tenant t, String catalogKey, String variantId, double delta) throws JSONException {
        JSONObject row = t.products.get(catalogKey);
        if (row == null) return null;
        JSONObject target = row.getJSONObject("product");
        for (JSONObject v : list(target.optJSONArray("variants")))
            if (!variantId.isBlank() && variantId.equals(v.optString("id", v.optString("localId")))) target = v;
        double before = target.optDouble("stock", 0), after = before + delta;
        if (after < 0 && !t.allowNegativeStock) throw fail(409, "INSUFFICIENT_STOCK", "Estoque insuficiente para " + row.getJSONObject("product").optString("name") + ".");
        target.put("stock", after);
        long rev = ++t.revision;
        row.put("revision", rev).put("stockRevision", rev);
        return new double[] {before, after};
    }

    /** A partner's product row copied into this company with fresh revisions and no stock. */
    void cloneRow(Tenant t, JSONObject src) throws JSONException {
        long rev = ++t.revision;
        t.products.put(src.getString("catalogKey"), copy(src).put("revision", rev).put("metadataRevision", rev).put("stockRevision", rev)
            .put("imageRevision", 0).put("product", copy(src.getJSONObject("product")).put("stock", 0)));
    }

    JSONObject searchLibrary(Ctx c) throws JSONException {
        String query = c.q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        JSONArray products = new JSONArray();
        for (JSONObject img : library.values()) {
            String text = (img.optString("productName") + " " + img.optString("productCode") + " " + img.optString("category")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && !text.contains(query) || products.length() >= Integer.parseInt(c.q.getOrDefault("limit", "40"))) continue;
            JSONObject image = o("sha256", img.get("sha256"), "imageSha256", img.get("sha256"), "imageUrl", "/media/" + img.get("sha256"));
            products.put(o("productName", img.get("productName"), "productCode", img.get("productCode"), "category", img.get("category"),
                "images", new JSONArray().put(image)));
        }
        return o("query", query, "products", products);
    }

    JSONObject assignImage(Tenant t, JSONObject b) throws JSONException {
        JSONObject img = library.get(b.optString("imageSha256")), row = t.products.get(b.optString("catalogKey"));
        if (img == null) throw fail(404, "IMAGE_NOT_FOUND", "Imagem não encontrada na biblioteca.");
        if (row == null) throw fail(404, "PRODUCT_NOT_FOUND", "Produto não encontrado.");
        String url = "/media/" + img.get("sha256");
        long rev = ++t.revision;
        row.getJSONObject("product").put("imageUrl", url).put("imageSha256", img.get("sha256"));
        row.put("imageUrl", url).put("imageSha256", img.get("sha256")).put("revision", rev).put("imageRevision", rev);
        return o("ok", true, "images", new JSONArray().put(o("imageUrl", url, "imageSha256", img.get("sha256"))));
    }

    JSONObject internalCode(Tenant t) throws JSONException {
        // EAN-13 in the in-store range (prefix 2), unique within the company.
        String code;
        do {
            String body = "2" + String.format("%011d", ++t.codeSeq);
            int sum = 0;
            for (int i = 0; i < 12; i++) sum += (body.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            code = body + (10 - sum % 10) % 10;
            String x = code;
            if (t.products.values().stream().noneMatch(r -> x.equals(r.optJSONObject("product").optString("barcode")))) break;
        } while (true);
        return o("code", code);
    }

    // ---- sales, Pix, print commands
    JSONObject sale(Ctx c, JSONObject b) throws JSONException {
        Tenant t = c.t;
        String opId = b.optString("operationId");
        if (opId.isBlank()) throw fail(400, "OPERATION_ID_REQUIRED", "Venda sem identificação.");
        if (t.ops.containsKey("sale:" + opId)) return copy(t.ops.get("sale:" + opId));
        need(c, "sell");
        JSONObject in = b.getJSONObject("sale");
        List<JSONObject> items = list(in.optJSONArray("items"));
        if (items.isEmpty()) throw fail(422, "ITEMS_REQUIRED", "Adicione produtos à venda.");
        long total = 0, cost = 0;
        JSONArray lines = new JSONArray();
        for (JSONObject it : items) {
            double q = it.optDouble("quantity", 0), price = it.optDouble("unitPrice", 0);
            if (!(q > 0) || !(price >= 0)) throw fail(422, "ITEM_INVALID", "Confira as quantidades e preços dos itens.");
            JSONObject row = t.products.get(it.optString("catalogKey"));
            double stockQty = it.optDouble("stockQuantity", 0) > 0 ? it.getDouble("stockQuantity") : q * it.optDouble("stockMultiplier", 1);
            long lineCost = row == null ? 0 : cents(stockQty * row.getJSONObject("product").optDouble("cost", 0));
            long lt = cents(q * price);
            total += lt; cost += lineCost;
            lines.put(o("name", it.optString("name"), "quantity", q, "unit", it.optString("unit", "UN"), "unitPriceCents", cents(price), "totalCents", lt,
                "costCents", lineCost, "catalogKey", it.optString("catalogKey"), "productId", it.optString("productId"), "barcode", it.optString("barcode"),
                "sku", it.optString("sku"), "variantId", it.optString("variantId"), "stockQuantity", stockQty));
        }
        String primaryKind = in.optString("paymentKind", kindOf(t, in.optString("paymentMethod")));
        List<JSONObject> pays = list(in.optJSONArray("payments"));
        if (pays.isEmpty()) pays = List.of(o("method", in.optString("paymentMethod"), "kind", primaryKind, "label", in.optString("paymentLabel", in.optString("paymentMethod")), "amountCents", total));
        long paid = 0, pixCents = 0, fiadoCents = 0;
        for (JSONObject pm : pays) {
            paid += pm.optLong("amountCents");
            if (pm.optString("kind").equals("pix")) pixCents += pm.optLong("amountCents");
            if (pm.optString("kind").equals("fiado")) fiadoCents += pm.optLong("amountCents");
        }
        if (Math.abs(paid - total) > Math.max(1, items.size())) throw fail(422, "PAYMENT_TOTAL_MISMATCH", "A soma dos pagamentos difere do total da venda.");
        JSONObject customer = in.optJSONObject("customer");
        if (fiadoCents > 0 && (customer == null || customer.optString("id").isBlank() && (customer.optString("name").isBlank() || customer.optString("phone").isBlank())))
            throw fail(422, "CUSTOMER_REQUIRED", "No fiado, escolha um cliente ou informe nome e WhatsApp.");
        if (in.optBoolean("tableCheckout") && !t.tables.containsKey(in.optInt("tableId"))) throw fail(404, "TABLE_NOT_FOUND", "Mesa não encontrada.");
        boolean manualConfirmed = in.optBoolean("offlineManualPixConfirmed");
        String id = newId("sale_"), number = String.format("%06d", ++t.saleSeq);
        String soldAt = in.optString("soldAt", now());
        JSONObject sale = o("id", id, "number", number, "operationId", opId, "soldAt", soldAt,
            "businessDate", in.optString("businessDate", soldAt.substring(0, 10)), "deviceId", c.device.get("id"), "deviceName", c.device.optString("name"),
            "operatorId", c.op.get("id"), "operatorName", c.op.optString("name"), "paymentMethod", in.optString("paymentMethod"),
            "paymentLabel", in.optString("paymentLabel", in.optString("paymentMethod")), "payments", new JSONArray(pays), "items", lines,
            "totalCents", paid, "costCents", cost, "fiadoCents", fiadoCents, "customer", customer, "status", "pending_payment",
            "printReceipt", in.optBoolean("printReceipt"), "printTargetDeviceId", in.optString("printTargetDeviceId"),
            "cashSessionId", in.optString("cashSession169"), "tableId", in.optBoolean("tableCheckout") ? in.optInt("tableId") : null,
            "creditDueDate", in.optString("creditDueDate"), "creditInstallments", in.optInt("creditInstallments", 1),
            "creditIntervalDays", in.optInt("creditIntervalDays", 30), "fiscalStatus", in.optBoolean("fiscalRequested") ? (t.training ? "training" : "pending") : "");
        boolean pending = pixCents > 0 && !manualConfirmed;
        JSONObject resp = o("ok", true, "saleId", id, "operationId", opId, "saleNumber", number, "totalCents", paid, "printFailed", false, "inventoryPending", false);
        if (pending) {
            boolean manual = !StubNative.automatic(t.pixMode);
            JSONObject cfg = t.integrations.optJSONObject("pix-manual");
            String copyPaste = manual && cfg != null && !cfg.optString("key").isBlank() ? nat.pixPayload(cfg.getString("key"), pixCents, cfg.optString("merchantName", t.name), cfg.optString("city", "SAO PAULO"), number) : "";
            if (!manual) copyPaste = nat.pixPayload("pix@" + t.pixMode + ".example", pixCents, t.name, "SAO PAULO", number);
            resp.put("status", "pending_payment").put("paymentStatus", manual ? "awaiting_manual_confirmation" : "pending").put("provider", t.pixMode)
                .put("manualConfirmation", manual).put("amountCents", pixCents).put("copyPaste", copyPaste).put("withoutQrCode", copyPaste.isBlank())
                .put("message", manual ? "Receba o Pix e confirme o recebimento." : "Aguardando o pagamento do Pix.");
            sale.put("pixProvider", t.pixMode);
        } else {
            settle(t, sale);
            resp.put("status", "approved").put("paymentStatus", "approved").put("message", "Venda " + number + " registrada.").put("hostCommandId", sale.optString("hostCommandId"));
        }
        t.sales.put(id, sale);
        t.ops.put("sale:" + opId, copy(resp));
        return resp;
    }

    static String kindOf(Tenant t, String method) throws JSONException {
        for (JSONObject pm : list(t.paymentMethods)) if (pm.optString("id").equals(method)) return pm.optString("kind", method);
        return method;
    }

    /** Approves a sale: takes stock off, books fiado instalments, settles its table and queues the receipt print. */
    void settle(Tenant t, JSONObject sale) throws JSONException {
        for (JSONObject l : list(sale.getJSONArray("items"))) moveStock(t, l.optString("catalogKey"), l.optString("variantId"), -l.optDouble("stockQuantity"));
        sale.put("status", "approved").put("stockTaken", true);
        if (sale.optLong("fiadoCents") > 0) nat.bookCredit(t, sale);
        if (!sale.isNull("tableId")) {
            JSONObject table = t.tables.get(sale.getInt("tableId"));
            if (table != null) table.put("status", "free").put("items", new JSONArray()).put("openedAt", "").put("openedById", "").put("updatedAt", now());
        }
        if (sale.optBoolean("printReceipt") && !sale.optString("printTargetDeviceId").isBlank())
            sale.put("hostCommandId", command(t, "sale_receipt", sale.getString("printTargetDeviceId"), o("saleId", sale.get("id"))).optString("commandId"));
    }

    JSONObject pixStatus(Ctx c) throws JSONException {
        JSONObject sale = c.t.sales.get(c.b.optString("saleId"));
        if (sale == null) throw fail(404, "SALE_NOT_FOUND", "Cobrança não encontrada.");
        // Only a manual Pix can be confirmed by the operator; a bank Pix waits for the bank, which the stand-in has none of.
        if (sale.getString("status").equals("pending_payment") && c.b.optBoolean("confirm") && !StubNative.automatic(sale.optString("pixProvider"))) settle(c.t, sale);
        String st = sale.getString("status").equals("pending_payment") ? "pending" : sale.getString("status");
        return o("saleId", sale.get("id"), "status", st, "paymentStatus", st, "saleNumber", sale.get("number"), "hostCommandId", sale.optString("hostCommandId"));
    }

    JSONObject saleDetail(Tenant t, String id) throws JSONException {
        JSONObject sale = t.sales.get(id);
        if (sale == null) throw fail(404, "SALE_NOT_FOUND", "Venda não encontrada.");
        return o("sale", nat.saleSummary(sale, false), "items", sale.get("items"), "payments", sale.get("payments"));
    }

    JSONObject cancelSale(Ctx c, String id) throws JSONException {
        JSONObject sale = c.t.sales.get(id);
        if (sale == null) throw fail(404, "SALE_NOT_FOUND", "Venda não encontrada.");
        if (c.b.optString("reason").trim().length() < 3) throw fail(422, "REASON_REQUIRED", "Informe o motivo do cancelamento.");
        JSONObject by = admin(c.t, c.b.optString("pin"));
        if (sale.getString("status").equals("cancelled")) return o("applied", false, "alreadyCancelled", true, "message", "A venda já estava cancelada.");
        if (sale.optBoolean("stockTaken"))
            for (JSONObject l : list(sale.getJSONArray("items"))) moveStock(c.t, l.optString("catalogKey"), l.optString("variantId"), l.optDouble("stockQuantity"));
        for (JSONObject a : c.t.biz("accounts").values()) if (a.optString("credit_sale_id").equals(id)) a.put("status", "cancelled");
        sale.put("status", "cancelled").put("cancelReason", c.b.optString("reason").trim()).put("cancelledBy", by.optString("name")).put("cancelledAt", now());
        return o("applied", true, "alreadyCancelled", false, "message", "Venda " + sale.get("number") + " cancelada; estoque devolvido.");
    }

    JSONObject command(Tenant t, String kind, String targetId, JSONObject payload) throws JSONException {
        JSONObject target = deviceById(t, targetId);
        if (target == null) throw fail(404, "PRINT_TARGET_NOT_FOUND", "O caixa escolhido não está mais autorizado.");
        String id = newId("cmd_");
        t.commands.put(id, o("id", id, "kind", kind, "targetDeviceId", targetId, "status", "pending", "payload", payload, "createdAt", now()));
        boolean waiting = !online(target);
        return o("commandId", id, "waitingForTarget", waiting,
            "message", waiting ? "Comando guardado para " + target.optString("name") + "; será impresso quando o caixa ficar online." : "Comando enviado para " + target.optString("name") + ".");
    }

    JSONObject commandStatus(Tenant t, String id) throws JSONException {
        JSONObject cmd = t.commands.get(id);
        if (cmd == null) throw fail(404, "COMMAND_NOT_FOUND", "Comando não encontrado.");
        JSONObject target = deviceById(t, cmd.getString("targetDeviceId"));
        // The host stands in for the Windows till: an online host takes the command at once.
        if (cmd.getString("status").equals("pending") && target != null && target.optBoolean("isHost") && online(target))
            cmd.put("status", "applied").put("result", o("printed", true, "printerName", target.optString("name") + " · Padrão"));
        return o("id", id, "status", cmd.getString("status"), "result", cmd.opt("result"));
    }

    // ---- cash-free settings
    JSONObject checkoutSettings(Ctx c) throws JSONException {
        need(c, "*");
        JSONArray methods = c.b.optJSONArray("paymentMethods");
        if (methods != null) {
            if (list(methods).stream().noneMatch(x -> x.optBoolean("enabled"))) throw fail(422, "PAYMENT_METHOD_REQUIRED", "Deixe ao menos uma forma de pagamento ativa.");
            for (JSONObject pm : list(methods)) pm.put("requiresCustomer", pm.optString("kind").equals("fiado"));
            c.t.paymentMethods = methods;
        }
        if (c.b.has("allowNegativeStock")) c.t.allowNegativeStock = c.b.getBoolean("allowNegativeStock");
        return o("ok", true, "message", "Configurações do caixa salvas.", "paymentMethods", c.t.paymentMethods, "allowNegativeStock", c.t.allowNegativeStock);
    }

    JSONObject publishQuote(Tenant t, JSONObject b) throws JSONException {
        JSONObject quote = b.optJSONObject("quote");
        String pdf = b.optString("pdfBase64");
        if (quote == null || pdf.isBlank()) throw fail(422, "QUOTE_INVALID", "Orçamento sem PDF.");
        Base64.getDecoder().decode(pdf);
        String token = sha256((t.id + ":" + quote.optString("id")).getBytes(StandardCharsets.UTF_8)).substring(0, 24);
        published.put(token, o("quote", quote, "pdf", pdf, "tenantId", t.id));
        return o("ok", true, "publicUrl", origin + "/q/" + token, "downloadUrl", origin + "/q/" + token + ".pdf");
    }

    // ---- waiter shifts and tables
    JSONObject shift(Ctx c, boolean open) throws JSONException {
        String key = c.device.getString("id") + ":" + c.op.getString("id");
        JSONObject cur = c.t.shifts.get(key);
        if (open) {
            if (cur != null) return o("waiterShift", cur, "message", "O turno já estava aberto.");
            c.t.shifts.put(key, cur = o("id", newId("shf_"), "status", "open", "openedAt", now(), "operatorName", c.op.optString("name"), "deviceId", c.device.get("id")));
            return o("waiterShift", cur, "message", "Turno aberto.");
        }
        if (cur == null) throw fail(409, "SHIFT_NOT_OPEN", "Não há turno aberto neste aparelho.");
        c.t.shifts.remove(key);
        return o("waiterShift", null, "closed", cur.put("status", "closed").put("closedAt", now()), "message", "Turno encerrado.");
    }

    JSONObject tableSnapshot(Ctx c) throws JSONException {
        JSONArray out = new JSONArray();
        boolean admin = has(c.op, "*");
        for (JSONObject tb : c.t.tables.values()) {
            long totalCents = 0; double count = 0;
            for (JSONObject it : list(tb.optJSONArray("items"))) { totalCents += it.optLong("totalCents"); count += 1; }
            boolean own = c.op.getString("id").equals(tb.optString("openedById"));
            JSONObject target = deviceById(c.t, tb.optString("printTargetDeviceId"));
            out.put(copy(tb).put("originalTotalCents", totalCents).put("paidCents", 0).put("remainingCents", totalCents).put("itemCount", (int) count)
                .put("ownedByCurrentOperator", own).put("canCharge", (own || admin) && totalCents > 0)
                .put("printTargetDeviceName", target == null ? "" : target.optString("name")).put("printTargetOnline", online(target))
                .put("printTargetCashOpen", target != null && c.t.cash.containsKey(target.getString("id"))));
        }
        boolean on = c.t.module.equals("restaurant") || !c.t.tables.isEmpty();
        return o("enabled", on, "kitchenEnabled", on, "tables", out);
    }

    JSONObject createTables(Ctx c) throws JSONException {
        need(c, "*");
        int n = c.b.optInt("quantity"), cap = c.b.optInt("capacity");
        if (n < 1 || n > 100 || cap < 1 || cap > 50) throw fail(422, "TABLES_INVALID", "Informe de 1 a 100 mesas com 1 a 50 lugares.");
        for (int i = 0; i < n; i++) {
            int id = ++c.t.tableSeq;
            c.t.tables.put(id, o("id", id, "code", String.format("M%02d", id), "name", "Mesa " + String.format("%02d", id), "capacity", cap, "status", "free",
                "updatedAt", now(), "items", new JSONArray(), "openedAt", "", "openedById", "", "openedByOperatorName", "", "openedByDeviceName", "",
                "openedSource", "", "printTargetDeviceId", ""));
        }
        return tableSnapshot(c);
    }

    JSONObject tableAction(Ctx c, int id, String action) throws JSONException {
        JSONObject tb = c.t.tables.get(id);
        if (tb == null) throw fail(404, "TABLE_NOT_FOUND", "Mesa não encontrada.");
        switch (action) {
            case "name":
                need(c, "*");
                if (c.b.optString("name").trim().isEmpty()) throw fail(422, "NAME_REQUIRED", "Informe o nome da mesa.");
                tb.put("name", c.b.getString("name").trim()).put("updatedAt", now());
                return tableSnapshot(c);
            case "status": {
                String st = c.b.optString("status");
                if (!Set.of("free", "occupied", "reserved", "closing").contains(st)) throw fail(422, "STATUS_INVALID", "Situação inválida.");
                if (st.equals("free") && tb.optJSONArray("items").length() > 0) throw fail(409, "TABLE_HAS_ITEMS", "A mesa tem consumo; cobre ou cancele antes de liberar.");
                tb.put("status", st).put("printTargetDeviceId", c.b.optString("printTargetDeviceId", tb.optString("printTargetDeviceId"))).put("updatedAt", now());
                return tableSnapshot(c).put("message", "Mesa atualizada.");
            }
            case "cancel": {
                if (c.b.optString("reason").trim().length() < 5) throw fail(422, "REASON_REQUIRED", "Informe o motivo do cancelamento.");
                admin(c.t, c.b.optString("pin"));
                tb.put("status", "free").put("items", new JSONArray()).put("openedAt", "").put("openedById", "").put("openedByOperatorName", "").put("updatedAt", now());
                return o("tablesSnapshot", tableSnapshot(c), "message", tb.optString("name") + " cancelada.");
            }
            case "orders": {
                String opId = c.b.optString("operationId");
                if (opId.isBlank()) throw fail(400, "OPERATION_ID_REQUIRED", "Pedido sem identificação.");
                if (c.t.ops.containsKey("order:" + opId)) return copy(c.t.ops.get("order:" + opId));
                List<JSONObject> items = list(c.b.optJSONArray("items"));
                if (items.isEmpty()) throw fail(422, "ITEMS_REQUIRED", "Adicione pelo menos um produto ao pedido.");
                JSONArray current = tb.getJSONArray("items");
                for (JSONObject it : items) {
                    double q = it.optDouble("quantity", 0), price = it.optDouble("unitPrice", 0);
                    if (!(q > 0)) throw fail(422, "ITEM_INVALID", "Confira as quantidades.");
                    current.put(o("catalogKey", it.optString("catalogKey"), "name", it.optString("name"), "quantity", q, "unitPriceCents", cents(price), "totalCents", cents(q * price)));
                }
                if (tb.optString("openedAt").isBlank())
                    tb.put("openedAt", now()).put("openedById", c.op.get("id")).put("openedByOperatorName", c.op.optString("name"))
                        .put("openedByDeviceName", c.device.optString("name")).put("openedSource", "android");
                tb.put("status", "occupied").put("updatedAt", now());
                JSONObject resp = o("ok", true, "operationId", opId, "orderId", c.b.optString("remoteOrderId", opId), "message", "Pedido enviado para " + tb.optString("name") + ".");
                String target = c.b.optString("printTargetDeviceId", tb.optString("printTargetDeviceId"));
                if (c.b.optBoolean("sendToKitchen") && !target.isBlank())
                    resp.put("hostCommandId", command(c.t, "kitchen_order", target, o("tableId", id, "items", new JSONArray(items))).optString("commandId"));
                c.t.ops.put("order:" + opId, copy(resp));
                return resp.put("restaurant", tableSnapshot(c));
            }
            case "conference":
                if (tb.optJSONArray("items").length() == 0) throw fail(409, "TABLE_EMPTY", "A mesa não tem consumo.");
                return command(c.t, "table_conference", c.b.optString("printTargetDeviceId", tb.optString("printTargetDeviceId")), o("tableId", id));
            default: throw fail(404, "NOT_FOUND", "Rota não encontrada.");
        }
    }
}
