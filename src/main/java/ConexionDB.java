/*
 * Opens a new JDBC connection for every insert and closes it when the call ends, so no connection
 * or other state is kept between calls.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * Saves each verdict as one row of table "infracciones" in the MariaDB database
 * "gestor_infracciones" (schema in sql/infracciones.sql).
 */
public class ConexionDB {

    private final static String URL = "jdbc:mariadb://localhost:3306/gestor_infracciones";
    private final static String USUARIO = "root";
    private final static String CLAVE = "";

    public void guardarDatos(String nroCompra, boolean sinInfraccion) {
        String sql = "INSERT INTO infracciones (nro_compra, sin_infraccion) VALUES (?, ?)";
        // Try-with-resources closes the statement and then the connection, even when the insert
        // fails.
        try (Connection conexion = DriverManager.getConnection(URL, USUARIO, CLAVE);
             PreparedStatement sentencia = conexion.prepareStatement(sql)) {
            sentencia.setString(1, nroCompra);
            sentencia.setBoolean(2, sinInfraccion);
            sentencia.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
