/*
 * Plain tag fields that start empty, so an unset tag never reads as null.
 */
package com.mivorio.dev781143.app1025426;

/**
 * A track's tags. A missing tag is an empty string.
 */
public final class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
