// Stand-in for the Bukkit API: only what FKGlosy and the stand-in server call.
package org.bukkit;

import java.util.Locale;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import stub.Serwer;

public final class Bukkit {
    /** Set by the stand-in server that runs now. */
    public static Serwer serwer;

    public static Player getPlayerExact(String name) {
        return serwer.gracze.get(name.toLowerCase(Locale.ROOT));
    }

    public static int broadcastMessage(String message) {
        serwer.gracze.values().forEach(p -> p.sendMessage(message));
        serwer.sendMessage(message);
        return serwer.gracze.size();
    }

    /**
     * Through Serwer.wykonaj an unknown command is only printed and gives false, without the
     * unknown-command message that Bukkit sends to the sender.
     */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return serwer.wykonaj(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() { return serwer; }

    public static boolean isPrimaryThread() { return Thread.currentThread() == serwer.glowny; }

    public static BukkitScheduler getScheduler() {
        // Folia has no BukkitScheduler.
        if (serwer.folia) throw new UnsupportedOperationException();
        return serwer;
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return serwer; }

    public static AsyncScheduler getAsyncScheduler() { return serwer; }
}
