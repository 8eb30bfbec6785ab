// Stand-in for the serwer-minecraft.pl vote list API: keeps votes in memory, on 127.0.0.1.
package stub;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/** GET serwer/, GET glosy/ (votes not confirmed) and POST glosy/potwierdz/, all behind one Bearer key. */
public class ListaGlosow {
    public final HttpServer http;
    /** Confirmed ids, in order. */
    public final List<Long> potwierdzone = new ArrayList<>();
    private final Map<Long, String> glosy = new LinkedHashMap<>();
    private long id;

    public ListaGlosow(int port, String klucz, String nazwa, String link) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", x -> {
            String sciezka = x.getRequestURI().getPath();
            int kod = 200;
            Object odp;
            synchronized (this) {
                if (!("Bearer " + klucz).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    kod = 401;
                    odp = Map.of("blad", "zly klucz");
                } else if (sciezka.endsWith("/serwer/")) {
                    odp = Map.of("link", link, "nazwa", nazwa);
                } else if (sciezka.endsWith("/glosy/potwierdz/")) {
                    for (JsonElement e : JsonParser.parseReader(new InputStreamReader(x.getRequestBody()))
                            .getAsJsonObject().getAsJsonArray("id")) {
                        glosy.remove(e.getAsLong());
                        potwierdzone.add(e.getAsLong());
                    }
                    odp = Map.of("ok", true);
                } else if (sciezka.endsWith("/glosy/")) {
                    List<Map<String, Object>> l = new ArrayList<>();
                    glosy.forEach((i, n) -> l.add(Map.of("id", i, "nick", n)));
                    odp = Map.of("glosy", l);
                } else {
                    kod = 404;
                    odp = Map.of();
                }
            }
            byte[] b = new Gson().toJson(odp).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(kod, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
    }

    /** Adds a vote and gives its id. */
    public synchronized long glos(String nick) {
        glosy.put(++id, nick);
        return id;
    }

    /** Usage: ListaGlosow port key name link; then each line typed is a vote for that nick. */
    public static void main(String[] a) throws IOException {
        ListaGlosow l = new ListaGlosow(Integer.parseInt(a[0]), a[1], a[2], a[3]);
        System.out.println("Lista glosow: http://127.0.0.1:" + a[0] + "/api/v1/ - wpisz nick, aby dodac glos");
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String nick = in.nextLine().trim();
            if (!nick.isEmpty()) System.out.println("Glos " + l.glos(nick) + ": " + nick);
        }
    }
}
