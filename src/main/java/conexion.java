/*
 * Shows a small progress window, then POSTs the first command-line argument as plain text to the
 * URL in the third and writes the outcome to the file named by the second. main builds the window,
 * stores the four arguments in static fields and calls conectar. conectar starts two threads: one
 * copies the shared desc counter into the bar, the other sends the request. The request thread
 * ends the process with System.exit, which also stops the bar thread; the exit code is 1 only when
 * an exception is caught.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class conexion {

    static JFrame marco1;

    public static void main(String[] args) throws Exception {
        marco1 = new JFrame();                      //Se crea el marco
        marco1.setVisible(true);                //Especificacion para que se vea o no se vea
        marco1.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);          //Cuando se cierra el uso de X, programa termina
        marco1.setTitle("Conectando...");        //Que se muestra en el titulo de la ventana
        Dimension pantalla = Toolkit.getDefaultToolkit().getScreenSize();   // nos da medidas pantalla
        int altura = pantalla.height;
        int anchura = pantalla.width;

        // setLocationRelativeTo below replaces this position with a centred one, so only the 400
        // by 100 size from this call is kept.
        marco1.setBounds(anchura / 2, altura / 2, 400, 100);   //Posicion y tamaño de la ventana
        marco1.setLocationRelativeTo(null);         //Aparece al centro

        JLabel etiqueta = new JLabel("Conectando...");
        
        JPanel panel1 = new JPanel();
        panel1.setLayout(new BorderLayout());
        // current is the static bar created with range 0 to 100; the bar thread later raises its
        // maximum to 9999.
        panel1.add(current, BorderLayout.CENTER);
        panel1.add(etiqueta, BorderLayout.SOUTH);
        marco1.add(panel1);
        
        // Needs four arguments: body, output file path, URL and timeout in milliseconds; fewer, or
        // a non-numeric fourth, throw here before any thread starts.
        urlParameters=args[0];
        rutatxt= args[1];
        urls=args[2];
        tiempo = Integer.parseInt(args[3]);
        conexion a = new conexion();
        a.conectar();
    }
    void conectar() {
            desc=0;
            // 9999 becomes both the bar's maximum and the loop limit; the bar thread runs until
            // desc reaches it or the request thread calls System.exit.
            Runnable r = new barraprogress(9999, current);
            Thread t = new Thread(r);
            t.start();
            Runnable v = new firmacomp(urlParameters, rutatxt, urls, tiempo);
            Thread w = new Thread(v);
            w.start();
        }
    /**
     * Progress value polled by the bar thread; conectar resets it to 0 before starting the
     * threads.
     */
    int desc = 0;
    static int totalcomp = 100;
    int compr;
    static JProgressBar barr;
    static String urlParameters;
    static String rutatxt;
    static String urls;
    static int tiempo;
    public static JProgressBar current = new JProgressBar(0, totalcomp);
    class barraprogress implements Runnable {

        public barraprogress(int comp, JProgressBar bar) {
            // As an inner class, this writes the enclosing instance's compr and the static barr,
            // which run then reads.
            compr = comp;
            barr = bar;
        }

        public void run() {
            try {
                barr.setStringPainted(true);
                barr.setValue(0);
                barr.setMaximum(compr);
                // Refresca la barra hasta que el programa termina
                while (desc < compr) {
                    System.out.println("del bucle: " + desc);
                    barr.setValue(desc);
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    class firmacomp implements Runnable {
            public firmacomp(String urlParameters, String rutatxt, String urls, int tiempo) {
                // These overwrite the static fields main already filled with the same values, and
                // run reads them from there.
                conexion.urlParameters = urlParameters;
                conexion.rutatxt = rutatxt;
                conexion.urls = urls;
                conexion.tiempo = tiempo;
            }

            public void run() {
                int codigo = 0;
                try {
                    String respuestapost="";
                    byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                    int postDataLength = postData.length;
                    DataOutputStream wr = null;
                    URL url = new URL(urls);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "text/plain");
                    con.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                    // Both limits are in milliseconds; with 5000, connecting and each read may
                    // wait up to five seconds, and 0 means no limit.
                    con.setReadTimeout(tiempo);
                    con.setConnectTimeout(tiempo);
                    con.setDoOutput(true);
                    wr = new DataOutputStream(con.getOutputStream());
                    wr.write(postData);
                    wr.flush();
                    wr.close();
                    // Only status 201 counts as success; any other status, such as 200 or 404,
                    // writes Error and still exits with 0.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));        //Lee la respuesta del servidor
                        String inputLine;
                        StringBuffer content = new StringBuffer();
                        // Lines are joined without separators, so a 201 reply of "abc" then "def"
                        // is saved as OKabcdef.
                        while ((inputLine = in.readLine()) != null) {
                            content.append(inputLine);
                        }
                        in.close();
                        respuestapost = "OK" + content;
                    } else {
                        respuestapost = "Error";
                    }
                    byte[] data = respuestapost.getBytes(StandardCharsets.UTF_8);
                    // FileOutputStream replaces any existing file at this path.
                    OutputStream str = new FileOutputStream(rutatxt);
                    str.write(data);
                    str.close();
                    con.disconnect();
                } catch (Exception ex) {
                    // On any failure the message is printed, the file may not be written, and the exit code is 1.
                    System.out.println(ex.getMessage());
                    codigo = 1;
                }
            // Runs after success or failure alike, closing the window before the exit.
            marco1.setVisible(false);
            marco1.dispose();
            System.exit(codigo);
            }
        } 
}
