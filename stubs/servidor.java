// Sustituto del servidor remoto al que conexion envia su POST; no es parte del programa.
// Se arranca sin compilar: java stubs/servidor.java PUERTO
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class servidor {

    public static void main(String[] args) throws Exception {
        int puerto = Integer.parseInt(args[0]);
        HttpServer servidor1 = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        // Cada POST se contesta con 201 y, como respuesta, el mismo cuerpo recibido
        servidor1.createContext("/", intercambio -> {
            InputStream entrada = intercambio.getRequestBody();
            byte[] cuerpo = entrada.readAllBytes();
            intercambio.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            intercambio.sendResponseHeaders(201, cuerpo.length);
            OutputStream salida = intercambio.getResponseBody();
            salida.write(cuerpo);
            salida.close();
        });
        servidor1.start();
        System.out.println("Escuchando en 127.0.0.1:" + puerto);
    }
}
