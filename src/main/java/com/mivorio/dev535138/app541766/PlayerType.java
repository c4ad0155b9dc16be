package com.mivorio.dev535138.app541766;

/**
 * Kind of player a screen asks for. Every station plays through AudioService as a stream player.
 */
public enum PlayerType {
    STREAM
}
