// Stand-in for a Spigot/Paper/Folia server: loads one plug-in and plays the server's part.
package stub;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * One main thread at 20 ticks a second (or the caller's, ticked by tiki in tests), async tasks
 * on a thread pool. Console lines: a command, join/quit nick, as nick command, stop.
 */
public class Serwer implements Server, PluginManager, CommandMap, ConsoleCommandSender,
        BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    /** What the console received: messages, log lines and the commands run without an owner. */
    public final List<String> wyjscie = Collections.synchronizedList(new ArrayList<>());
    /** Online players by lowercased name. */
    public final Map<String, Gracz> gracze = new ConcurrentHashMap<>();
    public final boolean folia;
    public final Thread glowny = Thread.currentThread();
    public volatile boolean zatrzymany;
    private final JavaPlugin plugin;
    private final Map<String, Command> komendy = new HashMap<>();
    private final List<Consumer<PlayerJoinEvent>> sluchacze = new ArrayList<>();
    private final List<Zadanie> zadania = new ArrayList<>();
    private final List<Future<?>> wTle = new ArrayList<>();
    private final ExecutorService watki = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private long tik;

    /** Loads the plug-in (a jar or a classes folder) with plugins/<name>/ under katalog, then enables it. */
    public Serwer(File katalog, File wtyczka, boolean folia) throws Exception {
        this.folia = folia;
        Bukkit.serwer = this;
        URLClassLoader cl = new URLClassLoader(new URL[]{wtyczka.toURI().toURL()}, getClass().getClassLoader()) {
            // The plug-in's own classes first; Folia's class only on Folia.
            @Override
            protected Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(n)) {
                    if (!folia && n.equals("io.papermc.paper.threadedregions.RegionizedServer")) {
                        throw new ClassNotFoundException(n);
                    }
                    Class<?> c = findLoadedClass(n);
                    try {
                        return c != null ? c : findClass(n);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(n, r);
                    }
                }
            }
        };
        PluginDescriptionFile opis;
        try (InputStream in = cl.findResource("plugin.yml").openStream()) {
            opis = new PluginDescriptionFile(in);
        }
        String nazwa = opis.getName();
        plugin = (JavaPlugin) cl.loadClass(opis.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(katalog, "plugins/" + nazwa), opis, new Logger(nazwa, null) {
            @Override
            public void log(LogRecord r) {
                wypisz("", "[" + nazwa + "] " + r.getLevel() + ": " + r.getMessage(), wyjscie);
            }
        });
        for (String k : opis.getCommands().keySet()) {
            // Commands come only from the plugin.yml keys, with no aliases, unlike Bukkit, which
            // also registers the aliases listed there; as in Bukkit, the fallback prefix is the
            // lowercased plug-in name.
            register(nazwa.toLowerCase(Locale.ROOT), new Command(k, "", "/" + k, List.of()) {
                @Override
                public boolean execute(CommandSender s, String label, String[] args) {
                    return plugin.onCommand(s, this, label, args);
                }
            });
        }
        plugin.onEnable();
    }

    /** Usage: Serwer [--folia] plugin.jar; the server's folder is the current one. */
    public static void main(String[] a) throws Exception {
        Serwer s = new Serwer(new File("."), new File(a[a.length - 1]), a[0].equals("--folia"));
        Thread czytnik = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                String l = in.nextLine();
                if (!l.isBlank()) s.dodaj(null, x -> s.konsola(l), false, 1, 0);
            }
        });
        czytnik.setDaemon(true);
        czytnik.start();
        while (!s.zatrzymany) {
            s.tik();
            Thread.sleep(50);
        }
        System.exit(0);
    }

    /** Runs a console line now, on the calling thread. */
    public void konsola(String linia) {
        String[] a = linia.trim().split(" ", 3);
        switch (a[0]) {
            case "stop" -> {
                // Only onDisable runs; Bukkit also cancels the plug-in's tasks and unregisters its
                // listeners when disabling it, so any tasks left here are ones the plug-in did not
                // cancel.
                plugin.onDisable();
                zatrzymany = true;
            }
            case "join" -> {
                Gracz g = new Gracz(a[1]);
                gracze.put(a[1].toLowerCase(Locale.ROOT), g);
                for (Consumer<PlayerJoinEvent> c : sluchacze) c.accept(new PlayerJoinEvent(g));
            }
            case "quit" -> gracze.remove(a[1].toLowerCase(Locale.ROOT)).online = false;
            case "as" -> wykonaj(gracze.get(a[1].toLowerCase(Locale.ROOT)), a[2]);
            default -> wykonaj(this, linia);
        }
    }

    /** Runs a command as typed; one that no plug-in owns is only printed. */
    public boolean wykonaj(CommandSender s, String linia) {
        String[] a = linia.replaceFirst("^/", "").split(" ");
        Command c = komendy.get(a[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            wypisz("", "Wykonano: " + linia, wyjscie);
            return false;
        }
        return c.execute(s, a[0], Arrays.copyOfRange(a, 1, a.length));
    }

    /** Runs n ticks; after each it waits for the async tasks started. */
    public void tiki(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            tik();
            while (true) {
                Future<?> f;
                synchronized (this) {
                    if (wTle.isEmpty()) break;
                    f = wTle.remove(0);
                }
                f.get();
            }
        }
    }

    /** Tasks waiting, timers included. */
    public synchronized int zadania() { return zadania.size(); }

    private void tik() {
        List<Zadanie> teraz;
        synchronized (this) {
            tik++;
            teraz = zadania.stream().filter(z -> z.kiedy <= tik).toList();
            for (Zadanie z : teraz) {
                if (z.okres > 0) z.kiedy += z.okres;
                else zadania.remove(z);
            }
        }
        for (Zadanie z : teraz) {
            if (z.async) {
                wTle(() -> z.r.accept(z));
            } else {
                try {
                    z.r.accept(z);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized Zadanie dodaj(Plugin p, Consumer<ScheduledTask> r, boolean async, long za, long okres) {
        Zadanie z = new Zadanie(p, r, async, tik + Math.max(1, za), okres);
        zadania.add(z);
        return z;
    }

    private synchronized void wTle(Runnable r) {
        wTle.removeIf(Future::isDone);
        wTle.add(watki.submit(r));
    }

    static void wypisz(String naglowek, String m, List<String> dokad) {
        m = m.replaceAll("\u00a7.", "");
        System.out.println(naglowek + m);
        dokad.add(m);
    }

    @Override
    public void sendMessage(String message) { wypisz("", message, wyjscie); }

    @Override
    public PluginManager getPluginManager() { return this; }

    public CommandMap getCommandMap() { return this; }

    @Override
    public boolean register(String prefix, Command c) {
        List<String> nazwy = new ArrayList<>(c.getAliases());
        nazwy.add(c.getName());
        for (String n : nazwy) {
            // A later command with the same name replaces the earlier one here; Bukkit's map keeps
            // the first and leaves the later one reachable only through its prefix.
            komendy.put(n.toLowerCase(Locale.ROOT), c);
            komendy.put(prefix + ":" + n.toLowerCase(Locale.ROOT), c);
        }
        return true;
    }

    @Override
    public void registerEvents(Listener l, Plugin p) {
        for (Method m : l.getClass().getMethods()) {
            // Only handlers whose first parameter is PlayerJoinEvent are kept, while Bukkit
            // registers every @EventHandler method for its own event type.
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0] == PlayerJoinEvent.class) {
                sluchacze.add(e -> {
                    try {
                        m.invoke(l, e);
                    } catch (ReflectiveOperationException x) {
                        throw new RuntimeException(x);
                    }
                });
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin p, Runnable r) { return runTaskLater(p, r, 1); }

    @Override
    public BukkitTask runTaskLater(Plugin p, Runnable r, long za) { return dodaj(p, x -> r.run(), false, za, 0); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return dodaj(p, x -> r.run(), true, 1, 0); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long za, long okres) {
        return dodaj(p, x -> r.run(), true, za, okres);
    }

    @Override
    public void execute(Plugin p, Runnable r) { runTask(p, r); }

    @Override
    public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> r, long za) { return dodaj(p, r, false, za, 0); }

    @Override
    public ScheduledTask runNow(Plugin p, Consumer<ScheduledTask> r) {
        Zadanie z = new Zadanie(p, r, true, tik, 0);
        wTle(() -> r.accept(z));
        return z;
    }

    /** Delays count in ticks of 50 ms. */
    @Override
    public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> r, long za, long okres, TimeUnit u) {
        // Folia times these in wall-clock time apart from ticks; here they become whole ticks
        // rounded down, so 120 ms is 2 ticks, a zero delay still waits one tick through dodaj, and
        // a period under 50 ms becomes 0, which runs the task only once.
        return dodaj(p, r, true, u.toMillis(za) / 50, u.toMillis(okres) / 50);
    }

    /** Cancels the plug-in's tasks on every scheduler. */
    @Override
    public synchronized void cancelTasks(Plugin p) { zadania.removeIf(z -> z.plugin == p); }

    private static final class Zadanie implements BukkitTask, ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> r;
        final boolean async;
        final long okres;
        long kiedy;

        Zadanie(Plugin plugin, Consumer<ScheduledTask> r, boolean async, long kiedy, long okres) {
            this.plugin = plugin;
            this.r = r;
            this.async = async;
            this.kiedy = kiedy;
            this.okres = okres;
        }
    }

    /** A player on the stand-in server; wiadomosci holds what it received. */
    public static final class Gracz implements Player {
        public final List<String> wiadomosci = Collections.synchronizedList(new ArrayList<>());
        private final String nazwa;
        private volatile boolean online = true;

        Gracz(String nazwa) { this.nazwa = nazwa; }

        @Override
        public String getName() { return nazwa; }

        @Override
        public boolean isOnline() { return online; }

        @Override
        public void sendMessage(String m) { wypisz(nazwa + " <- ", m, wiadomosci); }

        /** A clickable component is shown with its URL. */
        @Override
        public Spigot spigot() {
            return new Spigot() {
                @Override
                public void sendMessage(BaseComponent c) {
                    Gracz.this.sendMessage(c.toPlainText() + " [" + c.getClickEvent().getValue() + "]");
                }
            };
        }
    }
}
