package com.selnenix.core.model;

/**
 * A time on a pre-order slot (start, end, expiry); no caller reads its parts, so it has no members yet.
 */
public class TigerTime {
}
