import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continuous mode at 100 %: every purchase is answered "F". */
public class ConInfraccionTest {

    @Test
    public void respondeCompraConInfraccion() throws Exception {
        ServidorDePrueba prueba = new ServidorDePrueba(100, 0);
        String nroCompra = ServidorDePrueba.nuevoNroCompra();
        prueba.publicar("consultar_infracciones", nroCompra);

        assertEquals(nroCompra + ":F", prueba.esperarRespuesta(10));
    }
}
