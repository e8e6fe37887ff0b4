/*
 * Callback through which a token source reports a new session value.
 */
package app.auth;

import app.session.Session;

public interface TokenListener {

    void notifyTokenChanged(Session token);

}
