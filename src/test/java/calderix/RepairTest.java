/*
 * Runs the repair end to end against a local HTTP server that serves seeded random bytes as the
 * app's jar and exe. folder is the directory of DownloadFile's code source, and each test's files
 * are deleted from it afterwards. Each test calls repair(), which starts the program, presses
 * Reparar and records then dismisses every dialog. It stops when a security manager catches
 * System.exit. Tests then check the file contents, the dialog titles, messages and icons, and the
 * exit status.
 */
package calderix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

@Timeout(60)
class RepairTest {

    /**
     * Filled from fixed seeds, so the expected bytes are identical on every run.
     */
    static final byte[] JAR = new byte[25000], EXE = new byte[12000];
    /**
     * volatile because the server's handler thread reads it while the test thread sets it.
     */
    static volatile boolean jarMissing;
    /**
     * Set in checkExit on whatever thread calls exit, and polled by the test thread.
     */
    static volatile Integer exitStatus;
    static File folder;
    final List<String> titles = new ArrayList<>(), messages = new ArrayList<>();
    final List<Object> icons = new ArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        new Random(1).nextBytes(JAR);
        new Random(2).nextBytes(EXE);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app", exchange -> {
            // A request path ending in .exe gets EXE and any other path gets JAR.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".exe") ? EXE : JAR;
            if (body == JAR && jarMissing) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing finishes the exchange, so the client is not left waiting for more data.
            exchange.close();
        });
        server.start();
        // read once, when DownloadFile is first initialized by repair()
        System.setProperty("calderix.urlDownload", "http://127.0.0.1:" + server.getAddress().getPort() + "/app");
        // Going through toURI decodes escaped characters such as spaces in the location path.
        folder = new File(DownloadFile.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @AfterEach
    void cleanFolder() {
        for (String name : new String[]{DownloadFile.NAME_APP + ".jar", DownloadFile.NAME_APP + ".exe", "salida.txt"}) {
            new File(folder, name).delete();
        }
    }

    @Test
    void repairReplacesJarShowsDoneAndExits() throws Exception {
        Files.write(app(".jar"), new byte[]{1, 2, 3});
        File salida = new File(folder, "salida.txt");
        // Created beforehand so the test can assert that the repair removes it.
        salida.createNewFile();
        repair();
        assertArrayEquals(JAR, Files.readAllBytes(app(".jar")));
        assertEquals(List.of("Reparación efectuada"), titles);
        assertNotNull(icons.get(0));
        assertFalse(salida.exists());
        assertEquals(0, exitStatus);
    }

    @Test
    void downloadErrorShowsErrorDialogKeepsJarAndExits() throws Exception {
        Files.write(app(".jar"), new byte[]{1, 2, 3});
        jarMissing = true;
        try {
            repair();
        } finally {
            jarMissing = false;
        }
        assertTrue(messages.get(0).startsWith("Se ha producido un error"));
        assertFalse(titles.contains("Reparación efectuada"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(app(".jar")));
        assertEquals(0, exitStatus);
    }

    @Test
    void existingExeIsDownloadedAgainBesideJar() throws Exception {
        // Starts with a one-byte exe and no jar, then expects both to hold the served bytes.
        Files.write(app(".exe"), new byte[]{1});
        repair();
        assertArrayEquals(EXE, Files.readAllBytes(app(".exe")));
        assertArrayEquals(JAR, Files.readAllBytes(app(".jar")));
    }

    private static Path app(String extension) {
        return new File(folder, DownloadFile.NAME_APP + extension).toPath();
    }

    /** Opens the window through CaldeRix.main, presses Reparar and answers each dialog until the program exits. */
    private void repair() throws Exception {
        exitStatus = null;
        CaldeRix.main(new String[0]);
        Window frame = null;
        // Polls every 50 ms, and only the class-level 60-second timeout ends this loop if no
        // window appears.
        while (frame == null) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof CaldeRix && w.isShowing()) {
                    frame = w;
                }
            }
        }
        // Every permission is allowed. Only exit is turned into an exception, which records the
        // status and keeps the test JVM alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            JButton reparar = button(frame);
            assertEquals("Reparar", reparar.getText());
            // The click is queued rather than run here, so this thread stays free to poll for
            // dialogs while the handler runs.
            EventQueue.invokeLater(reparar::doClick);
            while (exitStatus == null) {
                Thread.sleep(50);
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        // The cast expects a JOptionPane as the dialog's first content component.
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        titles.add(((JDialog) w).getTitle());
                        messages.add(String.valueOf(pane.getMessage()));
                        icons.add(pane.getIcon());
                        // Waiting for the click to run before the next scan keeps the dialog from
                        // being recorded again.
                        EventQueue.invokeAndWait(button(pane)::doClick);
                    }
                }
            }
        } finally {
            // The security manager is removed even on failure. The frame is disposed so the next
            // test's search finds only its own window.
            System.setSecurityManager(null);
            EventQueue.invokeAndWait(frame::dispose);
        }
    }

    private static JButton button(Container container) {
        for (Component c : container.getComponents()) {
            // Depth-first search that returns the first JButton, or null when the container has
            // none.
            JButton found = c instanceof JButton ? (JButton) c : c instanceof Container ? button((Container) c) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
