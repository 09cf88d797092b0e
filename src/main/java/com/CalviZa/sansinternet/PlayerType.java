/*
 * With one constant, every PLAYER_TYPE ordinal is 0.
 */
package com.CalviZa.sansinternet;

/**
 * How the player plays a track. Its ordinal travels in the PLAYER_TYPE extras.
 */
public enum PlayerType {
	STREAM
}
