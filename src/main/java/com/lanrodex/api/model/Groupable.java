/*
 * Getters for the id, title, subtitle and album art URL of a listable item.
 */
package com.lanrodex.api.model;

public interface Groupable
{
    Integer getId();
    String getTitle();
    String getSubtitle();
    String getAlbumArtUrl();
}
