/*
 * Holds the mod id used by the client event subscriptions and a shared logger; it cannot be
 * instantiated.
 */
package com.garbemex.maps3d;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class Maps3D {
    public static final String MOD_ID = "maps3d";
    public static final Logger LOGGER = LogUtils.getLogger();

    private Maps3D() {
    }
}
