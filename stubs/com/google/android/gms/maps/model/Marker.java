/*
 * Stand-in for Google Maps' Marker, which can't be had here: empty, so that
 * plugin.google.maps.PluginMarkerInterface compiles; nothing in the project calls it.
 */
package com.google.android.gms.maps.model;

public final class Marker {
}
