package com.unity3d.player.a;

/**
 * Limiter of the devices one licence covers; this app sets no limit, so it holds nothing.
 */
final class b {
}
