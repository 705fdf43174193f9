/*
 * Stands in for the account and billing side: the Customer API (data/CustomerApiService.kt,
 * .../zalrevan-admin-api/api/v1/customer/...), the terms document (util/TermsGate.kt,
 * admin.example/admin-api/api/v1/customer/terms), the TV QR login (ui/login/TvQrLogin.kt,
 * app.service.example/acesso-tv/api/tv-login/...) and the update manifest (update/AppUpdates.kt).
 *
 * Accounts, plans and coupons come from stubs/standins.json; sessions, registrations, payments and
 * pairings live in memory. Registration prints its 6-digit code to the log ("[customer] código de
 * verificação ..."). Every account is unpaid (only tests mark one paid, stubs.TestPayments): its 5-hour trial (trialPolicy=5h) starts when it is
 * created (for the data file's accounts, trial_started_hours_ago before the stand-in starts), and
 * card and PIX payments stay pending for ever (only tests pay one, stubs.TestPayments). Errors
 * answer {"error": code} with the codes the app's screens map to messages (invalid_credentials,
 * invalid_code, coupon_invalid, ...).
 */
package stubs;

import static stubs.Web.obj;
import static stubs.Web.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Routes each Web.Call by host and path to TV QR login, update publishing, terms or the customer
 * API, and gives null for paths it does not serve. Register, verification, login and
 * password-reset actions need no token; every other customer action looks up its bearer token in
 * the in-memory sessions map, else 401 invalid_token. A confirmed code turns a Pending into an
 * Account with an open session; find matches e-mail in any case or phone digits, adding 55 to 10
 * or 11 digits. Subscription state is recomputed per call from trialStart and trialPolicy. An
 * approved pairing carries a new session token that one poll hands out and removes.
 */
final class Customer implements Web.Site {
    /** Trial length when the request names no trialPolicy: 5 hours. */
    static final long TRIAL_MS = 5 * 3_600_000L;
    /** A QR pairing lives 5 minutes, as the TV's text says. */
    static final long PAIRING_MS = 5 * 60_000L;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.UTC);
    private static final String PREFIX = "/api/v1/customer/";

    /** One customer account with its provider line ("line") and what it has done. */
    static final class Account {
        long id;
        String name;
        String email;
        String phone;
        String password;
        String lineUser;
        String linePass;
        long trialStart;
        String termsVersion;
        final Set<String> ackedNotices = ConcurrentHashMap.newKeySet();
        JsonArray invites;
        /** Set only by tests (stubs.TestPayments, among the tests): the end of a paid 30-day plan, 0 when unpaid. */
        long paidUntil;
        /** The newest card checkout's reference, and its automatic renewal once paid: "active" or "cancelled". */
        String checkout;
        String renewal;

        long trialEnd() {
            return trialStart + TRIAL_MS;
        }

        boolean canPlay() {
            return System.currentTimeMillis() < trialEnd();
        }

        JsonObject identity() {
            return obj("id", id, "name", name, "phone", phone, "email", email, "phone_verified", true);
        }
    }

    private record Pending(String name, String phone, String email, String password, String code, int attempts) { }

    private record Reset(Account account, String code) { }

    private record Pairing(String id, String secret, String code, long expiresAt, Account approvedBy, String token) { }

    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(900);
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Pending> registrations = new ConcurrentHashMap<>();
    private final Map<String, Reset> resets = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();
    private final Map<String, Account> checkouts = new ConcurrentHashMap<>();
    final Set<String> paidCheckouts = ConcurrentHashMap.newKeySet();
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();

    Customer(JsonObject data) {
        this.data = data;
        long now = System.currentTimeMillis();
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject item = element.getAsJsonObject();
            Account account = new Account();
            account.id = item.get("id").getAsLong();
            account.name = str(item, "name");
            account.email = str(item, "email");
            account.phone = str(item, "phone");
            account.password = str(item, "password");
            account.lineUser = str(item.getAsJsonObject("line"), "username");
            account.linePass = str(item.getAsJsonObject("line"), "password");
            account.trialStart = now - Math.round(item.get("trial_started_hours_ago").getAsDouble() * 3_600_000L);
            account.termsVersion = item.get("terms_accepted").getAsBoolean() ? termsVersion() : null;
            accounts.add(account);
        }
    }

    /** The account whose provider line has these credentials, or null. */
    synchronized Account byLine(String username, String password) {
        for (Account account : accounts) {
            if (account.lineUser.equals(username) && account.linePass.equals(password)) return account;
        }
        return null;
    }

    /** The last code sent to a phone or e-mail (registration or password reset), for tests. */
    String lastCode(String identifier) {
        return lastCodes.get(key(identifier));
    }

    /**
     * Approves a pending TV pairing as the phone would after scanning the QR: code null picks the
     * newest pending one. Returns the pairing code approved, or null when nothing matched.
     */
    String approvePairing(String code, String identifier) {
        Account account = find(identifier);
        if (account == null) return null;
        Pairing chosen = null;
        for (Pairing pairing : pairings.values()) {
            if (pairing.approvedBy != null || pairing.expiresAt < System.currentTimeMillis()) continue;
            if (code != null ? pairing.code.equalsIgnoreCase(code) : chosen == null || pairing.expiresAt > chosen.expiresAt) chosen = pairing;
        }
        if (chosen == null) return null;
        pairings.put(chosen.id, new Pairing(chosen.id, chosen.secret, chosen.code, chosen.expiresAt, account, session(account)));
        System.out.println("[customer] QR " + chosen.code + " aprovado por " + identifier);
        return chosen.code;
    }

    /** Whether a TV pairing with this code is still waiting for approval (not approved, cancelled or expired). */
    boolean pairingPending(String code) {
        return pairings.values().stream().anyMatch(p -> p.code.equalsIgnoreCase(code) && p.approvedBy == null && p.expiresAt >= System.currentTimeMillis());
    }

    @Override
    public Web.Reply handle(Web.Call call) throws Exception {
        if (call.host.equals("app.service.example")) return tvLogin(call);
        if (call.path.contains("/zalrevan-updates/") && release(call) != null) return release(call);
        if (call.path.endsWith("/zalrevan-updates/tv.json")) return Web.Reply.ok(data.getAsJsonObject("update"));
        if (call.path.equals("/admin-api/api/v1/customer/terms") || call.path.equals("/admin-api/api/v1/customer/terms/accept")) return terms(call);
        int at = call.path.indexOf("/zalrevan-admin-api" + PREFIX);
        if (at < 0) return null;
        String action = call.path.substring(at + "/zalrevan-admin-api".length() + PREFIX.length());
        JsonObject body = call.json();
        switch (call.method + " " + action) {
            case "POST register": return register(body);
            case "POST verification/resend": return resend(body);
            case "POST verification/confirm": return confirm(body);
            case "POST login": return login(body);
            case "POST password/request": return passwordRequest(body);
            case "POST password/confirm": return passwordConfirm(body);
            default: break;
        }
        Account account = call.bearer() == null ? null : sessions.get(call.bearer());
        if (account == null) return Web.Reply.error(401, "invalid_token");
        String[] payment = call.match(".*/payments/([^/]+)/status");
        if (call.method.equals("GET") && payment != null) return paymentStatus(account, payment[1]);
        switch (call.method + " " + action) {
            case "GET access":
            case "POST trial/retry":
                return Web.Reply.ok(obj("access", obj("username", account.lineUser, "password", account.linePass, "status", "active")));
            case "GET subscription": return subscription(account, call.param("trialPolicy"));
            case "POST notice-ack": return noticeAck(account, body);
            case "GET plans": return Web.Reply.ok(obj("plans", data.getAsJsonArray("plans")));
            case "POST coupon": return coupon(body);
            case "POST payment": return createPayment(account, body);
            case "POST mobile-card/options": return cardOptions(account);
            case "POST mobile-card/checkout": return checkout(account, body);
            case "POST mobile-card/status": return cardStatus(account, body);
            case "POST mobile-card/cancel": return cancelCard(account, body);
            case "POST referral": return referral(account);
            case "POST trial-challenge": return challenge(account);
            case "POST logout":
                sessions.remove(call.bearer());
                return Web.Reply.ok(obj("ok", true));
            default: return null;
        }
    }

    private Web.Reply register(JsonObject body) {
        String name = String.valueOf(str(body, "name")).trim();
        String phone = digits(str(body, "phone"));
        String email = String.valueOf(str(body, "email")).trim().toLowerCase();
        String password = String.valueOf(str(body, "password"));
        if (name.length() < 2 || str(body, "name") == null) return Web.Reply.error(422, "invalid_name");
        if (phone.length() < 10 || phone.length() > 15) return Web.Reply.error(422, "invalid_phone");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Web.Reply.error(422, "invalid_email");
        if (password.length() < 8 || password.length() > 128) return Web.Reply.error(422, "invalid_password");
        synchronized (this) {
            for (Account account : accounts) {
                if (account.email.equalsIgnoreCase(email)) return Web.Reply.error(409, "email_already_registered");
                if (account.phone.equals(phone)) return Web.Reply.error(409, "phone_already_registered");
            }
        }
        return challengeReply(new Pending(name, phone, email, password, null, 0), 201);
    }

    private Web.Reply resend(JsonObject body) {
        Pending pending = registrations.remove(String.valueOf(str(body, "request_token")));
        if (pending == null) return Web.Reply.error(404, "invalid_verification");
        return challengeReply(pending, 200);
    }

    /** Issues a new token and code for a registration and logs the code. */
    private Web.Reply challengeReply(Pending pending, int status) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        String token = hex(16);
        registrations.put(token, new Pending(pending.name, pending.phone, pending.email, pending.password, code, 0));
        lastCodes.put(key(pending.phone), code);
        lastCodes.put(key(pending.email), code);
        System.out.println("[customer] código de verificação para +" + pending.phone + ": " + code);
        return Web.Reply.json(status, obj("request_token", token, "message", "Código enviado.", "verification_channel", "whatsapp",
            "verification_delivery_pending", false));
    }

    private Web.Reply confirm(JsonObject body) {
        String token = String.valueOf(str(body, "request_token"));
        Pending pending = registrations.get(token);
        if (pending == null) return Web.Reply.error(404, "invalid_verification");
        if (!pending.code.equals(digits(str(body, "code")))) {
            // Five wrong codes end the request; the user must register again.
            if (pending.attempts + 1 >= 5) {
                registrations.remove(token);
                return Web.Reply.error(429, "too_many_attempts");
            }
            registrations.put(token, new Pending(pending.name, pending.phone, pending.email, pending.password, pending.code, pending.attempts + 1));
            return Web.Reply.error(422, "invalid_code");
        }
        registrations.remove(token);
        Account account = new Account();
        account.id = ids.incrementAndGet();
        account.name = pending.name;
        account.phone = pending.phone;
        account.email = pending.email;
        account.password = pending.password;
        account.lineUser = "zr" + account.id;
        account.linePass = hex(4);
        account.trialStart = System.currentTimeMillis();
        synchronized (this) {
            accounts.add(account);
        }
        System.out.println("[customer] conta " + account.id + " criada para " + account.email + " (linha " + account.lineUser + ")");
        return auth(account);
    }

    private Web.Reply login(JsonObject body) {
        Account account = find(str(body, "identifier"));
        if (account == null || !account.password.equals(str(body, "password"))) return Web.Reply.error(401, "invalid_credentials");
        return auth(account);
    }

    private Web.Reply auth(Account account) {
        String token = session(account);
        return Web.Reply.ok(obj("token", token, "expires_at", ISO.format(Instant.now().plusSeconds(30L * 86_400)), "customer", account.identity()));
    }

    private String session(Account account) {
        String token = hex(24);
        sessions.put(token, account);
        return token;
    }

    private Web.Reply passwordRequest(JsonObject body) {
        Account account = find(str(body, "identifier"));
        if (account == null) return Web.Reply.error(404, "account_not_found");
        String code = String.format("%06d", random.nextInt(1_000_000));
        String token = hex(16);
        resets.put(token, new Reset(account, code));
        lastCodes.put(key(account.email), code);
        lastCodes.put(key(account.phone), code);
        System.out.println("[customer] código de recuperação para " + account.email + ": " + code);
        return Web.Reply.ok(obj("request_token", token));
    }

    private Web.Reply passwordConfirm(JsonObject body) {
        Reset reset = resets.get(String.valueOf(str(body, "request_token")));
        if (reset == null) return Web.Reply.error(404, "invalid_verification");
        if (!reset.code.equals(digits(str(body, "code")))) return Web.Reply.error(422, "invalid_code");
        String password = String.valueOf(str(body, "password"));
        if (password.length() < 8 || password.length() > 128) return Web.Reply.error(422, "invalid_password");
        resets.remove(String.valueOf(str(body, "request_token")));
        reset.account.password = password;
        return Web.Reply.ok(obj("ok", true));
    }

    /**
     * The unpaid account's state under the trial policy ("5h"): state "trial" until the trial ends,
     * then "expired". lifecycle.notice is the first notice not yet acknowledged among welcome
     * (more than 3 h left), three (3 h or less), half_hour (30 min or less) and expired.
     */
    private Web.Reply subscription(Account account, String policy) {
        long hours = policy != null && policy.matches("\\d+h") ? Long.parseLong(policy.substring(0, policy.length() - 1)) : 5;
        long now = System.currentTimeMillis();
        long end = account.trialStart + hours * 3_600_000L;
        boolean active = now < end;
        long left = end - now;
        String notice = !active ? "expired" : left <= 30 * 60_000L ? "half_hour" : left <= 3 * 3_600_000L ? "three" : "welcome";
        String noticeKey = notice + ":" + account.id + ":" + end;
        JsonObject lifecycle = obj("can_play", active, "server_now", ISO.format(Instant.ofEpochMilli(now)), "trial_policy", hours + "h",
            "challenge_eligible", active);
        if (!account.ackedNotices.contains(noticeKey)) {
            lifecycle.addProperty("notice", notice);
            lifecycle.addProperty("notice_key", noticeKey);
        }
        JsonObject subscription = obj("state", active ? "trial" : "expired", "is_active", active, "is_trial", true,
            "expires_at", ISO.format(Instant.ofEpochMilli(end)), "max_connections", 1, "allow_adult", false, "paid", false,
            "lifecycle", lifecycle);
        if (account.paidUntil > now) {
            subscription = obj("state", "active", "is_active", true, "is_trial", false, "expires_at", ISO.format(Instant.ofEpochMilli(account.paidUntil)),
                "max_connections", 1, "allow_adult", false, "paid", true);
        }
        return Web.Reply.ok(obj("subscription", subscription));
    }

    private Web.Reply noticeAck(Account account, JsonObject body) {
        String key = str(body, "noticeKey");
        if (key == null || !key.contains(":" + account.id + ":")) return Web.Reply.error(422, "invalid_notice");
        account.ackedNotices.add(key);
        return Web.Reply.ok(obj("ok", true));
    }

    private JsonObject plan(JsonElement id) {
        if (id == null || id.isJsonNull()) return null;
        for (JsonElement plan : data.getAsJsonArray("plans")) {
            if (plan.getAsJsonObject().get("id").getAsString().equals(id.getAsString())) return plan.getAsJsonObject();
        }
        return null;
    }

    /** The price after the coupon, or -1 when the code is unknown or not valid for the plan. */
    private double discounted(JsonObject plan, String code) {
        double price = plan.get("price").getAsDouble();
        if (code == null || code.isBlank()) return price;
        for (JsonElement element : data.getAsJsonArray("coupons")) {
            JsonObject coupon = element.getAsJsonObject();
            if (!str(coupon, "code").equalsIgnoreCase(code.trim())) continue;
            JsonArray only = coupon.getAsJsonArray("plans");
            if (only != null && !only.contains(plan.get("id"))) return -1;
            return Math.round(price * (100 - coupon.get("percent").getAsInt())) / 100.0;
        }
        return -1;
    }

    private Web.Reply coupon(JsonObject body) {
        JsonObject plan = plan(body.get("plan_id"));
        if (plan == null) return Web.Reply.error(422, "plan_not_available");
        String code = str(body, "coupon");
        double amount = code == null || code.isBlank() ? -1 : discounted(plan, code);
        if (amount <= 0) return Web.Reply.error(422, "coupon_invalid");
        return Web.Reply.ok(obj("amount", amount, "coupon", code.trim().toUpperCase(), "plan_id", plan.get("id")));
    }

    /**
     * A PIX charge for a plan: the CPF must pass its two check digits, the coupon must be valid and
     * the referral code must be another account's. A pending charge of the same plan and amount is
     * handed back again with reused=true. Charges never get paid.
     */
    private Web.Reply createPayment(Account account, JsonObject body) {
        JsonObject plan = plan(body.get("plan_id"));
        if (plan == null) return Web.Reply.error(422, "plan_not_available");
        if (!validCpf(digits(str(body, "cpf")))) return Web.Reply.error(422, "invalid_cpf");
        double amount = discounted(plan, str(body, "coupon"));
        if (amount <= 0) return Web.Reply.error(422, "coupon_invalid");
        String referral = str(body, "referral_code");
        if (referral != null && !referral.isBlank()) {
            if (referral.equalsIgnoreCase(referralCode(account))) return Web.Reply.error(422, "referral_self");
            boolean known;
            synchronized (this) {
                known = accounts.stream().anyMatch(other -> referralCode(other).equalsIgnoreCase(referral.trim()));
            }
            if (!known) return Web.Reply.error(422, "referral_invalid");
        }
        for (JsonObject payment : payments.values()) {
            if (payment.get("customer_id").getAsLong() == account.id && payment.getAsJsonObject("plan").get("id").equals(plan.get("id"))
                && payment.get("amount").getAsDouble() == amount) {
                return Web.Reply.ok(obj("payment", view(payment), "plan", plan, "reused", true));
            }
        }
        String id = "pix_" + hex(8);
        String pix = pixCode(UUID.randomUUID().toString(), String.format(Locale.ROOT, "%.2f", amount), id.substring(4, 14));
        JsonObject payment = obj("payment_id", id, "status", "pending", "amount", amount, "pix_code", pix,
            "due_date", ISO.format(Instant.now().plusSeconds(3600)), "paid", false, "processed", false, "plan", plan, "customer_id", account.id);
        payments.put(id, payment);
        System.out.println("[customer] PIX " + id + " de R$ " + amount + " criado para a conta " + account.id + " (fica pendente)");
        return Web.Reply.json(201, obj("payment", view(payment), "plan", plan, "reused", false));
    }

    private static JsonObject view(JsonObject payment) {
        JsonObject copy = payment.deepCopy();
        copy.remove("customer_id");
        return copy;
    }

    private Web.Reply paymentStatus(Account account, String id) {
        JsonObject payment = payments.get(id);
        if (payment == null || payment.get("customer_id").getAsLong() != account.id) return Web.Reply.error(404, "payment_not_found");
        return Web.Reply.ok(obj("payment", view(payment)));
    }

    /**
     * A recurring card checkout on the payment host: plans of 30, 180 or 365 days recur every 1, 6
     * or 12 months; the reference is 64 hex digits and the link carries it as callback.
     */
    private Web.Reply checkout(Account account, JsonObject body) {
        JsonObject plan = plan(body.get("plan_id"));
        if (plan == null) return Web.Reply.error(422, "plan_not_available");
        int days = plan.get("duration_days").getAsInt();
        int months = days >= 28 && days <= 31 ? 1 : days >= 180 && days <= 186 ? 6 : days >= 360 && days <= 366 ? 12 : 0;
        if (months == 0) return Web.Reply.error(422, "plan_not_available");
        String reference = hex(32);
        checkouts.put(reference, account);
        account.checkout = reference;
        return Web.Reply.ok(obj("checkout_url", "https://pay.cakto.com.br/zr_" + plan.get("id").getAsString() + "?callback=" + reference,
            "reference", reference, "amount", plan.get("price"), "interval_months", months, "recurring", true));
    }

    private Web.Reply cardStatus(Account account, JsonObject body) {
        if (checkouts.get(String.valueOf(str(body, "reference"))) != account) return Web.Reply.error(404, "checkout_not_found");
        boolean paid = paidCheckouts.contains(str(body, "reference"));
        return Web.Reply.ok(obj("paid", paid, "status", paid ? "paid" : "pending"));
    }

    private Web.Reply cardOptions(Account account) {
        JsonArray subscriptions = new JsonArray();
        if (account.renewal != null) subscriptions.add(obj("status", account.renewal, "reference", account.checkout));
        return Web.Reply.ok(obj("enabled", true, "subscriptions", subscriptions));
    }

    /** Cancels the active renewal's next charges when the body confirms it; 409 when none is active. */
    private Web.Reply cancelCard(Account account, JsonObject body) {
        if (!"active".equals(account.renewal)) return Web.Reply.error(409, "card_subscription_not_found");
        if (body.get("confirm") == null || !body.get("confirm").getAsBoolean()) return Web.Reply.error(422, "confirmation_required");
        account.renewal = "cancelled";
        return Web.Reply.ok(obj("cancelled", true));
    }

    /** "TD" and 12 hex digits taken from the account id, e.g. account 501 gives TD5A8E...; stable per account. */
    private static String referralCode(Account account) {
        return "TD" + sha256("referral:" + account.id).substring(0, 12).toUpperCase();
    }

    private Web.Reply referral(Account account) {
        String code = referralCode(account);
        String url = "https://referrals.example/r/c/" + sha256("link:" + account.id).substring(0, 8);
        return Web.Reply.ok(obj("code", code, "share_url", url,
            "share_text", "Assine a TV Dark com meu código " + code + " e ganhe 7 dias: " + url));
    }

    /** Three invite slots per account, made once and kept; each stays pending until a friend signs up. */
    private synchronized Web.Reply challenge(Account account) {
        if (account.invites == null) {
            account.invites = new JsonArray();
            for (int slot = 1; slot <= 3; slot++) {
                account.invites.add(obj("slot", slot, "url", "https://links.example/r/t/" + sha256("invite:" + account.id + ":" + slot).substring(0, 16),
                    "status", "pending"));
            }
        }
        return Web.Reply.ok(obj("invites", account.invites.deepCopy(), "required", 3, "completed", 0, "reward_hours", 24,
            "trial_expires_at", ISO.format(Instant.ofEpochMilli(account.trialEnd()))));
    }

    private String termsVersion() {
        return str(data.getAsJsonObject("terms"), "version");
    }

    /** The terms' sha256 is taken over their paragraphs joined by newlines. */
    private Web.Reply terms(Web.Call call) {
        Account account = call.bearer() == null ? null : sessions.get(call.bearer());
        if (account == null) return Web.Reply.error(401, "invalid_token");
        JsonObject terms = data.getAsJsonObject("terms");
        List<String> paragraphs = new ArrayList<>();
        terms.getAsJsonArray("paragraphs").forEach(item -> paragraphs.add(item.getAsString()));
        String sha = sha256(String.join("\n", paragraphs));
        if (call.method.equals("GET")) {
            return Web.Reply.ok(obj("accepted", termsVersion().equals(account.termsVersion), "version", termsVersion(), "sha256", sha,
                "paragraphs", terms.getAsJsonArray("paragraphs")));
        }
        JsonObject body = call.json();
        if (!termsVersion().equals(str(body, "version")) || !sha.equals(str(body, "sha256"))) return Web.Reply.error(409, "terms_outdated");
        account.termsVersion = termsVersion();
        return Web.Reply.ok(obj("accepted", true, "version", termsVersion()));
    }

    /**
     * create answers {id, device_secret, code, url, expires_at (ms)}; poll answers pending until the
     * pairing is approved (approvePairing, or POST .../approve {code, identifier} as the phone page
     * would), then {status: approved, auth: {token, expires_at, customer}} once; cancel drops it.
     * A wrong secret gives 403, an expired pairing 410.
     */
    private Web.Reply tvLogin(Web.Call call) {
        String[] action = call.match("/acesso-tv/api/tv-login/(create|poll|cancel|approve)");
        if (action == null || !call.method.equals("POST")) return null;
        JsonObject body = call.json();
        if (action[1].equals("create")) {
            String code = hex(3).toUpperCase();
            Pairing pairing = new Pairing(hex(12), hex(24), code, System.currentTimeMillis() + PAIRING_MS, null, null);
            pairings.put(pairing.id, pairing);
            System.out.println("[customer] QR de login na TV criado: código " + code);
            return Web.Reply.ok(obj("id", pairing.id, "device_secret", pairing.secret, "code", code,
                "url", "https://app.service.example/acesso-tv/entrar?c=" + code, "expires_at", pairing.expiresAt));
        }
        if (action[1].equals("approve")) {
            String approved = approvePairing(str(body, "code"), str(body, "identifier"));
            return approved == null ? Web.Reply.error(404, "pairing_not_found") : Web.Reply.ok(obj("status", "approved", "code", approved));
        }
        Pairing pairing = pairings.get(String.valueOf(str(body, "id")));
        if (pairing == null) return Web.Reply.error(404, "pairing_not_found");
        if (!pairing.secret.equals(str(body, "device_secret"))) return Web.Reply.error(403, "invalid_device_secret");
        if (action[1].equals("cancel")) {
            pairings.remove(pairing.id);
            return Web.Reply.ok(obj("status", "cancelled"));
        }
        if (pairing.approvedBy != null) {
            pairings.remove(pairing.id);
            JsonObject customer = pairing.approvedBy.identity();
            customer.remove("phone_verified");
            customer.addProperty("phoneVerified", true);
            return Web.Reply.ok(obj("status", "approved", "auth", obj("token", pairing.token,
                "expires_at", ISO.format(Instant.now().plusSeconds(30L * 86_400)), "customer", customer)));
        }
        if (pairing.expiresAt < System.currentTimeMillis()) return Web.Reply.error(410, "pairing_expired");
        return Web.Reply.ok(obj("status", "pending"));
    }

    /** By e-mail (any case) or phone (digits; 10 or 11 digits get the 55 prefix). */
    synchronized Account find(String identifier) {
        if (identifier == null) return null;
        String wanted = key(identifier);
        for (Account account : accounts) {
            if (key(account.email).equals(wanted) || key(account.phone).equals(wanted)) return account;
        }
        return null;
    }

    private static String key(String identifier) {
        String value = identifier == null ? "" : identifier.trim().toLowerCase();
        if (value.contains("@")) return value;
        String digits = digits(value);
        return digits.length() == 10 || digits.length() == 11 ? "55" + digits : digits;
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    /** Brazilian CPF: 11 digits, not all equal, with both mod-11 check digits right. */
    private static boolean validCpf(String cpf) {
        if (!cpf.matches("\\d{11}") || cpf.chars().distinct().count() == 1) return false;
        for (int length = 9; length <= 10; length++) {
            int sum = 0;
            for (int i = 0; i < length; i++) sum += (cpf.charAt(i) - '0') * (length + 1 - i);
            int check = (sum * 10) % 11 % 10;
            if (check != cpf.charAt(length) - '0') return false;
        }
        return true;
    }

    /**
     * A static PIX "copia e cola" code (EMV BR Code): TLV fields 00 format, 26 merchant account
     * (GUI br.gov.bcb.pix, key), 52 category, 53 currency 986, 54 amount, 58 BR, 59 name, 60 city,
     * 62 txid, then 63 with the CRC-16/CCITT-FALSE of everything before it, e.g. "...6304A1B2".
     */
    static String pixCode(String key, String amount, String txid) {
        String account = tlv("00", "br.gov.bcb.pix") + tlv("01", key);
        String payload = tlv("00", "01") + tlv("26", account) + tlv("52", "0000") + tlv("53", "986") + tlv("54", amount) + tlv("58", "BR")
            + tlv("59", "ZALREVAN TV") + tlv("60", "SAO PAULO") + tlv("62", tlv("05", txid)) + "6304";
        int crc = 0xFFFF;
        for (byte b : payload.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return payload + String.format("%04X", crc);
    }

    private static String tlv(String id, String value) {
        return id + String.format("%02d", value.length()) + value;
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /**
     * The update site's publishing side, a new release: POST /zalrevan-updates/publish?versionCode=263&versionName=4.1.67-TV
     * with the APK's bytes (Base64) makes tv.json offer it (the package of standins.json's manifest, the size and
     * SHA-256 of those bytes) and serves the bytes at its apkUrl; an empty body withdraws it (standins.json's
     * manifest again). Other paths give null.
     */
    private Web.Reply release(Web.Call call) throws Exception {
        if (call.method.equals("POST") && call.path.endsWith("/zalrevan-updates/publish")) {
            if (call.body == null || call.body.isEmpty()) {
                release = null;
                return Web.Reply.ok(obj("ok", true));
            }
            byte[] apk = java.util.Base64.getDecoder().decode(call.body.trim());
            JsonObject manifest = data.getAsJsonObject("update").deepCopy();
            String version = call.query.get("versionCode");
            manifest.addProperty("versionCode", Long.parseLong(version));
            manifest.addProperty("versionName", call.query.get("versionName"));
            manifest.addProperty("apkUrl", "https://updates.example/zalrevan-updates/zalrevan-tv-" + version + ".apk");
            manifest.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)));
            manifest.addProperty("sizeBytes", apk.length);
            manifest.addProperty("notes", "Nova versão " + call.query.get("versionName") + ".");
            releaseApk = apk;
            release = manifest;
            return Web.Reply.ok(manifest);
        }
        JsonObject current = release;
        if (current == null) return null;
        if (call.path.endsWith("/zalrevan-updates/tv.json")) return Web.Reply.ok(current);
        if (call.path.equals(java.net.URI.create(str(current, "apkUrl")).getPath())) {
            return Web.Reply.bytes(call, releaseApk, "application/vnd.android.package-archive");
        }
        return null;
    }

    private volatile JsonObject release;
    private volatile byte[] releaseApk;

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
