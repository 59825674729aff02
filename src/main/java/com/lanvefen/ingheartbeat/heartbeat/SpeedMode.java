/*
 * Four named speed levels, from STOP up to SUPER_FAST, with no fields or behaviour.
 */
package com.lanvefen.ingheartbeat.heartbeat;

public enum SpeedMode {
    STOP,
    NORMAL,
    FAST,
    SUPER_FAST;
}
