package com.ixlatra.common;

/**
 * The kind of a patch that PatchFile carries; nothing in this client sets one.
 */
public enum PatchType {
}
