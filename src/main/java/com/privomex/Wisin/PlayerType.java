/*
 * A one-value enum naming the stream player; STREAM is its only constant.
 */
package com.privomex.Wisin;

/**
 * How AudioService plays a track; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
