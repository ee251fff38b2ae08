/*
 * Runnable that hands a new t0.a_2(4) to a on the owner's handler from ClientManager.getHandler.
 */
package app.api;

final class TransformRunnable implements Runnable {

    final ClientManager owner;

    TransformRunnable(ClientManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ClientManager.getHandler(this.owner).a(new t0.a_2(4));
    }
}
