/*
 * Declares one operation that saves the server's current state.
 */
package interfaces;

public interface EstadoServidor {

    void persistirEstado();
}
