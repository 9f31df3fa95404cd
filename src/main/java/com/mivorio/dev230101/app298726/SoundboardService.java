package com.mivorio.dev230101.app298726;

// SKELETON: to be written by the player helper.
public class SoundboardService extends AudioService {
}
