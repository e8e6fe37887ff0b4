/*
 * Builds a Transport from its config, always as the default implementation.
 */
package app.factory;

import app.transport.Transport;

import app.transport.impl.DefaultTransport;

public abstract class TransportFactory {

    public static Transport create(Transport.Config config) {
        return new DefaultTransport(config);
    }

}
