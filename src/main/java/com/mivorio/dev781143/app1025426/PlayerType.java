/*
 * Names the one way the screens play their tracks: streaming.
 */
package com.mivorio.dev781143.app1025426;

/** How the screens' tracks are played: streamed through AudioService. */
public enum PlayerType {
    STREAM
}
