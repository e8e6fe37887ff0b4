package app.transport;

/**
 * A transport that TransportFactory builds from its Config.
 */
public interface Transport {

    class Config {
    }
}
