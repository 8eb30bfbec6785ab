// Stand-in for the Bukkit API: only what FKGlosy and the stand-in server call.
package org.bukkit.scheduler;

public interface BukkitTask {
}
