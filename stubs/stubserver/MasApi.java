// Stand-in for the app's servers, for local runs and tests: the accounts (MAS) server under
// "/mas": sign-in, guest accounts, phone registration by code, and the account details. Data is
// kept in memory.
package stubserver;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MasApi implements StubServer.Api {

    private static final Pattern PHONE = Pattern.compile("\\+\\d{1,3} \\d{4,16}");

    /** One account; "password" is the sign-in password, "devicePassword" the one the app keeps. */
    private static class Account {
        String nick;
        String password;
        String deviceId;
        String devicePassword;
        /** The password for signing in on a desktop, once the user enabled it. */
        String desktopPassword;
        String name;
        String avatar;
        String email;
        String phone;
        String invitationCode;
        boolean allowLocation;
        boolean allowMailEvent;
    }

    private final SecureRandom random = new SecureRandom();
    /** Accounts by lower-case nick (nicks are unique, case ignored), by device id and by phone. */
    private final Map<String, Account> byNick = new HashMap<>();
    private final Map<String, Account> byDevice = new HashMap<>();
    private final Map<String, Account> byPhone = new HashMap<>();
    /** Codes sent and not yet confirmed, by phone. */
    private final Map<String, String> codes = new HashMap<>();

    @Override
    public synchronized StubServer.Reply handle(StubServer.Request request) {
        if (request.is("POST", "users/activate")) {
            return activate(request);
        } else if (request.is("POST", "users/guest")) {
            return credentials(newAccount(newNick("guest_")));
        } else if (request.is("GET", "users/details")) {
            return getDetails(request);
        } else if (request.is("POST", "users/details")) {
            return setDetails(request);
        } else if (request.is("POST", "phone/register")) {
            return registerPhone(request);
        } else if (request.is("POST", "phone/confirm")) {
            return confirmPhone(request);
        }
        return null;
    }

    /** The code last sent to a phone and not yet confirmed, or null. */
    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    /** Signs in; an unknown user is created with that password, a known one must match it. */
    private StubServer.Reply activate(StubServer.Request request) {
        String user = request.field("user");
        String password = request.field("password");
        if (isEmpty(user)) {
            return StubServer.Reply.error(400, "user", "invalid");
        }
        if (isEmpty(password)) {
            return StubServer.Reply.error(400, "password", "invalid");
        }
        Account account = byNick.get(key(user));
        if (account == null) {
            account = newAccount(user);
            account.password = password;
        } else if (!password.equals(account.password) && !password.equals(account.desktopPassword)) {
            return StubServer.Reply.error(401, "password", "invalid");
        }
        return credentials(account);
    }

    private StubServer.Reply getDetails(StubServer.Request request) {
        Account account = byDevice.get(request.query.get("device_id"));
        if (account == null) {
            return StubServer.Reply.error(404, "device_id", "not found");
        }
        if (!account.devicePassword.equals(request.query.get("password"))) {
            return StubServer.Reply.error(401, "password", "invalid");
        }
        return StubServer.Reply.ok(Json.object(
                "name", account.name,
                "avatar", account.avatar,
                "email", account.email,
                "phone", account.phone,
                "membership", null,
                "access_profile", null,
                "identity", null,
                "allow_mail_event", account.allowMailEvent));
    }

    /** Changes the keys present in the body; the nick must not belong to another account. */
    private StubServer.Reply setDetails(StubServer.Request request) {
        Account account = byDevice.get(request.field("device_id"));
        if (account == null || !account.devicePassword.equals(request.field("password"))) {
            return StubServer.Reply.error(401, "password", "invalid");
        }
        String nick = request.field("nick");
        // An invitation code is the nick of the account that invited; any other code has expired.
        String code = request.field("invitation_code");
        if (!isEmpty(code) && (!byNick.containsKey(key(code)) || byNick.get(key(code)) == account)) {
            return StubServer.Reply.error(404, "token", "expired");
        }
        if (request.has("nick")) {
            if (isEmpty(nick)) {
                return StubServer.Reply.error(400, "nick", "invalid");
            }
            Account owner = byNick.get(key(nick));
            if (owner != null && owner != account) {
                return StubServer.Reply.error(409, "nick", "duplicate");
            }
            byNick.remove(key(account.nick));
            account.nick = nick;
            byNick.put(key(nick), account);
        }
        if (request.has("name")) {
            account.name = request.field("name");
        }
        if (request.has("email")) {
            account.email = request.field("email");
        }
        if (!isEmpty(request.field("new_password"))) {
            account.password = request.field("new_password");
        }
        if (request.has("avatar_id")) {
            account.avatar = request.field("avatar_id");
        }
        if (request.has("allow_location")) {
            account.allowLocation = Boolean.parseBoolean(request.field("allow_location"));
        }
        if (request.has("invitation_code")) {
            account.invitationCode = request.field("invitation_code");
        }
        return StubServer.Reply.noContent();
    }

    /** Makes a 5-digit code for the phone; no SMS can be sent, so it is printed. */
    private StubServer.Reply registerPhone(StubServer.Request request) {
        String phone = request.field("phone");
        if (phone == null || !PHONE.matcher(phone).matches()) {
            return StubServer.Reply.error(400, "phone", "invalid");
        }
        String code = String.valueOf(10000 + random.nextInt(90000));
        codes.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
        System.out.flush();
        return StubServer.Reply.ok(Json.object());
    }

    /** Confirms a code: the phone's account, made on the first confirm with a temporary nick. */
    private StubServer.Reply confirmPhone(StubServer.Request request) {
        String phone = request.field("phone");
        String code = request.field("code");
        if (phone == null || code == null || !code.equals(codes.get(phone))) {
            return StubServer.Reply.error(400, "code", "invalid");
        }
        codes.remove(phone);
        Account account = byPhone.get(phone);
        if (account == null) {
            account = newAccount(newNick("tmp_"));
            account.phone = phone;
            byPhone.put(phone, account);
        }
        return credentials(account);
    }

    /** A free nick: the prefix and eight digits. */
    private String newNick(String prefix) {
        String nick;
        do {
            nick = prefix + (10000000 + random.nextInt(90000000));
        } while (byNick.containsKey(key(nick)));
        return nick;
    }

    private Account newAccount(String nick) {
        Account account = new Account();
        account.nick = nick;
        do {
            account.deviceId = randomHex(16);
        } while (byDevice.containsKey(account.deviceId));
        account.devicePassword = randomHex(16);
        byNick.put(key(nick), account);
        byDevice.put(account.deviceId, account);
        return account;
    }

    private static StubServer.Reply credentials(Account account) {
        return StubServer.Reply.ok(Json.object(
                "nick", account.nick,
                "password", account.devicePassword,
                "device_id", account.deviceId));
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String key(String nick) {
        return nick.toLowerCase(Locale.ROOT);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** How many accounts gave this nick as their invitation code (case ignored). */
    public synchronized int invitedBy(String nick) {
        int count = 0;
        for (Account account : byDevice.values()) {
            if (account.invitationCode != null && account.invitationCode.equalsIgnoreCase(nick)) {
                count++;
            }
        }
        return count;
    }

    /** True when an account has this nick (case ignored). */
    public synchronized boolean hasNick(String nick) {
        return nick != null && byNick.containsKey(key(nick));
    }

    /**
     * The nick of the account that signed a services request: "X-Mas-Token: sha1:<device id>:<HEX
     * SHA-1 of the device password>" (OkHttp client) or "X-Authorization: SHA1 <HEX SHA-1 of
     * device id:device password>" (Volley client); null when neither matches an account.
     */
    public synchronized String nickOf(StubServer.Request request) {
        String token = request.header("X-Mas-Token");
        if (token != null && token.startsWith("sha1:")) {
            int colon = token.indexOf(':', 5);
            if (colon > 0) {
                Account account = byDevice.get(token.substring(5, colon));
                if (account != null && sha1Hex(account.devicePassword).equals(token.substring(colon + 1))) {
                    return account.nick;
                }
            }
        }
        String authorization = request.header("X-Authorization");
        if (authorization != null && authorization.startsWith("SHA1 ")) {
            String hash = authorization.substring(5);
            for (Account account : byDevice.values()) {
                if (sha1Hex(account.deviceId + ":" + account.devicePassword).equals(hash)) {
                    return account.nick;
                }
            }
        }
        return null;
    }

    /** Sets the avatar that the account details answer. */
    public synchronized void setAvatar(String nick, String avatarId) {
        Account account = byNick.get(key(nick));
        if (account != null) {
            account.avatar = avatarId;
        }
    }

    // For the services' stand-in (PeopleApi): an account is named by its device id, which stays
    // when the nick changes.

    /** The account that a services token "sha1:DEVICE_ID:UPPERHEX(SHA1(password))" signs, or null. */
    public synchronized String userOfToken(String token) {
        if (token == null || !token.startsWith("sha1:")) {
            return null;
        }
        String[] parts = token.split(":");
        Account account = parts.length == 3 ? byDevice.get(parts[1]) : null;
        return account != null && parts[2].equals(sha1Hex(account.devicePassword)) ? account.deviceId : null;
    }

    /** The account that an X-Authorization "SHA1 UPPERHEX(SHA1(DEVICE_ID:password))" signs, or null. */
    public synchronized String userOfAuthorization(String authorization) {
        if (authorization == null || !authorization.startsWith("SHA1 ")) {
            return null;
        }
        String hash = authorization.substring(5);
        for (Account account : byDevice.values()) {
            if (hash.equals(sha1Hex(account.deviceId + ":" + account.devicePassword))) {
                return account.deviceId;
            }
        }
        return null;
    }

    /** The account with the nick (case ignored), or null. */
    public synchronized String userOfNick(String nick) {
        Account account = nick == null ? null : byNick.get(key(nick));
        return account == null ? null : account.deviceId;
    }

    public synchronized List<String> users() {
        return new ArrayList<>(byDevice.keySet());
    }

    /** {nick, name?, avatar_id?} of an account (a key without a value is left out), or null. */
    public synchronized Map<String, Object> profile(String user) {
        Account account = byDevice.get(user);
        if (account == null) {
            return null;
        }
        Map<String, Object> profile = Json.object("nick", account.nick);
        if (account.name != null) {
            profile.put("name", account.name);
        }
        if (account.avatar != null) {
            profile.put("avatar_id", account.avatar);
        }
        return profile;
    }

    /** A new desktop sign-in password for the account: {nick, password}, or null. */
    public synchronized Map<String, Object> newDesktopLogin(String user) {
        Account account = byDevice.get(user);
        if (account == null) {
            return null;
        }
        account.desktopPassword = randomHex(4);
        return Json.object("nick", account.nick, "password", account.desktopPassword);
    }

    public synchronized void removeAccount(String user) {
        Account account = byDevice.remove(user);
        if (account != null) {
            byNick.remove(key(account.nick));
            if (account.phone != null) {
                byPhone.remove(account.phone);
            }
        }
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
