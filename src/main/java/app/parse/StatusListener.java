/*
 * Receives status text, or a status code with detail, and supplies a Session.
 */
package app.parse;

import app.session.Session;

public interface StatusListener {

    void onStatus(String status);

    void onStatusDetail(String statusCode, String statusDetail);

    Session getSession();
}
