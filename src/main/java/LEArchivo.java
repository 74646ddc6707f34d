import java.io.DataInputStream;
import java.io.FileInputStream;

public class LEArchivo {

    /**
     * Returns line number ubicacion (0-based) of the config file. It returns "" if the file has
     * fewer lines or cannot be read.
     */
    public String leerLinea(int ubicacion){

        String ruta = System.getProperty("archivoConfiguracion", "jar/ArchivoConfiguracion.txt");
        String parametro = "";
        int count = 0;

        try (FileInputStream ope = new FileInputStream(ruta)) {
            DataInputStream ds = new DataInputStream(ope);
            String linea;

            // Reads to the end even after a match, so the value found stays in parametro.
            while ((linea = ds.readLine()) != null){
                if (count == ubicacion){
                    parametro = linea;
                }
                count = count + 1;
            }
        }
        catch (Exception e){
            System.err.println(e);
        }
        return parametro;
    }
}
