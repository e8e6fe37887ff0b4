package app.session;

/**
 * The session a token change hands to TokenListener and that a StatusListener reports for.
 */
public interface Session {
}
