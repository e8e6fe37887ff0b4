package app.transport.impl;

import app.transport.Transport;

/**
 * The transport TransportFactory builds; it keeps the config it was made with.
 */
public class DefaultTransport implements Transport {

    private final Config config;

    public DefaultTransport(Config config) {
        this.config = config;
    }
}
