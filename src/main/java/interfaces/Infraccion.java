/*
 * Declares the infraction workflow: starting a consultation and sending its verdict.
 */
package interfaces;

public interface Infraccion {

    void consultarInfracciones();
    void sinInfracciones();

}
