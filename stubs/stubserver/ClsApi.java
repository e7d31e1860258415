// Stand-in for the app's servers, for local runs and tests: the cloud-stream service (under
// "/mas/services/cls"). Each user has a media library (uploads and recordings), a playlist kept in
// order with a version that every change raises, and a player bot for the user's channel whose
// state moves as asked (play, pause, resume, stop, next, previous, record). Data is kept in memory.
package stubserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClsApi implements StubServer.Api {

    private static final String STOPPED = "stopped";
    private static final String PLAYING = "playing";
    private static final String PAUSED = "paused";
    private static final String RECORDING = "recording";
    private static final String RECORDING_PAUSED = "recording_paused";

    /** A library file; type is recorded_audio, recorded_video, uploaded_audio or uploaded_video. */
    private static class Media {
        String id;
        String title;
        long duration;
        String type;
        long timestamp;
        String channel;
        byte[] data;
    }

    /** One user's library, playlist and bot. */
    private static class Cls {
        final Map<String, Media> library = new LinkedHashMap<>();
        /** Library ids in play order, and each one's order: keys that grow along the list (a removal leaves a gap). */
        final List<String> playlist = new ArrayList<>();
        final Map<String, Long> orders = new HashMap<>();
        long version = 1;
        String state = STOPPED;
        /** The file the bot plays (or paused on), or null. */
        String current;
        boolean shuffle;
        /** Recording: when the running stretch started, and the time recorded before it. */
        long recordStartedAt;
        long recordedMillis;
    }

    private final MasApi mas;
    private final SecureRandom random = new SecureRandom();
    /** By lower-case nick. */
    private final Map<String, Cls> users = new HashMap<>();

    public ClsApi(MasApi mas) {
        this.mas = mas;
    }

    @Override
    public synchronized StubServer.Reply handle(StubServer.Request request) {
        String nick = mas.nickOf(request);
        if (nick == null) {
            return error(401, "unauthorized", "Usuário não autenticado.");
        }
        Cls cls = users.computeIfAbsent(nick.toLowerCase(Locale.ROOT), k -> new Cls());
        String[] path = request.path.split("/");
        String method = request.method.toUpperCase(Locale.ROOT);

        if (path[0].equals("library")) {
            if (path.length == 1 && method.equals("GET")) {
                return listLibrary(cls);
            } else if (path.length == 1 && method.equals("POST")) {
                return upload(cls, request);
            } else if (path.length == 2 && method.equals("PUT")) {
                return updateFile(cls, path[1], request);
            } else if (path.length == 2 && method.equals("DELETE")) {
                return deleteFile(cls, path[1]);
            }
        } else if (path[0].equals("playlist")) {
            if (path.length == 1 && method.equals("GET")) {
                return StubServer.Reply.ok(Json.object("size", cls.playlist.size(), "version", cls.version,
                        "state", cls.state));
            } else if (path.length == 2 && path[1].equals("files") && method.equals("GET")) {
                List<Object> files = new ArrayList<>();
                for (String id : cls.playlist) {
                    files.add(json(cls, cls.library.get(id)));
                }
                return StubServer.Reply.ok(Json.object("version", cls.version, "files", files));
            } else if (path.length == 2 && path[1].equals("files") && method.equals("POST")) {
                return addToPlaylist(cls, request.field("id"));
            } else if (path.length == 3 && path[1].equals("files") && method.equals("DELETE")) {
                return removeFromPlaylist(cls, path[2]);
            } else if (path.length == 3 && path[1].equals("files") && method.equals("PUT")) {
                return moveInPlaylist(cls, path[2], request);
            }
        } else if (path[0].equals("player") && method.equals("POST") && path.length >= 2) {
            String command = request.path.substring("player/".length());
            return player(cls, command, request);
        }
        return null;
    }

    // Library -----------------------------------------------------------------------------------

    private StubServer.Reply listLibrary(Cls cls) {
        List<Object> list = new ArrayList<>();
        for (Media media : cls.library.values()) {
            list.add(json(cls, media));
        }
        return StubServer.Reply.ok(list);
    }

    /** A multipart upload: "file", with "title", "duration" (s), "type" and "channel". */
    private StubServer.Reply upload(Cls cls, StubServer.Request request) {
        Media media = new Media();
        media.type = "uploaded_video";
        for (MediaApi.Part part : MediaApi.parseMultipart(request)) {
            switch (part.name == null ? "" : part.name) {
                case "file":
                    media.data = part.data;
                    if (media.title == null) {
                        media.title = part.fileName;
                    }
                    break;
                case "title":
                    media.title = part.text();
                    break;
                case "duration":
                    media.duration = parseLong(part.text());
                    break;
                case "type":
                    media.type = part.text();
                    break;
                case "channel":
                    media.channel = part.text();
                    break;
                default:
                    break;
            }
        }
        if (media.data == null || media.data.length == 0) {
            return error(400, "invalid file", "Arquivo inválido.");
        }
        media.id = newId();
        media.timestamp = System.currentTimeMillis();
        cls.library.put(media.id, media);
        return StubServer.Reply.ok(json(cls, media));
    }

    private StubServer.Reply updateFile(Cls cls, String id, StubServer.Request request) {
        Media media = cls.library.get(id);
        if (media == null) {
            return notFound();
        }
        if (request.has("title")) {
            String title = request.field("title");
            if (title == null || title.trim().isEmpty()) {
                return error(400, "invalid title", "O nome não pode ficar vazio.");
            }
            media.title = title;
        }
        if (request.has("duration")) {
            media.duration = parseLong(request.field("duration"));
        }
        return StubServer.Reply.noContent();
    }

    /** The file the bot is on cannot go while it plays or is paused: "player error". */
    private StubServer.Reply deleteFile(Cls cls, String id) {
        if (!cls.library.containsKey(id)) {
            return notFound();
        }
        if (isOnPlayer(cls, id)) {
            return playerError();
        }
        cls.library.remove(id);
        if (cls.playlist.remove(id)) {
            cls.orders.remove(id);
            cls.version++;
        }
        return StubServer.Reply.noContent();
    }

    // Playlist ----------------------------------------------------------------------------------

    private StubServer.Reply addToPlaylist(Cls cls, String id) {
        Media media = id == null ? null : cls.library.get(id);
        if (media == null) {
            return notFound();
        }
        if (!cls.playlist.contains(id)) {
            cls.orders.put(id, cls.playlist.isEmpty() ? 0 : cls.orders.get(cls.playlist.get(cls.playlist.size() - 1)) + 1);
            cls.playlist.add(id);
            cls.version++;
        }
        Map<String, Object> reply = json(cls, media);
        reply.put("version", cls.version);
        return StubServer.Reply.ok(reply);
    }

    private StubServer.Reply removeFromPlaylist(Cls cls, String id) {
        if (!cls.playlist.contains(id)) {
            return notFound();
        }
        if (isOnPlayer(cls, id)) {
            return playerError();
        }
        cls.playlist.remove(id);
        cls.orders.remove(id);
        cls.version++;
        return StubServer.Reply.ok(Json.object("version", cls.version));
    }

    /**
     * Moves a file to the place of the file that holds "order": the moved file takes that order,
     * and the files it passed take the orders next to it, one by one back toward its old place.
     * The client sends the version it read: another one means the playlist changed meanwhile,
     * "version conflict".
     */
    private StubServer.Reply moveInPlaylist(Cls cls, String id, StubServer.Request request) {
        if (!cls.playlist.contains(id)) {
            return notFound();
        }
        if (parseLong(request.field("version")) != cls.version) {
            return error(409, "version conflict", "A playlist foi modificada por outro usuário.");
        }
        long order = parseLong(request.field("order"));
        int from = cls.playlist.indexOf(id);
        int to = -1;
        for (int i = 0; i < cls.playlist.size(); i++) {
            if (cls.orders.get(cls.playlist.get(i)) == order) {
                to = i;
            }
        }
        if (to < 0) {
            return error(400, "invalid order", "Posição inválida na playlist.");
        }
        cls.playlist.remove(from);
        cls.playlist.add(to, id);
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            cls.orders.put(cls.playlist.get(i), order + i - to);
        }
        cls.version++;
        Map<String, Object> reply = json(cls, cls.library.get(id));
        reply.put("version", cls.version);
        return StubServer.Reply.ok(reply);
    }

    // Player bot --------------------------------------------------------------------------------

    private StubServer.Reply player(Cls cls, String command, StubServer.Request request) {
        String recordedId = null;
        switch (command) {
            case "play":
                if (cls.state.equals(RECORDING) || cls.state.equals(RECORDING_PAUSED)) {
                    return invalidState();
                }
                if (cls.playlist.isEmpty()) {
                    return error(409, "empty playlist", "A playlist está vazia.");
                }
                cls.shuffle = Boolean.parseBoolean(request.field("random"));
                cls.current = cls.shuffle ? cls.playlist.get(random.nextInt(cls.playlist.size())) : cls.playlist.get(0);
                cls.state = PLAYING;
                break;
            case "resume":
                if (!cls.state.equals(PAUSED)) {
                    return invalidState();
                }
                cls.state = PLAYING;
                break;
            case "pause":
                if (!cls.state.equals(PLAYING)) {
                    return invalidState();
                }
                cls.state = PAUSED;
                break;
            case "stop":
                if (cls.state.equals(RECORDING) || cls.state.equals(RECORDING_PAUSED)) {
                    return invalidState();
                }
                cls.state = STOPPED;
                cls.current = null;
                break;
            case "next":
            case "prev":
                if (!cls.state.equals(PLAYING) || cls.playlist.isEmpty()) {
                    return invalidState();
                }
                cls.current = step(cls, command.equals("next") ? 1 : -1);
                break;
            case "record/start":
                if (!cls.state.equals(STOPPED)) {
                    return invalidState();
                }
                cls.state = RECORDING;
                cls.recordedMillis = 0;
                cls.recordStartedAt = System.currentTimeMillis();
                break;
            case "record/pause":
                if (!cls.state.equals(RECORDING)) {
                    return invalidState();
                }
                cls.recordedMillis += System.currentTimeMillis() - cls.recordStartedAt;
                cls.state = RECORDING_PAUSED;
                break;
            case "record/resume":
                if (!cls.state.equals(RECORDING_PAUSED)) {
                    return invalidState();
                }
                cls.recordStartedAt = System.currentTimeMillis();
                cls.state = RECORDING;
                break;
            case "record/stop":
                if (!cls.state.equals(RECORDING) && !cls.state.equals(RECORDING_PAUSED)) {
                    return invalidState();
                }
                if (cls.state.equals(RECORDING)) {
                    cls.recordedMillis += System.currentTimeMillis() - cls.recordStartedAt;
                }
                cls.state = STOPPED;
                if (!Boolean.parseBoolean(request.field("discard"))) {
                    recordedId = keepRecording(cls);
                }
                break;
            default:
                return null;
        }
        return StubServer.Reply.ok(Json.object("state", cls.state, "current", cls.current, "id", recordedId));
    }

    /** The next (1) or previous (-1) file, around the ends; a random other one when shuffling. */
    private String step(Cls cls, int direction) {
        int size = cls.playlist.size();
        int index = cls.current == null ? -1 : cls.playlist.indexOf(cls.current);
        if (cls.shuffle && size > 1) {
            int next;
            do {
                next = random.nextInt(size);
            } while (next == index);
            return cls.playlist.get(next);
        }
        if (index < 0) {
            return cls.playlist.get(0);
        }
        return cls.playlist.get(((index + direction) % size + size) % size);
    }

    /** The recording becomes a library file (the bot records video). */
    private String keepRecording(Cls cls) {
        Media media = new Media();
        media.id = newId();
        media.type = "recorded_video";
        media.timestamp = System.currentTimeMillis();
        media.duration = cls.recordedMillis / 1000;
        media.title = "Gravação " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date(media.timestamp));
        media.data = new byte[0];
        cls.library.put(media.id, media);
        return media.id;
    }

    private static boolean isOnPlayer(Cls cls, String id) {
        return (cls.state.equals(PLAYING) || cls.state.equals(PAUSED)) && id.equals(cls.current);
    }

    // Answers -----------------------------------------------------------------------------------

    private static Map<String, Object> json(Cls cls, Media media) {
        Long order = cls.orders.get(media.id);
        return Json.object(
                "id", media.id,
                "title", media.title,
                "duration", media.duration,
                "type", media.type,
                "timestamp", media.timestamp,
                "channel", media.channel,
                "selected", order != null,
                "order", order == null ? 0 : order);
    }

    /** The service's error form: a short code the app compares, and a text for the user. */
    private static StubServer.Reply error(int status, String code, String message) {
        return new StubServer.Reply(status, Json.object("error", code, "message", message));
    }

    private static StubServer.Reply notFound() {
        return error(404, "not found", "Arquivo não encontrado.");
    }

    private static StubServer.Reply playerError() {
        return error(409, "player error", "O arquivo está em reprodução. Pare o player e tente novamente.");
    }

    private static StubServer.Reply invalidState() {
        return error(409, "invalid state", "O player não pode fazer isso agora.");
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : (long) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String newId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }
}
