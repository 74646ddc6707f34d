/*
 * Writes a temporary configuration file, points the system property archivoConfiguracion at it,
 * connects to RabbitMQ on localhost, purges the two server queues and binds a private reply queue.
 * The server is constructed last, after all of that. Tests then send with publicar, poll with
 * esperarRespuesta and veredictoGuardado, and inspect the dialog with buscar.
 */
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Starts one real server per test JVM, with a configuration file of its own, and plays the part of
 * the sales system on the broker: publishes purchases and control messages and reads the answers.
 */
public class ServidorDePrueba {

    private final Channel canal;
    /**
     * Made by the argument-less queueDeclare, so the broker names it and it is exclusive and
     * auto-deleted with the connection.
     */
    private final String colaRespuestas;
    public final GestorInfracciones servidor;

    public ServidorDePrueba(int porcentaje, int pasoApaso) throws Exception {
        File archivo = File.createTempFile("ArchivoConfiguracion", ".txt");
        archivo.deleteOnExit();
        try (PrintWriter escritor = new PrintWriter(archivo, "UTF-8")) {
            for (int i = 0; i < 7; i++) {
                escritor.println("etiqueta " + i);
            }
            escritor.println(porcentaje);
            escritor.println("modo");
            escritor.println(pasoApaso);
        }
        // Set before GestorInfracciones is constructed below, so the server is built only after
        // its file exists.
        System.setProperty("archivoConfiguracion", archivo.getPath());
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://localhost:5672");
        canal = factory.newConnection().createChannel();
        canal.exchangeDeclare("mensajes_venta", "direct");
        for (String cola : new String[] {"ConsultarInfracciones", "Control"}) {
            canal.queueDeclare(cola, false, false, false, null);
            // Purging removes messages left by earlier runs, so a test sees only what it
            // publishes.
            canal.queuePurge(cola);
        }
        colaRespuestas = canal.queueDeclare().getQueue();
        // On a direct exchange only messages whose routing key is exactly "recibir_infracciones"
        // reach this queue.
        canal.queueBind(colaRespuestas, "mensajes_venta", "recibir_infracciones");
        servidor = new GestorInfracciones();
    }

    public void publicar(String clave, String mensaje) throws Exception {
        canal.basicPublish("mensajes_venta", clave, null, mensaje.getBytes("UTF-8"));
    }

    /** The next answer on "recibir_infracciones", or null when none arrives within the seconds. */
    public String esperarRespuesta(int segundos) throws Exception {
        // For segundos 10 the deadline is 10000 ms away, which allows about 100 polls at 100 ms
        // each; multiplying by 1000L keeps the arithmetic in long.
        long limite = System.currentTimeMillis() + segundos * 1000L;
        while (System.currentTimeMillis() < limite) {
            // Auto-acknowledge removes each message as it is fetched, so every reply is returned
            // once, in queue order.
            GetResponse respuesta = canal.basicGet(colaRespuestas, true);
            if (respuesta != null) {
                return new String(respuesta.getBody(), "UTF-8");
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The saved verdict of a purchase, or null when no row holds it within 5 seconds. */
    public static Boolean veredictoGuardado(String nroCompra) throws Exception {
        String sql = "SELECT sin_infraccion FROM infracciones WHERE nro_compra = ?";
        try (Connection conexion = DriverManager.getConnection(
                "jdbc:mariadb://localhost:3306/gestor_infracciones", "root", "");
             PreparedStatement sentencia = conexion.prepareStatement(sql)) {
            sentencia.setString(1, nroCompra);
            // Fifty tries with a 100 ms pause between them give the 5-second limit, reusing one
            // prepared statement.
            for (int intento = 0; intento < 50; intento++) {
                try (ResultSet filas = sentencia.executeQuery()) {
                    if (filas.next()) {
                        // If several rows share the purchase number, the first one returned is
                        // used.
                        return filas.getBoolean(1);
                    }
                }
                Thread.sleep(100);
            }
        }
        return null;
    }

    public static String nuevoNroCompra() {
        // The value from System.nanoTime normally differs between calls, giving each test its own
        // purchase number, such as "compra-123456789".
        return "compra-" + System.nanoTime();
    }

    /** The first component of the given class in the dialog, found from its root component. */
    public <T extends Component> T buscar(Class<T> clase) {
        // The search starts from the component returned by $$$getRootComponent$$$.
        return buscar(servidor.$$$getRootComponent$$$(), clase);
    }

    /**
     * Depth-first search: a matching component is returned before its children are searched, and
     * null is returned when nothing matches.
     */
    private static <T extends Component> T buscar(Container contenedor, Class<T> clase) {
        for (Component componente : contenedor.getComponents()) {
            if (clase.isInstance(componente)) {
                return clase.cast(componente);
            }
            if (componente instanceof Container) {
                T encontrado = buscar((Container) componente, clase);
                if (encontrado != null) {
                    return encontrado;
                }
            }
        }
        return null;
    }
}
