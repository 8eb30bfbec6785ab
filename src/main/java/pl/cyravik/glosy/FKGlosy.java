/*
 * Polls a vote-listing HTTP API on a background timer, rewards each newly seen vote once by
 * running configured console commands for the voter, and queues rewards for offline players until
 * they join. Vote ids are acknowledged to the API and also stored with a timestamp in dane.yml, so
 * a vote returned again is not rewarded twice; per-player cooldowns share that file. Pending
 * offline rewards are counts in kolejka.yml. Network work runs off the main thread through
 * Harmonogram, while rewards, join handling and command output run on the main thread. Shared YAML
 * state is guarded by synchronizing on the plugin instance.
 */
package pl.cyravik.glosy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class FKGlosy extends JavaPlugin implements Listener {

    /**
     * Default base URL, overridable by api-url in the config; request paths are appended to it
     * directly, so a configured value needs its trailing slash.
     */
    static final String API = "https://serwer-minecraft.pl/api/v1/";

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Harmonogram harm;
    private File kolejkaPlik;
    private File danePlik;
    private YamlConfiguration kolejka;
    private YamlConfiguration dane;

    /**
     * Volatile because these are written by async tasks and read by command and main-thread code.
     */
    private volatile String linkZApi = "";
    private volatile String nazwaZApi = "";
    private volatile String ostatniBlad = "";
    private volatile long ostatnieSprawdzenie = 0L;
    /**
     * Set while a vote check runs, so a timer tick that fires during a slow check is skipped
     * instead of running a second check in parallel.
     */
    private final AtomicBoolean trwa = new AtomicBoolean(false);

    @Override
    public void onEnable() {
        // The default config must exist before anything below reads settings or builds the
        // scheduler.
        saveDefaultConfig();
        harm = new Harmonogram(this);
        kolejkaPlik = new File(getDataFolder(), "kolejka.yml");
        kolejka = YamlConfiguration.loadConfiguration(kolejkaPlik);
        danePlik = new File(getDataFolder(), "dane.yml");
        dane = YamlConfiguration.loadConfiguration(danePlik);

        getServer().getPluginManager().registerEvents(this, this);
        zarejestrujGlosuj();

        getLogger().info("Silnik: " + (Harmonogram.FOLIA ? "Folia" : "Spigot/Paper")
                + ", nagroda: " + getConfig().getString("reward-name", "?"));

        // The timer below is scheduled even without a key; sprawdzGlosy returns early until a key
        // is set and /fkglosy reload re-reads the config.
        if (klucz().isEmpty()) {
            getLogger().warning("Brak klucza API! Wpisz api-key w config.yml "
                    + "(serwer-minecraft.pl -> Moje serwery -> Klucz API) i wpisz /fkglosy reload.");
        } else {
            harm.wTle(this::pobierzInfo);
        }

        // Clamped to at least 30 s, so interval-seconds: 10 polls every 30 s; the first check
        // starts 15 s after enable.
        long okres = Math.max(30, getConfig().getLong("interval-seconds", 60));
        harm.cyklicznieWTle(this::sprawdzGlosy, 15, okres);
        getLogger().info("Sprawdzanie glosow co " + okres + " s.");
    }

    @Override
    public void onDisable() {
        if (harm != null) harm.zatrzymaj();
    }

    private String klucz() {
        String k = getConfig().getString("api-key", "").trim();
        // A value starting with TU_ counts as no key, so an unedited config behaves like an empty
        // one.
        return k.startsWith("TU_") ? "" : k;
    }

    /**
     * A null body sends a GET, anything else a JSON POST; network errors are thrown to the caller,
     * which reports them through blad.
     */
    private HttpResponse<String> zapytanie(String sciezka, String postJson) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(getConfig().getString("api-url", API) + sciezka))
                .header("Authorization", "Bearer " + klucz())
                .header("User-Agent", "FKGlosy/" + getDescription().getVersion())
                .timeout(Duration.ofSeconds(15));
        if (postJson != null) {
            b.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(postJson));
        } else {
            b.GET();
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private void pobierzInfo() {
        try {
            HttpResponse<String> r = zapytanie("serwer/", null);
            if (r.statusCode() == 401) {
                blad("Zly klucz API - sprawdz api-key w config.yml.");
                return;
            }
            // Integer division by 100 accepts any 2xx code; 401 is tested first to give a specific
            // message.
            if (r.statusCode() / 100 != 2) {
                blad("serwer-minecraft.pl odpowiedzial HTTP " + r.statusCode());
                return;
            }
            // A missing link or nazwa field throws inside the try and is reported like a
            // connection failure.
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            linkZApi = o.get("link").getAsString();
            nazwaZApi = o.get("nazwa").getAsString();
            ostatniBlad = "";
            getLogger().info("Polaczono z serwer-minecraft.pl - serwer: "
                    + nazwaZApi + " (" + linkZApi + ")");
        } catch (Exception e) {
            blad("Brak polaczenia z serwer-minecraft.pl: " + e.getMessage());
        }
    }

    /**
     * Logs a message only when it differs from the previous one, so an outage polled every minute
     * produces one warning; clearing ostatniBlad re-enables it.
     */
    private void blad(String m) {
        if (!m.equals(ostatniBlad)) getLogger().warning(m);
        ostatniBlad = m;
    }

    private void sprawdzGlosy() {
        if (klucz().isEmpty()) return;
        if (!trwa.compareAndSet(false, true)) return;
        try {
            sprawdzGlosyRaz();
        } finally {
            trwa.set(false);
        }
    }

    private void sprawdzGlosyRaz() {
        // Fetches the server info lazily if it failed or never ran, so /glosuj gets a link once
        // the API becomes reachable.
        if (linkZApi.isEmpty()) pobierzInfo();

        try {
            HttpResponse<String> r = zapytanie("glosy/", null);
            // Recorded after any response, including error statuses, so status reports the last
            // contact rather than the last success.
            ostatnieSprawdzenie = System.currentTimeMillis();
            if (r.statusCode() == 401) {
                blad("Zly klucz API - sprawdz api-key w config.yml.");
                return;
            }
            if (r.statusCode() / 100 != 2) {
                blad("serwer-minecraft.pl odpowiedzial HTTP " + r.statusCode());
                return;
            }
            JsonArray arr = JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("glosy");

            List<Long> ids = new ArrayList<>();
            List<Long> doNagrody = new ArrayList<>();
            List<String> nicki = new ArrayList<>();
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                long id = o.get("id").getAsLong();
                ids.add(id);
                // A missing or null nick becomes an empty string, which fails NICK and is skipped
                // for rewards but still acknowledged below.
                String nick = o.has("nick") && !o.get("nick").isJsonNull() ? o.get("nick").getAsString() : "";
                if (!NICK.matcher(nick).matches()) {
                    getLogger().warning("Pominieto glos z niepoprawnym nickiem (id " + id + ")");
                    continue;
                }
                doNagrody.add(id);
                nicki.add(nick);
            }
            // Nothing to acknowledge or reward; an empty answer still counts as success and clears
            // the error.
            if (ids.isEmpty()) {
                ostatniBlad = "";
                return;
            }

            // List.toString yields "[5, 7]", so the body becomes {"id":[5, 7]}, a valid JSON
            // array; all ids are sent, including skipped ones.
            HttpResponse<String> c = zapytanie("glosy/potwierdz/", "{\"id\":" + ids + "}");
            // A failed acknowledgement is only logged; the ids stored in dane.yml keep a repeated
            // vote from being rewarded again.
            if (c.statusCode() / 100 != 2) {
                getLogger().warning("Potwierdzenie glosow: HTTP " + c.statusCode()
                        + " (nagrody i tak wydane tylko raz)");
            }

            // Deduplikacja po id glosu zapisanym w dane.yml
            List<String> nowe = new ArrayList<>();
            // Same lock as nagroda, onJoin and status, since dane.yml and kolejka.yml are also
            // changed on the main thread.
            synchronized (this) {
                long teraz = System.currentTimeMillis();
                for (int i = 0; i < doNagrody.size(); i++) {
                    String k = "glosy." + doNagrody.get(i);
                    // Only an id not yet stored yields a reward; if an id appears twice in one
                    // response, the second copy finds it set and is ignored.
                    if (!dane.isSet(k)) {
                        dane.set(k, teraz);
                        nowe.add(nicki.get(i));
                    }
                }
                // glosy z niepoprawnym nickiem tez zapamietane
                for (long id : ids) {
                    if (!dane.isSet("glosy." + id)) dane.set("glosy." + id, teraz);
                }
                // czyszczenie wpisow starszych niz 14 dni
                ConfigurationSection g = dane.getConfigurationSection("glosy");
                if (g != null) {
                    for (String k : g.getKeys(false)) {
                        // 14 days is 1,209,600,000 ms; an entry whose value cannot be read
                        // defaults to now and is kept.
                        if (g.getLong(k, teraz) < teraz - 14L * 24 * 3600000) g.set(k, null);
                    }
                }
                zapisz(dane, danePlik);
            }
            // Rewards are posted to the main thread only after the ids are saved.
            for (String nick : nowe) harm.glowny(() -> nagroda(nick));
            ostatniBlad = "";
        } catch (Exception e) {
            blad("Brak polaczenia z serwer-minecraft.pl: " + e.getMessage());
        }
    }

    /**
     * Java-edition style names: 3 to 16 letters, digits or underscores, so "Ab" or "a-b" is
     * rejected.
     */
    private static final Pattern NICK =
            Pattern.compile("^[A-Za-z0-9_]{3,16}$");

    // gracze Bedrock moga byc na serwerze pod nickiem z kropka na poczatku (".Imie")
    private static Player znajdz(String nick) {
        Player p = Bukkit.getPlayerExact(nick);
        // Retries with a leading dot, so a vote for "Imie" also finds an online ".Imie".
        if (p == null) p = Bukkit.getPlayerExact("." + nick);
        return p;
    }

    /**
     * Runs on the main thread, and the lock keeps cooldown and queue updates from interleaving
     * with the async check.
     */
    private synchronized void nagroda(String nick) {
        Player p = znajdz(nick);
        String imie = p != null ? p.getName() : nick;
        getLogger().info("Glos: " + imie);

        long h = getConfig().getLong("reward-cooldown-hours", 0);
        if (h > 0) {
            // Keyed by the lowercased voted nick. With 24 h and a last reward 20 h ago, zostalo is
            // 14,400,000 ms and czas prints "4 h 0 min".
            String k = "ostatnia." + nick.toLowerCase(Locale.ROOT);
            long zostalo = dane.getLong(k, 0) + h * 3600000L - System.currentTimeMillis();
            if (zostalo > 0) {
                getLogger().info("Glos " + imie + " bez nagrody - blokada jeszcze " + czas(zostalo));
                if (p != null) wyslij(p, msg("cooldown").replace("%czas%", czas(zostalo)));
                return;
            }
            // The cooldown is taken before the online check, so a vote for an offline player also
            // starts it.
            dane.set(k, System.currentTimeMillis());
            zapisz(dane, danePlik);
        }

        if (p != null && p.isOnline()) {
            komendy(imie, 1);
            wyslij(p, msg("reward"));
            String bc = msg("broadcast");
            if (!bc.isEmpty()) Bukkit.broadcastMessage(kol(bc.replace("%player%", imie)));
        } else {
            // Queued under the lowercased name; when no player is found, imie is the voted nick,
            // and onJoin reads these keys.
            String k = imie.toLowerCase(Locale.ROOT);
            kolejka.set(k, kolejka.getInt(k, 0) + 1);
            zapisz(kolejka, kolejkaPlik);
            getLogger().info("Gracz " + imie + " offline - nagroda czeka (" + kolejka.getInt(k) + ")");
        }
    }

    /**
     * Repeats the whole command list razy times, so three pending votes run every command three
     * times as the console.
     */
    private void komendy(String nick, int razy) {
        List<String> cmds = getConfig().getStringList("reward-commands");
        for (int i = 0; i < razy; i++)
            for (String c : cmds)
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), c.replace("%player%", nick));
    }

    // --- gracz dolaczyl: wydaj zalegle nagrody po ~3 s ---
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        String k = p.getName().toLowerCase(Locale.ROOT);
        // bedrockowy gracz moze miec zalegla nagrode pod obiema formami nicku
        final String bez = k.startsWith(".") ? k.substring(1) : null;
        // 60 ticks is about 3 s at 20 TPS; the player may have left meanwhile, hence the online
        // check.
        harm.glownyZaTiki(() -> {
            if (!p.isOnline()) return;
            int ile;
            synchronized (this) {
                // Both counts are read and removed under the lock before any command runs, so a
                // reward being queued concurrently is not lost or paid twice.
                ile = kolejka.getInt(k, 0) + (bez != null ? kolejka.getInt(bez, 0) : 0);
                if (ile <= 0) return;
                kolejka.set(k, null);
                if (bez != null) kolejka.set(bez, null);
                zapisz(kolejka, kolejkaPlik);
            }
            komendy(p.getName(), ile);
            wyslij(p, msg("offline").replace("%ilosc%", String.valueOf(ile)));
        }, 60L);
    }

    // --- komenda /glosuj zarejestrowana w locie (bez wpisu w plugin.yml) ---
    private void zarejestrujGlosuj() {
        if (!getConfig().getBoolean("glosuj.enabled", true)) return;
        String nazwa = getConfig().getString("glosuj.command", "glosuj");
        Command cmd = new Command(
                nazwa, "Glosuj na serwer na serwer-minecraft.pl", "/" + nazwa,
                getConfig().getStringList("glosuj.aliases")) {
            @Override
            public boolean execute(CommandSender s, String label, String[] args) {
                glosuj(s);
                return true;
            }
        };
        try {
            // Reflection reaches the server's command map, letting the command name and aliases
            // come from the config.
            Object map = getServer().getClass().getMethod("getCommandMap").invoke(getServer());
            ((CommandMap) map).register("fkglosy", cmd);
        } catch (Exception ex) {
            getLogger().warning("Nie udalo sie zarejestrowac /" + nazwa + ": " + ex.getMessage());
        }
    }

    /**
     * A configured link overrides the one fetched from the API; empty means neither is known yet.
     */
    private String link() {
        String l = getConfig().getString("glosuj.link", "").trim();
        return l.isEmpty() ? linkZApi : l;
    }

    private void glosuj(CommandSender s) {
        String link = link();
        for (String linia : getConfig().getStringList("glosuj.lines")) {
            // A line containing %link% is not printed; it is replaced by the link-format line,
            // clickable for players and sent as plain text to the console.
            if (linia.contains("%link%")) {
                if (link.isEmpty()) {
                    s.sendMessage(kol("&cLink do g\u0142osowania jest chwilowo niedost\u0119pny."));
                } else {
                    String tekst = kol(zmienne(getConfig().getString("glosuj.link-format", "&b&n%link%"))
                            .replace("%link%", link));
                    if (s instanceof Player) {
                        TextComponent tc =
                                new TextComponent(TextComponent.fromLegacyText(tekst));
                        tc.setClickEvent(new ClickEvent(
                                ClickEvent.Action.OPEN_URL, link));
                        ((Player) s).spigot().sendMessage(tc);
                    } else {
                        s.sendMessage(link);
                    }
                }
            } else {
                s.sendMessage(kol(zmienne(linia)));
            }
        }
    }

    /**
     * Handles the plugin's own declared command; /glosuj uses the anonymous Command's execute
     * instead.
     */
    @Override
    public boolean onCommand(CommandSender s, Command command,
                             String label, String[] args) {
        if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
            reloadConfig();
            harm.wTle(this::pobierzInfo);
            // reload NIE wyrejestruje komendy /glosuj juz zarejestrowanej w CommandMap -
            // enabled/command/aliases z configa zaczna dzialac dopiero po restarcie serwera
            s.sendMessage(kol("&aFKGlosy: config prze\u0142adowany. "
                    + "&7(zmiana komendy /glosuj i interval-seconds po restarcie)"));
            return true;
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("test")) {
            Player p = Bukkit.getPlayerExact(args[1]);
            if (p == null) {
                s.sendMessage(kol("&cGracz musi by\u0107 online."));
                return true;
            }
            // celowo BEZ zapisu dane.yml i kolejka.yml - test nie moze zablokowac prawdziwej nagrody
            harm.glowny(() -> { komendy(p.getName(), 1); wyslij(p, msg("reward")); });
            s.sendMessage(kol("&aTestowa nagroda wydana dla &f" + p.getName() + "&a (bez og\u0142oszenia, bez blokady)."));
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("status")) {
            s.sendMessage(kol("&aFKGlosy &7" + getDescription().getVersion()));
            s.sendMessage(kol("&7Klucz API: " + (klucz().isEmpty() ? "&cbrak" : "&austawiony")));
            s.sendMessage(kol("&7Serwer na li\u015bcie: &f" + (nazwaZApi.isEmpty() ? "-" : nazwaZApi)));
            s.sendMessage(kol("&7Link: &f" + (link().isEmpty() ? "-" : link())));
            s.sendMessage(kol("&7Ostatnie sprawdzenie: &f" + (ostatnieSprawdzenie == 0 ? "jeszcze nie"
                    : czas(System.currentTimeMillis() - ostatnieSprawdzenie) + " temu")));
            synchronized (this) {
                // Counts players with waiting rewards, not the total number of rewards.
                s.sendMessage(kol("&7Nagrody czekaj\u0105ce na graczy offline: &f" + kolejka.getKeys(false).size()));
            }
            if (!ostatniBlad.isEmpty()) s.sendMessage(kol("&cB\u0142\u0105d: &f" + ostatniBlad));
            return true;
        }
        s.sendMessage(kol("&e/fkglosy reload &7| &e/fkglosy test <gracz> &7| &e/fkglosy status"));
        return true;
    }

    /**
     * A missing message key yields "", which wyslij treats as do not send.
     */
    private String msg(String k) { return zmienne(getConfig().getString("messages." + k, "")); }

    private String zmienne(String s) {
        return s.replace("%nagroda%", getConfig().getString("reward-name", "nagroda"))
                .replace("%link%", link());
    }

    private void wyslij(Player p, String m) {
        if (!m.isEmpty()) p.sendMessage(kol(m.replace("%player%", p.getName())));
    }

    /**
     * Truncates to whole units: 90,000 ms gives "1 min", 30,000 ms rounds up to "1 min", and 2
     * days 5 hours gives "2 d 5 h".
     */
    private static String czas(long ms) {
        long min = ms / 60000, h = min / 60, d = h / 24;
        if (d > 0) return d + " d " + h % 24 + " h";
        if (h > 0) return h + " h " + min % 60 + " min";
        return Math.max(1, min) + " min";
    }

    private static final Pattern HEX =
            Pattern.compile("&#([0-9a-fA-F]{6})");

    /**
     * Hex codes are expanded before translateAlternateColorCodes: "&#ff8800" becomes
     * §x§f§f§8§8§0§0, then "&a" style codes become § codes.
     */
    static String kol(String s) {
        // &#RRGGBB -> §x§R§R§G§G§B§B (format hex rozumiany przez Bukkit)
        Matcher m = HEX.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            StringBuilder r = new StringBuilder("\u00a7x");
            for (char ch : m.group(1).toCharArray()) r.append('\u00a7').append(ch);
            // quoteReplacement keeps $ or backslashes in the replacement from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(r.toString()));
        }
        m.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    /**
     * A failed save is only logged; the in-memory YAML keeps the change until the next successful
     * save.
     */
    private void zapisz(YamlConfiguration y, File f) {
        try { y.save(f); }
        catch (IOException e) { getLogger().warning("Nie moge zapisac " + f.getName() + ": " + e.getMessage()); }
    }
}
