/*
 * Lists the states of a playlist manager's load, expand and save steps: one each for in progress,
 * done, failed and cancelled, plus UNKNOWN, NOT_FOUND and the FRESH or STALE result of a load.
 */
package com.CalviZa.sansinternet;

/**
 * A playlist manager's last operation state. The names are stored in preferences, so they must
 * never change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
