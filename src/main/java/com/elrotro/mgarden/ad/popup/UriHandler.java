/*
 * Callback a stage uses to open a link given as a URI.
 */
package com.elrotro.mgarden.ad.popup;

import java.net.URI;

/**
 * Opens the links a stage is asked to open.
 */
public interface UriHandler {
    void open(URI uri);
}
