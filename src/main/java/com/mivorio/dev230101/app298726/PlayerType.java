/*
 * Names the player kinds; STREAM is the only one defined.
 */
package com.mivorio.dev230101.app298726;

public enum PlayerType {
	STREAM
}
