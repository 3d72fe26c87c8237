/*
 * Stand-in for the supplier's catalog API, which cannot be had here. JDK only, not in the WAR.
 * Run: java stubs/CatalogServer.java <port> <catalog folder>
 * Every request is answered with a zip built from the folder's meta.json, data/manufacturers.csv
 * and data/product.csv, with a directory entry for data/ as archives commonly have. When the
 * request's fromVersion is at or above meta.json's catalogVersion, both CSV files in the zip hold
 * only their header rows.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CatalogServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                byte[] zip = buildZip(folder, fromVersion(exchange.getRequestURI().getQuery()));
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, zip.length);
                exchange.getResponseBody().write(zip);
            } catch (Exception e) {
                byte[] message = e.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, message.length);
                exchange.getResponseBody().write(message);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Catalog stand-in on http://localhost:" + port + "/ serving " + folder);
    }

    private static Integer fromVersion(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("fromVersion=")) {
                    return Integer.valueOf(pair.substring("fromVersion=".length()));
                }
            }
        }
        return null;
    }

    private static byte[] buildZip(Path folder, Integer fromVersion) throws IOException {
        String meta = Files.readString(folder.resolve("meta.json"));
        Matcher version = Pattern.compile("\"catalogVersion\"\\s*:\\s*\"(\\d+)\"").matcher(meta);
        if (!version.find()) {
            throw new IOException("meta.json has no catalogVersion");
        }
        boolean upToDate = fromVersion != null && fromVersion >= Integer.parseInt(version.group(1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addEntry(zip, "meta.json", meta);
            zip.putNextEntry(new ZipEntry("data/"));
            zip.closeEntry();
            for (String csv : new String[] {"data/manufacturers.csv", "data/product.csv"}) {
                String text = Files.readString(folder.resolve(csv));
                if (upToDate) {
                    text = text.lines().findFirst().orElse("") + "\n";
                }
                addEntry(zip, csv, text);
            }
        }
        return bytes.toByteArray();
    }

    private static void addEntry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
