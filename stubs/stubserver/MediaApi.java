// Stand-in for the app's servers, for local runs and tests: the services' file uploads, avatars,
// glass sessions (under "/mas/services/media"), and the content server
// ("/content") that hands the stored files and avatars out. Data is kept in memory.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaApi implements StubServer.Api {

    /** An uploaded file. */
    static class StoredFile {
        final String id;
        final String owner;
        final String name;
        final String contentType;
        final byte[] data;

        StoredFile(String id, String owner, String name, String contentType, byte[] data) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** One part of a multipart/form-data body. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final MasApi mas;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, StoredFile> files = new HashMap<>();
    /** Avatar file ids by lower-case user nick and by group id. */
    private final Map<String, String> userAvatars = new HashMap<>();
    private final Map<String, String> groupAvatars = new HashMap<>();
    /** Glass sessions opened, by lower-case nick: {nick, device_id, password}. */
    private final Map<String, List<Map<String, Object>>> glassSessions = new HashMap<>();

    public MediaApi(MasApi mas) {
        this.mas = mas;
    }

    @Override
    public synchronized StubServer.Reply handle(StubServer.Request request) {
        String nick = mas.nickOf(request);
        if (nick == null) {
            return StubServer.Reply.error(401, "token", "invalid");
        }
        String[] path = request.path.split("/");
        if (request.is("POST", "files")) {
            return upload(request, nick);
        } else if (request.is("PUT", "avatar")) {
            return setUserAvatar(request, nick);
        } else if (request.method.equals("PUT") && path.length == 3 && path[0].equals("groups")
                && path[2].equals("avatar")) {
            return setGroupAvatar(request, path[1]);
        } else if (request.is("POST", "glass/sessions")) {
            return createGlassSession(nick);
        }
        return null;
    }

    /** Stores the multipart "file" part; the answer is its id. */
    private StubServer.Reply upload(StubServer.Request request, String nick) {
        Part file = null;
        for (Part part : parseMultipart(request)) {
            if ("file".equals(part.name) && part.fileName != null) {
                file = part;
            }
        }
        if (file == null || file.data.length == 0) {
            return StubServer.Reply.error(400, "file", "invalid");
        }
        String id = newId();
        files.put(id, new StoredFile(id, nick, file.fileName, file.contentType, file.data));
        return StubServer.Reply.ok(Json.object("id", id));
    }

    private StubServer.Reply setUserAvatar(StubServer.Request request, String nick) {
        String id = request.field("avatar_id");
        if (id == null || !files.containsKey(id)) {
            return StubServer.Reply.error(404, "avatar_id", "not found");
        }
        userAvatars.put(nick.toLowerCase(Locale.ROOT), id);
        mas.setAvatar(nick, id);
        return StubServer.Reply.noContent();
    }

    private StubServer.Reply setGroupAvatar(StubServer.Request request, String groupId) {
        String id = request.field("avatar_id");
        if (id == null || !files.containsKey(id)) {
            return StubServer.Reply.error(404, "avatar_id", "not found");
        }
        groupAvatars.put(groupId, id);
        return StubServer.Reply.noContent();
    }

    /** Opens a session for a glass device of the user: its own device id and password. */
    private StubServer.Reply createGlassSession(String nick) {
        Map<String, Object> session = Json.object("nick", nick, "device_id", randomHex(16), "password", randomHex(16));
        glassSessions.computeIfAbsent(nick.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(session);
        return StubServer.Reply.ok(session);
    }

    /** The content server: stored files by id, and avatars by file id, user nick or group id (thumb = full). */
    public StubServer.Api content() {
        return new StubServer.Api() {
            @Override
            public StubServer.Reply handle(StubServer.Request request) {
                synchronized (MediaApi.this) {
                    String[] path = request.path.split("/");
                    if (request.method.equals("GET") && path.length == 1) {
                        // an uploaded file, by its id (a chat attachment)
                        StoredFile file = files.get(path[0]);
                        return file == null ? new StubServer.Reply(404, Collections.emptyList())
                                : StubServer.Reply.file(file.data, file.contentType);
                    }
                    if (!request.method.equals("GET") || path.length < 3) {
                        return null;
                    }
                    String last = path[path.length - 1];
                    if (!last.equals("full.jpeg") && !last.equals("thumb.jpeg")) {
                        return null;
                    }
                    String id = null;
                    if (path.length == 3 && path[0].equals("avatar")) {
                        id = path[1];
                    } else if (path.length == 4 && path[0].equals("avatars") && path[1].equals("user")) {
                        id = userAvatars.get(path[2].toLowerCase(Locale.ROOT));
                        if (id == null) {
                            // The avatar the app sets through the services (PeopleApi, "avatar").
                            String user = mas.userOfNick(path[2]);
                            Map<String, Object> profile = user == null ? null : mas.profile(user);
                            id = profile == null ? null : (String) profile.get("avatar_id");
                        }
                    } else if (path.length == 4 && path[0].equals("avatars") && path[1].equals("group")) {
                        id = groupAvatars.get(path[2]);
                    }
                    StoredFile file = id == null ? null : files.get(id);
                    if (file == null) {
                        return new StubServer.Reply(404, Collections.emptyList());
                    }
                    return StubServer.Reply.file(file.data, file.contentType == null ? "image/jpeg" : file.contentType);
                }
            }
        };
    }

    private String newId() {
        return randomHex(12);
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    /** The parts of a multipart/form-data request body (empty when it is not one). */
    public static List<Part> parseMultipart(StubServer.Request request) {
        List<Part> parts = new ArrayList<>();
        String contentType = request.header("Content-Type");
        if (contentType == null || !contentType.startsWith("multipart/")) {
            return parts;
        }
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) {
                boundary = param.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return parts;
        }
        byte[] raw = request.raw;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(raw, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < raw.length && raw[headersStart] == '-' && raw[headersStart + 1] == '-') {
                break;
            }
            headersStart += 2;
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(raw, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (next < 0) {
                break;
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line : new String(raw, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            String disposition = headers.getOrDefault("content-disposition", "");
            byte[] data = new byte[next - (headersEnd + 4)];
            System.arraycopy(raw, headersEnd + 4, data, 0, data.length);
            parts.add(new Part(dispositionParam(disposition, "name"), dispositionParam(disposition, "filename"),
                    headers.get("content-type"), data));
            start = next + 2;
        }
        return parts;
    }

    private static String dispositionParam(String disposition, String name) {
        for (String param : disposition.split(";")) {
            param = param.trim();
            if (param.startsWith(name + "=")) {
                return param.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
