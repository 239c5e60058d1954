/*
 * A single constant; putting constants before it would change its ordinal.
 */
package com.mivorio.dev377547.app795739;

/**
 * The kind of player a screen asks for; PLAYER_TYPE 0 is STREAM, the only kind the screens send.
 */
public enum PlayerType
{
	STREAM
}
