/*
 * Publishes two purchases back to back and expects two replies in publication order, each ending
 * in ":T". It then reads the database until the row for each purchase holds true.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continuous mode at 0 %: every purchase is answered "T", and each verdict is saved. */
public class ModoContinuoTest {

    @Test
    public void respondeCadaCompraSinInfraccionYLaGuarda() throws Exception {
        ServidorDePrueba prueba = new ServidorDePrueba(0, 0);
        String primera = ServidorDePrueba.nuevoNroCompra();
        String segunda = ServidorDePrueba.nuevoNroCompra();
        prueba.publicar("consultar_infracciones", primera);
        prueba.publicar("consultar_infracciones", segunda);

        assertEquals(primera + ":T", prueba.esperarRespuesta(10));
        assertEquals(segunda + ":T", prueba.esperarRespuesta(10));
        // veredictoGuardado polls for up to 5 seconds instead of reading once, so the saved row
        // does not need to exist yet when the reply arrives.
        assertEquals(Boolean.TRUE, ServidorDePrueba.veredictoGuardado(primera));
        assertEquals(Boolean.TRUE, ServidorDePrueba.veredictoGuardado(segunda));
    }
}
