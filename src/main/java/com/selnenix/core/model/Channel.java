package com.selnenix.core.model;

/**
 * The channel an integration runs on; no caller reads it, so it has no members yet.
 */
public class Channel {
}
