/*
 * Holds one enum constant, STREAM, used to select how tracks play.
 */
package com.talvibex.aghani.annasr;

/** How tracks are played: streamed from their source. */
public enum PlayerType {
    STREAM
}
