package com.alvator.arch

/**
 * Registered in the container only in a remote client, where data sources must not open
 * connections themselves.
 */
trait RemoteMarker
