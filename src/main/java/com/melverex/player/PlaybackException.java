/*
 * A checked playback exception with no fields or constructors of its own.
 */
package com.melverex.player;

public class PlaybackException extends Exception {
}
