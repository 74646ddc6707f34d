/*
 * Control operations for the server: stopping it and advancing one step.
 */
package interfaces;

public interface ControlarServidor {

    void detener();
    void siguientePaso();
}
