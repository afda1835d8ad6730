package com.torvalio.saslabs.aartiomchant.utils;

/**
 * The categories of the bundled audio; stored in the genre column by name.
 */
public enum Genre {
    MANTRA,
    AARTI
}
