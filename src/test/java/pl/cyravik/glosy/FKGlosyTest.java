/*
 * Runs the plug-in compiled into target/classes on Serwer, with ListaGlosow on a local port as the
 * vote list API whenever a test passes config changes. start writes the edited config.yml into a
 * fresh temporary folder before Serwer is built, because building it loads and enables the plug-in
 * at once. Serwer's main thread is the test thread, so commands run immediately and timers move
 * only under tiki. tiki also waits for async work after every tick, so results after a given tick
 * count are exact. Assertions read what the console and each player received.
 */
package pl.cyravik.glosy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ListaGlosow;
import stub.Serwer;

/** Each test loads target/classes on the stand-in server, ticks advanced rather than waited for. */
class FKGlosyTest {
    static final String LINK = "https://glosuj.test/kraina";

    /**
     * A new folder for each test, so config.yml, dane.yml and kolejka.yml never carry over from
     * one test to the next.
     */
    @TempDir
    File kat;
    Serwer serwer;
    ListaGlosow lista;

    @AfterEach
    void koniec() {
        // Stopping with delay 0 frees the port at once; each test that edits the config binds a
        // new one.
        if (lista != null) lista.http.stop(0);
    }

    File plik(String nazwa) { return new File(kat, "plugins/FKGlosy/" + nazwa); }

    /** With no changes the plug-in writes its own config.yml; otherwise it is pointed at a vote list stand-in. */
    Serwer start(boolean folia, String... zmiany) throws Exception {
        if (zmiany.length > 0) {
            // Port 0 lets the system pick a free port, which is read back below to build the API
            // URL; klucz is the key that KLUCZ writes into the config.
            lista = new ListaGlosow(0, "klucz", "Kraina", LINK);
            String cfg = Files.readString(Path.of("src/main/resources/config.yml")).replace(FKGlosy.API,
                    "http://127.0.0.1:" + lista.http.getAddress().getPort() + "/api/v1/");
            // Changes come in pairs, the text to find and then its replacement, each applied to
            // the whole file; an odd count throws on the missing partner.
            for (int i = 0; i < zmiany.length; i += 2) cfg = cfg.replace(zmiany[i], zmiany[i + 1]);
            plik("").mkdirs();
            // Written before Serwer exists, because saveDefaultConfig keeps a config.yml that is
            // already there.
            Files.writeString(plik("config.yml").toPath(), cfg);
        }
        // Serwer records the constructing thread as its main one, so here that is the test thread.
        return serwer = new Serwer(kat, new File("target/classes"), folia);
    }

    static final String[] KLUCZ = {"TU_WPISZ_KLUCZ_API", "klucz"};

    /** What the console received for one line. */
    List<String> konsola(String linia) {
        // Cleared first, so the result holds only what this one line produced.
        serwer.wyjscie.clear();
        serwer.konsola(linia);
        return new ArrayList<>(serwer.wyjscie);
    }

    List<String> gracz(String nick) { return serwer.gracze.get(nick.toLowerCase()).wiadomosci; }

    /**
     * Counts exact matches among everything printed since the last konsola call, or since start if
     * there was none.
     */
    long ile(String linia) { return serwer.wyjscie.stream().filter(linia::equals).count(); }

    @Test
    void wlaczenieBezKluczaIZatrzymanie() throws Exception {
        start(false);
        assertTrue(plik("config.yml").exists());
        assertTrue(serwer.wyjscie.contains("[FKGlosy] INFO: Silnik: Spigot/Paper, nagroda: 1 diament"));
        assertTrue(serwer.wyjscie.get(1).startsWith("[FKGlosy] WARNING: Brak klucza API!"));
        // sprawdzenieGlosow shows that the first delivery lands on tick 301; here, with no key,
        // status must still report that no check has run.
        serwer.tiki(301);
        List<String> status = konsola("fkglosy status");
        assertTrue(status.contains("Klucz API: brak"));
        assertTrue(status.contains("Ostatnie sprawdzenie: jeszcze nie"));
        assertEquals(6, status.size());
        assertEquals(List.of("/fkglosy reload | /fkglosy test <gracz> | /fkglosy status"), konsola("fkglosy"));
        assertEquals(konsola("fkglosy"), konsola("fkglosy cos"));
        assertTrue(serwer.zadania() > 0);
        // Serwer's stop only calls onDisable, so an empty task list shows that the plug-in
        // cancelled its own timers.
        konsola("stop");
        assertEquals(0, serwer.zadania());
    }

    @Test
    void glosujZLinkiemZConfigu() throws Exception {
        start(false, "link: ''", "link: 'https://x.pl/g'", "command: glosuj", "command: glos");
        assertEquals(List.of("Zagłosuj na serwer i odbierz 1 diament:", "https://x.pl/g"), konsola("glos"));
        assertEquals(konsola("glos"), konsola("vote"));
        assertEquals(konsola("glos"), konsola("fkglosy:glos"));
        // After the rename no command named glosuj is registered, so Serwer only prints the line
        // as run.
        assertEquals(List.of("Wykonano: glosuj"), konsola("glosuj"));
        konsola("join Steve");
        konsola("as Steve glos");
        // The clickable link, which Serwer's player prints as its text followed by the URL in
        // brackets.
        assertEquals("https://x.pl/g [https://x.pl/g]", gracz("Steve").get(1));
    }

    @Test
    void reloadBezLinku() throws Exception {
        start(false);
        assertEquals("Link do głosowania jest chwilowo niedostępny.", konsola("glosuj").get(1));
        Path cfg = plik("config.yml").toPath();
        Files.writeString(cfg, Files.readString(cfg).replace("link: ''", "link: 'https://x.pl/g'"));
        assertTrue(konsola("fkglosy reload").get(0).startsWith("FKGlosy: config przeładowany."));
        assertEquals("https://x.pl/g", konsola("glosuj").get(1));
    }

    @Test
    void testowaNagroda() throws Exception {
        start(false);
        konsola("join Steve");
        List<String> w = konsola("fkglosy test Steve");
        assertEquals(List.of("Wykonano: give Steve diamond 1",
                "Testowa nagroda wydana dla Steve (bez ogłoszenia, bez blokady)."), w);
        assertEquals(List.of("Dziękujemy za głos! Otrzymujesz 1 diament."), gracz("Steve"));
        assertFalse(plik("dane.yml").exists() || plik("kolejka.yml").exists());
        assertEquals(List.of("Gracz musi być online."), konsola("fkglosy test Alex"));
    }

    @Test
    void wlaczenieZKluczem() throws Exception {
        start(false, KLUCZ);
        serwer.tiki(1);
        List<String> status = konsola("fkglosy status");
        assertTrue(status.containsAll(List.of("FKGlosy 1.0.0", "Klucz API: ustawiony",
                "Serwer na liście: Kraina", "Link: " + LINK)));
        assertEquals(LINK, konsola("glosuj").get(1));
    }

    @Test
    void sprawdzenieGlosow() throws Exception {
        // Id 3 stays in dane.yml as after a failed confirmation; 100 is older than 14 days.
        YamlConfiguration dane = new YamlConfiguration();
        // 100 is 15 days old (1,296,000,000 ms) and 101 only 13 days old, one on each side of the
        // 14-day limit.
        long teraz = System.currentTimeMillis();
        dane.set("glosy.3", teraz);
        dane.set("glosy.100", teraz - 15L * 24 * 3600000);
        dane.set("glosy.101", teraz - 13L * 24 * 3600000);
        dane.save(plik("dane.yml"));
        start(false, KLUCZ);
        konsola("join Steve");
        konsola("join Alex");
        // Ids 1 to 3 in order: steve, x, Steve; id 3 matches the entry already in dane.yml.
        lista.glos("steve");
        lista.glos("x");
        lista.glos("Steve");
        serwer.tiki(300);
        // After 300 ticks there is no reward yet; the give appears on the next tick, which is why
        // the other tests tick 301.
        assertEquals(0, ile("Wykonano: give Steve diamond 1"));
        serwer.tiki(1);
        // One give only, for id 1: the lowercase nick still yields the online player's own name
        // Steve, id 2 is warned about and id 3 is already recorded.
        assertEquals(1, ile("Wykonano: give Steve diamond 1"));
        assertTrue(serwer.wyjscie.contains("[FKGlosy] WARNING: Pominieto glos z niepoprawnym nickiem (id 2)"));
        assertEquals(List.of(1L, 2L, 3L), lista.potwierdzone);
        String bc = "Steve zagłosował na serwer i dostał 1 diament! /glosuj";
        assertEquals(List.of("Dziękujemy za głos! Otrzymujesz 1 diament.", bc), gracz("Steve"));
        assertEquals(List.of(bc), gracz("Alex"));
        assertEquals(1, ile(bc));
        dane = YamlConfiguration.loadConfiguration(plik("dane.yml"));
        // Ids 1 and 2 are now recorded and 101 is kept, while 100 is dropped as older than 14
        // days.
        assertTrue(dane.isSet("glosy.1") && dane.isSet("glosy.2") && dane.isSet("glosy.101"));
        assertFalse(dane.isSet("glosy.100"));
    }

    @Test
    void nagrodyOffline() throws Exception {
        start(false, KLUCZ);
        lista.glos("Alex");
        lista.glos("Alex");
        lista.glos("Bob");
        serwer.tiki(301);
        assertEquals(2, YamlConfiguration.loadConfiguration(plik("kolejka.yml")).getInt("alex"));
        konsola("join Alex");
        konsola("join .Bob");
        // Pending rewards are expected on the 60th tick after joining, not before.
        serwer.tiki(59);
        assertTrue(gracz("Alex").isEmpty());
        serwer.tiki(1);
        assertEquals(2, ile("Wykonano: give Alex diamond 1"));
        assertEquals(List.of("Dziękujemy za głosy! Zaległe nagrody: 2."), gracz("Alex"));
        assertEquals(List.of("Dziękujemy za głosy! Zaległe nagrody: 1."), gracz(".Bob"));
        assertEquals(List.of("Nagrody czekające na graczy offline: 0"), konsola("fkglosy status").subList(5, 6));
    }

    @Test
    void blokadaNagrody() throws Exception {
        start(false, "TU_WPISZ_KLUCZ_API", "klucz", "reward-cooldown-hours: 0", "reward-cooldown-hours: 24");
        konsola("join Steve");
        lista.glos("Steve");
        lista.glos("Steve");
        serwer.tiki(301);
        assertEquals(1, ile("Wykonano: give Steve diamond 1"));
        // The third message to Steve: just under 24 h remain, shown as 23 h 59 min.
        assertEquals("Dziękujemy za głos! Następna nagroda za 23 h 59 min.", gracz("Steve").get(2));
    }

    @Test
    void bladKluczaLogowanyRaz() throws Exception {
        start(false, "TU_WPISZ_KLUCZ_API", "zly");
        // The bad-key warning is expected once, even across 600 ticks after the first check.
        serwer.tiki(301 + 600);
        String blad = "Zly klucz API - sprawdz api-key w config.yml.";
        assertEquals(1, ile("[FKGlosy] WARNING: " + blad));
        assertTrue(konsola("fkglosy status").contains("Błąd: " + blad));
        Path cfg = plik("config.yml").toPath();
        Files.writeString(cfg, Files.readString(cfg).replace("api-key: zly", "api-key: klucz"));
        konsola("fkglosy reload");
        serwer.tiki(1);
        assertEquals(6, konsola("fkglosy status").size());
    }

    @Test
    void folia() throws Exception {
        // With folia true, Bukkit.getScheduler throws, so the plug-in has to work through the
        // Folia schedulers.
        start(true, KLUCZ);
        assertTrue(serwer.wyjscie.contains("[FKGlosy] INFO: Silnik: Folia, nagroda: 1 diament"));
        lista.glos("Alex");
        serwer.tiki(301);
        assertEquals(List.of(1L), lista.potwierdzone);
        konsola("join Alex");
        serwer.tiki(60);
        assertEquals(List.of("Dziękujemy za głosy! Zaległe nagrody: 1."), gracz("Alex"));
        // On Folia only one line comes back at once and the give follows a tick later, unlike
        // testowaNagroda, where both come back in the same call.
        assertEquals(1, konsola("fkglosy test Alex").size());
        serwer.tiki(1);
        assertEquals(1, ile("Wykonano: give Alex diamond 1"));
        assertTrue(serwer.zadania() > 0);
        konsola("stop");
        assertEquals(0, serwer.zadania());
    }
}
