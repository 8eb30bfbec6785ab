/*
 * Wraps task scheduling so the plugin runs both on Folia and on the classic Bukkit scheduler. The
 * choice is made once, when the class loads, by checking whether a Folia-only server class exists.
 * Each method forwards to the Folia global-region or async scheduler, or to the Bukkit scheduler,
 * converting seconds to ticks for the latter.
 */
package pl.cyravik.glosy;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Planista dzialajacy zarowno na Folii, jak i na zwyklym Spigocie/Paperze.
 */
final class Harmonogram {

    /**
     * Class.forName succeeds only when the Folia server class is present; the result is fixed for
     * the life of the class.
     */
    static final boolean FOLIA = jestKlasa("io.papermc.paper.threadedregions.RegionizedServer");

    private final Plugin plugin;

    Harmonogram(Plugin plugin) { this.plugin = plugin; }

    private static boolean jestKlasa(String n) {
        try { Class.forName(n); return true; } catch (ClassNotFoundException e) { return false; }
    }

    /** Wykonaj natychmiast na glownym watku serwera. */
    void glowny(Runnable r) {
        if (FOLIA) {
            Folia.glowny(plugin, r);
        } else if (Bukkit.isPrimaryThread()) {
            r.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, r);
        }
    }

    /** Wykonaj na glownym watku po {@code tiki} tickach. */
    void glownyZaTiki(Runnable r, long tiki) {
        if (FOLIA) {
            Folia.glownyZaTiki(plugin, r, tiki);
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, r, tiki);
        }
    }

    /** Cyklicznie co {@code okresSek} sekund w watku asynchronicznym. */
    void cyklicznieWTle(Runnable r, long startSek, long okresSek) {
        if (FOLIA) {
            Folia.cyklicznieWTle(plugin, r, startSek, okresSek);
        } else {
            // The Bukkit scheduler counts in ticks at 20 per second, so a 15 s start becomes 300
            // ticks and a 60 s period 1200.
            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, r, startSek * 20, okresSek * 20);
        }
    }

    /** Jednorazowo w watku asynchronicznym. */
    void wTle(Runnable r) {
        if (FOLIA) {
            Folia.wTle(plugin, r);
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, r);
        }
    }

    void zatrzymaj() {
        if (FOLIA) {
            Folia.zatrzymaj(plugin);
        } else {
            Bukkit.getScheduler().cancelTasks(plugin);
        }
    }

    /**
     * Wywolania planistow Folii trzymane w osobnej klasie,
     * uzywanej tylko wtedy, gdy serwer dziala na Folii.
     */
    private static final class Folia {
        static void glowny(Plugin p, Runnable r) {
            Bukkit.getGlobalRegionScheduler().execute(p, r);
        }

        static void glownyZaTiki(Plugin p, Runnable r, long t) {
            // The delay is clamped to at least one tick.
            Bukkit.getGlobalRegionScheduler().runDelayed(p, x -> r.run(), Math.max(1, t));
        }

        static void cyklicznieWTle(Plugin p, Runnable r, long s, long o) {
            Bukkit.getAsyncScheduler().runAtFixedRate(p, x -> r.run(),
                    Math.max(1, s), o, TimeUnit.SECONDS);
        }

        static void wTle(Plugin p, Runnable r) {
            Bukkit.getAsyncScheduler().runNow(p, x -> r.run());
        }

        /**
         * Both schedulers are cancelled, since the plugin submits tasks to each.
         */
        static void zatrzymaj(Plugin p) {
            Bukkit.getAsyncScheduler().cancelTasks(p);
            Bukkit.getGlobalRegionScheduler().cancelTasks(p);
        }
    }
}
