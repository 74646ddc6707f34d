/*
 * Uses step mode 1. A purchase alone gets no reply within 3 seconds, and neither does one "paso"
 * on control_SInfracciones within 4 seconds. A second "paso" yields ":T" and a saved row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Step mode: the first control message takes a purchase, the second answers and saves it. */
public class ModoPasoApasoTest {

    @Test
    public void respondeSoloTrasElSegundoMensajeDeControl() throws Exception {
        ServidorDePrueba prueba = new ServidorDePrueba(0, 1);
        String nroCompra = ServidorDePrueba.nuevoNroCompra();
        prueba.publicar("consultar_infracciones", nroCompra);
        assertNull(prueba.esperarRespuesta(3));

        prueba.publicar("control_SInfracciones", "paso");
        assertNull(prueba.esperarRespuesta(4));

        // A reply is expected only after this second control message.
        prueba.publicar("control_SInfracciones", "paso");
        assertEquals(nroCompra + ":T", prueba.esperarRespuesta(10));
        assertEquals(Boolean.TRUE, ServidorDePrueba.veredictoGuardado(nroCompra));
    }
}
