/*
 * Runs a server configured with percentage 100 and step mode 0, shared by both tests. It checks
 * that a published purchase comes back with the suffix ":F", and that clicking the dialog's
 * "Detener" button makes the dialog stop being displayable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Continuous mode at 100 %: every purchase is answered "F"; "Detener" stops the server. */
public class ConInfraccionTest {

    private static ServidorDePrueba prueba;

    @BeforeClass
    public static void iniciar() throws Exception {
        // Built once for the class, so both tests use the same server and broker channel.
        prueba = new ServidorDePrueba(100, 0);
    }

    @Test
    public void respondeCompraConInfraccion() throws Exception {
        String nroCompra = ServidorDePrueba.nuevoNroCompra();
        prueba.publicar("consultar_infracciones", nroCompra);

        assertEquals(nroCompra + ":F", prueba.esperarRespuesta(10));
    }

    @Test
    public void detenerCierraElDialogo() throws Exception {
        // pack() makes the dialog displayable without showing it, so the later assertFalse shows
        // that the click disposed of it.
        SwingUtilities.invokeAndWait(() -> prueba.servidor.pack());
        assertTrue(prueba.servidor.isDisplayable());

        // buscar returns the first JButton in the component tree, so this test relies on "Detener"
        // being that first button.
        JButton detener = prueba.buscar(JButton.class);
        assertEquals("Detener", detener.getText());
        SwingUtilities.invokeAndWait(detener::doClick);
        assertFalse(prueba.servidor.isDisplayable());
    }
}
