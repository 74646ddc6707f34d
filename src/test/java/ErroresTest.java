/*
 * Covers two failure paths. A verdict is requested when no purchase has arrived, and a
 * configuration line is read from past the end of a file or from a missing file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.swing.JTextField;

import org.junit.Test;

/** The error paths: an answer asked for before any purchase, and configuration lines not found. */
public class ErroresTest {

    @Test
    public void sinComprasNoEnviaNada() throws Exception {
        ServidorDePrueba prueba = new ServidorDePrueba(0, 0);
        // Called directly with nothing received, so the status field reports it and no reply
        // arrives within 2 seconds.
        prueba.servidor.sinInfracciones();

        assertEquals("No se envio nada", prueba.buscar(JTextField.class).getText());
        assertNull(prueba.esperarRespuesta(2));
    }

    @Test
    public void leerLineaDevuelveVacioSiNoLaEncuentra() {
        System.setProperty("archivoConfiguracion", "jar/ArchivoConfiguracion.txt");
        // leerLinea gives an empty string both for a line the file lacks and for a file that does
        // not exist.
        assertEquals("", new LEArchivo().leerLinea(10));

        System.setProperty("archivoConfiguracion", new File("jar", "no-existe.txt").getPath());
        assertEquals("", new LEArchivo().leerLinea(0));
    }
}
