/*
 * A one-value enum, so every lesson screen uses the NORMAL halo.
 */
package com.elrotro.mgarden.course;

/**
 * How a lesson screen shows its guide halo.
 */
public enum HaloMode {
    NORMAL
}
