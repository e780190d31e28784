/*
 * Holds integer IDs for two custom events: photo updated and message notify.
 */
package com.fentabex.ringemail.ui.laac;

/**
 * custom event ID.
 *
 */
public interface CustomEvent {
  public static int PHOTO_UPDATED = 111001;
  public static int MESSAGE_NOTIFY = 111002;
}
