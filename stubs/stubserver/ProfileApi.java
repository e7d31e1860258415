// Stand-in for the app's servers, for local runs and tests: the profile part of the services
// server, under "/mas/services/profile": the nick (or invitation code) lookup and the quiz's
// extra lives. It reads the accounts that MasApi keeps in memory.
package stubserver;

public class ProfileApi implements StubServer.Api {
    private final MasApi mas;

    public ProfileApi(MasApi mas) {
        this.mas = mas;
    }

    @Override
    public StubServer.Reply handle(StubServer.Request request) {
        if (request.method.equalsIgnoreCase("GET") && request.path.startsWith("nick/")) {
            return verifyNick(request.path.substring("nick/".length()));
        } else if (request.is("GET", "lives")) {
            return lives(request);
        }
        return null;
    }

    /** 200 when an account has that nick (an invitation code is the inviter's nick), 404 when not. */
    private StubServer.Reply verifyNick(String nick) {
        if (!mas.hasNick(nick)) {
            return StubServer.Reply.error(404, "nick", "not found");
        }
        return StubServer.Reply.ok(Json.object("nick", nick));
    }

    /** The signed-in user's extra lives: one for each account made with their nick as invitation code. */
    private StubServer.Reply lives(StubServer.Request request) {
        String nick = mas.nickOf(request);
        if (nick == null) {
            return StubServer.Reply.error(401, "token", "invalid");
        }
        return StubServer.Reply.ok(Json.object("lifes", mas.invitedBy(nick)));
    }
}
