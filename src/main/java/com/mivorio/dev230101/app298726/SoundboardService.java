package com.mivorio.dev230101.app298726;

/**
 * The player the soundboard screen binds (action com.mivorio.dev230101.app298726.soundboard.action.START);
 * it plays as AudioService does.
 */
public class SoundboardService extends AudioService {
}
