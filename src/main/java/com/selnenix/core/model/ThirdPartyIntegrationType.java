package com.selnenix.core.model;

/**
 * The kind of a third-party integration; no caller reads it, so it has no members yet.
 */
public class ThirdPartyIntegrationType {
}
