package com.meldelix.looney.map;

/**
 * Built by the native engine and handed through LooneyJNI; Java only names the type.
 */
public class LooneyEpisodeData {
}
