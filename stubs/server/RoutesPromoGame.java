// Stand-in for the app's server: the files the full-screen promo and the game web view open (a
// promo image and a game page), served as the app's links to them would be.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class RoutesPromoGame {
    private RoutesPromoGame() {
    }

    static void register(StandInServer s) {
        s.route("GET !promo/{}", r -> file(r.path.substring("promo/".length()), "image/png"));
        s.route("GET !games/{}", r -> {
            String name = r.path.substring("games/".length());
            String page = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>";
            return StandInServer.Reply.file(page.getBytes(StandardCharsets.UTF_8), "text/html");
        });
    }

    /** A file of stubs/files, or 404 when there is none of that name. */
    private static StandInServer.Reply file(String name, String type) {
        Path path = Path.of("stubs/files", name);
        try {
            return Files.isRegularFile(path) ? StandInServer.Reply.file(Files.readAllBytes(path), type) : StandInServer.error(404, "Not found: " + name);
        } catch (IOException e) {
            return StandInServer.error(500, e.getMessage());
        }
    }

}
