package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * The statuses which Audio566659_PlaylistManager records and broadcasts.
 */
public enum PlaylistManagerStatus {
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
