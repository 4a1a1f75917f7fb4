/*
 * Runs the built program conexion as a child JVM from target/classes against a loopback HTTP
 * server started for each test. A test first calls servidor, whose handler records the request
 * body and Content-Type, waits up to the given delay and then replies with a fixed status and
 * body. The test then calls ejecutar with the body, output file path, URL and timeout, and checks
 * the output file and the captured request. cerrar releases any waiting handler through soltar
 * before stopping the server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

// Arranca el programa construido como proceso hijo contra un servidor HTTP local
public class conexionTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * Set by servidor; cerrar stops it, so each test must start a server first.
     */
    HttpServer servidor;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    volatile byte[] recibido;
    volatile String tipo;
    /**
     * Counted down only in cerrar, so during a test the handler waits the full delay.
     */
    CountDownLatch soltar = new CountDownLatch(1);
    File archivo;

    // Servidor en 127.0.0.1 que guarda lo recibido y contesta tras "retraso" ms
    String servidor(int estado, String respuesta, long retraso) throws Exception {
        // Port 0 takes a free port; the real one is read back for the URL.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", intercambio -> {
            recibido = intercambio.getRequestBody().readAllBytes();
            tipo = intercambio.getRequestHeaders().getFirst("Content-Type");
            try {
                // The reply is sent whether the latch opened or the delay ran out.
                soltar.await(retraso, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            byte[] datos = respuesta.getBytes(StandardCharsets.UTF_8);
            intercambio.sendResponseHeaders(estado, datos.length);
            OutputStream salida = intercambio.getResponseBody();
            salida.write(datos);
            salida.close();
        });
        servidor.start();
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
    }

    // Ejecuta "conexion BODY FILE URL TIMEOUT_MS"; devuelve el codigo de salida
    int ejecutar(String cuerpo, String url, int tiempo, long espera) throws Exception {
        archivo = new File(carpeta.getRoot(), "salida.txt");
        String java = System.getProperty("java.home") + "/bin/java";
        // The relative classpath requires running from the project root after compiling.
        Process proceso = new ProcessBuilder(java, "-cp", "target/classes", "conexion",
                cuerpo, archivo.getPath(), url, String.valueOf(tiempo)).inheritIO().start();
        // Fails the test instead of hanging if the child outlives espera.
        assertTrue("el programa no termino a tiempo", proceso.waitFor(espera, TimeUnit.MILLISECONDS));
        return proceso.exitValue();
    }

    @After
    public void cerrar() {
        soltar.countDown();
        servidor.stop(0);
    }

    @Test
    public void respuesta201EscribeOKYLasLineas() throws Exception {
        String url = servidor(201, "linea uno\nlinea dos\n", 0);
        // The 24-character old text is longer than the 20-character result, so any leftover would
        // show the file was not replaced.
        Files.writeString(carpeta.getRoot().toPath().resolve("salida.txt"), "texto anterior mas largo");
        assertEquals(0, ejecutar("hola señor", url, 5000, 20000));
        assertEquals("OKlinea unolinea dos", Files.readString(archivo.toPath()));
        // Compares raw bytes, so "ñ" must arrive as two UTF-8 bytes.
        assertArrayEquals("hola señor".getBytes(StandardCharsets.UTF_8), recibido);
        assertEquals("text/plain", tipo);
    }

    @Test
    public void otroEstadoEscribeError() throws Exception {
        String url = servidor(200, "todo bien", 0);
        ejecutar("hola", url, 5000, 20000);
        assertEquals("Error", Files.readString(archivo.toPath()));
    }

    @Test
    public void sinRespuestaATiempoNoEscribeNada() throws Exception {
        // A 60000 ms delay outlasts the 1000 ms timeout, so the program must give up without
        // creating the file.
        String url = servidor(201, "tarde", 60000);
        ejecutar("hola", url, 1000, 15000);
        assertFalse(archivo.exists());
    }
}
