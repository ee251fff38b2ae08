/*
 * Client subclass whose overridden methods all throw UnsupportedOperationException with one fixed
 * message, so no caller can use them on this client.
 */
package app.api;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class ConnectionlessClient extends u0.f_2 {
    private final String message;

    // The argument is not used; every call fails with the same message.
    public ConnectionlessClient(String str) {
        // Set to a constant regardless of the argument, so every instance reports the same text.
        this.message = "Method is not supported by connectionless client. APIs supporting connectionless client must not call this method.";
    }

    @Override
    public final void d() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void e() {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void f(String str, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        throw new UnsupportedOperationException(this.message);
    }

    /**
     * Registering and removing listeners are refused like the other methods, so no listener is
     * ever stored.
     */
    @Override
    public final void j(u0.f_2.c_2 listener) {
        throw new UnsupportedOperationException(this.message);
    }

    @Override
    public final void l(u0.f_2.c_2 listener) {
        throw new UnsupportedOperationException(this.message);
    }

}
