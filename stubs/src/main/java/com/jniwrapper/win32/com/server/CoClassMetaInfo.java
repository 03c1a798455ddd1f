/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.server;

/**
 * Describes a COM class that Java code serves to native callers; no such class is registered here.
 */
public class CoClassMetaInfo {
}
