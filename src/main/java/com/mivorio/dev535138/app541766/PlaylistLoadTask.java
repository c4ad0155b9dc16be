package com.mivorio.dev535138.app541766;

/**
 * Marks the services that the screens hold while a playlist or its cache list loads.
 */
public interface PlaylistLoadTask {
}
