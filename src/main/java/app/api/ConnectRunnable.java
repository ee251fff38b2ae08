/*
 * Runnable that defers a call to ClientManager.handleResult with the owner and result captured
 * when it was built.
 */
package app.api;

final class ConnectRunnable implements Runnable {

    final ClientManager owner;
    final j1.l_2 result;

    ConnectRunnable(ClientManager owner, j1.l_2 result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        ClientManager.handleResult(this.owner, result);
    }
}
