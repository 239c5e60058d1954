/*
 * Steps and outcomes of loading, expanding and saving a playlist. Only names are stored, so
 * reordering constants keeps saved values valid.
 */
package com.mivorio.dev377547.app795739;

/**
 * Status of a playlist manager. The managers store it by name() in their preferences and read it
 * back with valueOf, so the constant names are part of the stored format.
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
