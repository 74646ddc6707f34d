/*
 * Runs a Swing dialog that acts as a RabbitMQ service. It takes purchase numbers from the
 * ConsultarInfracciones queue, draws a random verdict, publishes "number:T" or "number:F" under
 * routing key recibir_infracciones, and saves the number and verdict through ConexionDB. The
 * constructor reads probability and mode from the config file via LEArchivo, connects, and starts
 * the cycle in estadoUno. In continuous mode one consumer on the purchase queue drives each
 * message through procesarMsjdeCompras, estadoDos and sinInfracciones. In step mode, Control queue
 * messages advance a two-state machine held in estados.
 */
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import interfaces.ControlarServidor;
import interfaces.EstadoServidor;
import interfaces.Infraccion;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class GestorInfracciones extends JDialog implements Infraccion, EstadoServidor, ControlarServidor {

    private JPanel contentPane;
    private JButton buttonDetener;
    private JTextField statusTextField;
    private String url = "amqp://localhost:5672";
    private ConnectionFactory factory;
    private Connection connection;
    private Channel channel;
    /**
     * Static and read once from the config in the constructor; true selects step mode, which is
     * driven by the Control queue.
     */
    private static boolean pasoApaso;
    /**
     * Consumer tag of the Control subscription; it is null until siguientePaso registers it, or
     * after basicConsume failed, in which case the next step tries again.
     */
    private String consumidorControl;
    /**
     * Step-mode state: 0 means the next control message fetches a purchase, 1 means it sends the
     * verdict for the stored one.
     */
    private int estados;
    private static boolean sinInfraccion;
    /**
     * Chance that a purchase is judged free of infractions; it falls in [0,1] when the config
     * holds a percentage between 0 and 100.
     */
    private double probabilidad;
    /**
     * Last purchase number received, shared with persistirEstado; it stays empty until the first
     * message, which suppresses any reply.
     */
    private static String nroCompra = "";
    private final static String EXCHANGE_NAME = "mensajes_venta";
    private final static String COLA = "ConsultarInfracciones";
    private final static String COLACONTROL = "Control";

    public GestorInfracciones() {
        $$$setupUI$$$();
        setContentPane(contentPane);
        setModal(true);
        setLocation(1000,150);
        buttonDetener.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                detener();
            }
        });

        // Closing the window, the Detener button and Escape all end up in detener through the
        // listeners registered here.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                detener();
            }
        });

        contentPane.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                detener();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        probabilidad = 1 - obtenerProb();
        factory = new ConnectionFactory();
        statusTextField.setText("Servidor corriendo...");
        pasoApaso = obtenerModo();
        conexionRabbitmq();
        // The cycle starts only if the connection succeeded; otherwise the dialog just shows the
        // error status.
        if (channel != null && channel.isOpen()) {
            estadoUno();
        }
    }

    @Override
    public void consultarInfracciones() {
        String clave = "consultar_infracciones";
        recibirMensaje(clave, COLA);
    }

    @Override
    public void sinInfracciones() {
        String mensaje = "";
        String clave = "recibir_infracciones";
        // The reply is the purchase number, a colon, and T for no infraction or F otherwise, e.g.
        // 1042 becomes "1042:T".
        if (sinInfraccion && !nroCompra.isEmpty()) {
            mensaje = nroCompra + ":T";
        } else if(!sinInfraccion && !nroCompra.isEmpty()){
            mensaje = nroCompra + ":F";
        }
        if(!mensaje.isEmpty()) {
            // Two-second pause before publishing; it runs on the thread that delivered the
            // message, so that consumer is held up meanwhile.
            esperar();
            // A failed publish returns early, so nothing is persisted for this purchase.
            if (!enviarMensaje(clave, mensaje)) {
                statusTextField.setText("No se pudo enviar: " + mensaje);
                return;
            }
            statusTextField.setText("Se envio: " + mensaje);
        } else {
            statusTextField.setText("No se envio nada");
        }
        // Runs even when there was nothing to send, so an empty nroCompra can also be saved.
        persistirEstado();
    }

    @Override
    public void persistirEstado() {
        ConexionDB guardar = new ConexionDB();
        guardar.guardarDatos(nroCompra, sinInfraccion);
    }

    @Override
    public void detener() {
        // Disposing the modal dialog ends the blocking setVisible in main, which then exits the
        // JVM.
        dispose();
    }

    @Override
    public void siguientePaso() {
        String clave = "control_SInfracciones";
        statusTextField.setText("Esperando siguiente paso");
        // The consumer on Control is registered once and serves every later step.
        if (consumidorControl == null) {
            consumidorControl = recibirMensaje(clave, COLACONTROL);
        }
    }
    
    private void conexionRabbitmq(){
        try {
            factory = new ConnectionFactory();
            factory.setUri(url);
            connection = factory.newConnection();
			channel = connection.createChannel();
            // Both queues are non-durable, non-exclusive and not auto-delete, and are bound by the
            // same keys manejadorEvento switches on. A failure is printed and shown in the status.
            channel.exchangeDeclare(EXCHANGE_NAME, "direct"); //el exchange
            channel.queueDeclare(COLA, false, false, false, null); //la primera cola
            channel.queueDeclare(COLACONTROL, false, false, false, null); //la segunda cola
            channel.queueBind(COLA, EXCHANGE_NAME, "consultar_infracciones"); //asocia la cola con el exchange utilizando una routing key.
            channel.queueBind(COLACONTROL, EXCHANGE_NAME, "control_SInfracciones"); //asocia la cola con el exchange utilizando una routing key.
		} catch (Exception e) {
            e.printStackTrace();
            statusTextField.setText("No se pudo conectar a RabbitMQ");
        }
    }

    private boolean enviarMensaje(String clave, String mensaje){
        try {
            statusTextField.setText("Se enviara un msj");
			// Declaring the exchange again with the same type has no effect if it already exists
			// and makes sure it is there before publishing.
			channel.exchangeDeclare(EXCHANGE_NAME, "direct"); //el exchange
            // No message properties are set; the body is the UTF-8 bytes of mensaje.
            channel.basicPublish(EXCHANGE_NAME, clave, null, mensaje.getBytes("UTF-8"));
            return true;
		} catch (Exception e) {
            System.out.println(e.toString());
            return false;
		}
    }
    
    //cuando se reciba algun mensaje va a entrar al metodo handleDelivery automaticamente
    private String recibirMensaje(String clave, String cola){
    	// Subscribes with auto-acknowledge, so each delivered message is removed from the queue at
    	// once. Every delivery goes to manejadorEvento with the clave given here, not the
    	// envelope's routing key. Returns the consumer tag, or null on failure.
    	try {
            System.out.println("Esperando por mensajes..." + "en cola: " + cola);
			Consumer consumer = new DefaultConsumer(channel) { 
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, 
				AMQP.BasicProperties properties, byte[] body) 
                throws IOException {
                    String message = new String(body, "UTF-8");
                    manejadorEvento(clave, message);//metodo para manejar los eventos recibidos
                }
            };
            return channel.basicConsume(cola, true, consumer); //cola sobre la que se esta escuchando.
        } catch (Exception e) {
            System.err.println(e);
        }
        return null;
    }

    /**
     * Polls one message without a subscription; basicGet returns null when the queue is empty, and
     * the body is decoded with the platform default charset.
     */
    private String recibirMensajeManual(String cola) {
        String mensaje = null;
        try {
            GetResponse msg = channel.basicGet(cola, true);
            if (msg != null)
                mensaje = new String(msg.getBody());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mensaje;
    }
    
    /**
     * Dispatches by the key tied to the subscription: purchase messages go to
     * procesarMsjdeCompras, control messages go to procesarMsjControl.
     */
    private void manejadorEvento(String clave, String message){
        switch (clave) {
            case "consultar_infracciones":
                procesarMsjdeCompras(message);
                break;
            case "control_SInfracciones":
                procesarMsjControl(message);
                break;
            default:
                System.out.println("Error: evento no reconocido...");
                break;
        }
    }

    private void procesarMsjControl(String message) {
        String msjNegocio = null;
        statusTextField.setText("Se recibio mensaje control, msj: " + message);
        // With estados 0 the control message's content is ignored; basicGet is called repeatedly
        // until a purchase arrives, and handling it moves estados to 1.
        if(estados == 0){
            while (msjNegocio == null) {
                msjNegocio = recibirMensajeManual(COLA);
            }
            procesarMsjdeCompras(msjNegocio);
        } else if (estados == 1){
            sinInfracciones();
            estadoUno();
        }
    }

    private void procesarMsjdeCompras(String message) {
        statusTextField.setText("Se recibio: " + message);
        // Overwrites the previous number, and a fresh verdict is drawn for each purchase.
        nroCompra = message;
        sinInfraccion = randomBoolean();
        estadoDos();
    }

    private void estadoUno(){
        // Step mode only subscribes to Control; continuous mode subscribes directly to the
        // purchase queue.
        if(pasoApaso) {
            estados = 0;
            siguientePaso();
        } else {
            consultarInfracciones();
        }
    }

    private void estadoDos(){
        if(pasoApaso) {
            // Goes from 0 to 1, so the next control message sends the reply rather than fetching
            // another purchase.
            estados++;
            siguientePaso();
        } else {
            // Continuous mode replies at once; the consumer on the purchase queue stays active for
            // the next message.
            sinInfracciones();
        }
    }

    public boolean randomBoolean() { //segun la probabilidad, decide si la compra queda sin infracciones
        // Math.random is uniform in [0,1), so with probabilidad 0.70 about 70% of purchases come
        // out true.
        return Math.random() < probabilidad; //true sin infracciones, false con infracciones
    }

    private void esperar() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean obtenerModo(){
        boolean pasoApaso = false;
        LEArchivo leer = new LEArchivo();
        // Config line index 9 (the tenth line, counted from 0) must hold exactly 1 to enable step
        // mode; any other integer gives continuous mode.
        int ubicacion = 9;
        if(Integer.parseInt(leer.leerLinea(ubicacion)) == 1){
            pasoApaso = true;
        }
        return pasoApaso;
    }

    private double obtenerProb(){
        LEArchivo leer = new LEArchivo();
        int ubicacion = 7;
        double valorParametro = Double.parseDouble(leer.leerLinea(ubicacion));
        // The file stores a percentage, e.g. 25 becomes 0.25.
        valorParametro = valorParametro/100;
        return valorParametro;
    }

    public static void main(String[] args) {
        // setVisible blocks because the dialog is modal; System.exit then stops the JVM, including
        // the RabbitMQ client threads.
        GestorInfracciones  dialog = new GestorInfracciones ();
        dialog.setTitle("Servidor Infracciones");
        dialog.pack();
        dialog.setVisible(true);
        System.exit(0);
    }

    /**
     * Builds a two-row grid: row 0 holds the Status label and a read-only text field at least 150
     * pixels wide, and row 1 holds the Detener button stretched across the width.
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        Container container = new JPanel();
        container.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(container, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        Container container1 = new JPanel();
        container1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        container.add(container1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        buttonDetener = new JButton();
        buttonDetener.setText("Detener");
        container1.add(buttonDetener, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        Container container2 = new JPanel();
        container2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(container2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        JLabel label = new JLabel();
        label.setText("Status:");
        container2.add(label, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        statusTextField = new JTextField();
        statusTextField.setEditable(false);
        container2.add(statusTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    }

    public JComponent $$$getRootComponent$$$() {
        // Returns the root panel built by the setup method.
        return contentPane;
    }

}
