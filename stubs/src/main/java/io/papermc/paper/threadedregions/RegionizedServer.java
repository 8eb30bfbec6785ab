// Stand-in for the Folia API: only what FKGlosy and the stand-in server call.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
}
