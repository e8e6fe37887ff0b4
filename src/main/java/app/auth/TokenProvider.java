/*
 * Supplies tokens as a Play services Task and lets listeners register for token changes.
 */
package app.auth;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {

    void addListener(TokenListener listener);

    Task getToken(boolean forceRefresh);

}
