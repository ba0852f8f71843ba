/*
 * Repairs the installed application by downloading fresh copies of its executable and/or jar, then
 * restarts it. repair() first finds the folder holding the running code and stores it in the
 * static directorio. It then downloads each needed file from urlDownload plus ".exe" or ".jar"
 * into a ".tmp" file and swaps it over the installed one. It shows a result dialog, starts the
 * updated program in a way that depends on the operating system, deletes salida.txt and ends the
 * JVM. The static fields are filled during that call and read later in it, so they only hold
 * meaningful values while repair() runs.
 */
package calderix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

class DownloadFile {

    /**
     * Starts as "jar" and becomes "exe" once the exe branch is taken. The launch step reads it to
     * choose which file to start.
     */
    private static String extension = "jar"; //jar exe
    /**
     * Working directory at class load time; it is only used in a log line below.
     */
    private static String ruta = new File("").getAbsolutePath();
    private static ImageIcon imageIcon;
    /**
     * Folder of the running code, ending in '/', which every download and launch path is built
     * from.
     */
    private static String directorio;
    static final String NAME_APP = "AviratoTPV";
    /**
     * Base URL without an extension; the system property calderix.urlDownload overrides it, and
     * ".exe" or ".jar" is appended per download.
     */
    static final String urlDownload = System.getProperty("calderix.urlDownload", "https://tpv.vendor.example/software/AviratoTPV");

    protected static void repair() {
        try {
            // getPath() returns a percent-encoded path, so decoding turns, for example, "%20" back
            // into a space before it is used as a file path.
            directorio = URLDecoder.decode(DownloadFile.class.getProtectionDomain().getCodeSource().
                    getLocation().getPath(), "UTF-8");
            imageIcon = new ImageIcon(DownloadFile.class.getResource("/Imagenes/icono_setting.png"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //si se ejecuta desde eclipse o netbeans no encontrara extensiones a quitar
        if (directorio.contains(".jar") || directorio.contains(".exe")) {
            // Keeps everything up to and including the last '/', e.g. "/opt/app/x.jar" becomes
            // "/opt/app/". When run from an IDE the location is already a classes folder and is
            // left as is.
            directorio = directorio.substring(0, directorio.lastIndexOf("/") + 1);
        }

        String nameSystem = System.getProperty("os.name").toLowerCase();
        boolean noWindows = true;

        //Definimos que actualize tanto el ejecutable (Windows, Linux o Mac) como el jar generico. Si es Windows se abrira el exe por defecto
        if (nameSystem.indexOf("win") >= 0) {
            // Only Windows changes the flag; the other branches are empty, so macOS, Linux, AIX
            // and SunOS all take the non-Windows path.
            noWindows = false;
        } else if (nameSystem.indexOf("mac") >= 0) {
        } else if (nameSystem.indexOf("nix") >= 0 || nameSystem.indexOf("nux") >= 0 || nameSystem.indexOf("aix") > 0) {
        } else if (nameSystem.indexOf("sunos") >= 0) {
        }

        //Exe de Windows
        String rutaApp = directorio + NAME_APP + ".exe";
        File file = new File(rutaApp);
        // On Windows the exe is always fetched, even if absent; elsewhere it is fetched only when
        // one already exists in the folder.
        if (file.exists() || !noWindows) {
            extension = "exe";

            try {
                InputStream is = new URL(urlDownload + ".exe").openConnection().getInputStream();
                // Writing to a ".tmp" file first means the installed file is removed only after
                // the whole download succeeded.
                FileOutputStream fos = new FileOutputStream(rutaApp + ".tmp");

                byte[] buffer = new byte[10000];
                int lee = is.read(buffer);

                // read returns -1 at end of stream; the buffer is never empty, so a non-positive
                // value only means the stream is done.
                while (lee > 0) {
                    fos.write(buffer, 0, lee);
                    lee = is.read(buffer);
                }
                is.close();
                fos.close();
                // The old file is deleted first because Files.move without REPLACE_EXISTING fails
                // when the target exists.
                file.delete();
                Files.move(new File(rutaApp + ".tmp").toPath(), file.toPath());
            } catch (Exception ex) {
                System.out.println("No se a podido descargar la ultima versión");
                JOptionPane.showMessageDialog(null, "Se ha producido un error al realizar la actualización del sistema.\n"
                        + "Es posible que su antivirus esté bloqueando la conexión\n\nDesactive el mismo y reinicie la "
                        + "aplicación para completar la actualización.", "Contacte con Avirato", JOptionPane.INFORMATION_MESSAGE, imageIcon);
                ex.printStackTrace();
                // Any failure ends the process with status 0, skipping the jar update and the
                // relaunch.
                System.exit(0);
            }
        }
        rutaApp = directorio + NAME_APP + ".jar";

        //JAR libre para otros sistemas
        file = new File(rutaApp);
        // On Windows with both files present, both the exe and the jar get refreshed.
        if (file.exists() || noWindows) {
            try {
                InputStream is = new URL(urlDownload + ".jar").openConnection().getInputStream();
                FileOutputStream fos = new FileOutputStream(rutaApp + ".tmp");

                byte[] buffer = new byte[10000];
                int lee = is.read(buffer);

                while (lee > 0) {
                    fos.write(buffer, 0, lee);
                    lee = is.read(buffer);
                }
                is.close();
                fos.close();
                file.delete();
                Files.move(new File(rutaApp + ".tmp").toPath(), file.toPath());
            } catch (Exception ex) {
                System.out.println("No se a podido descargar la ultima versión");
                JOptionPane.showMessageDialog(null, "Se ha producido un error al realizar la actualización del sistema.\n"
                        + "Es posible que su antivirus esté bloqueando la conexión\n\nDesactive el mismo y reinicie la "
                        + "aplicación para completar la actualización.\n\nEn caso de que el problema persista, reinstale el programa desde vendor.example", "Contacte con Avirato",
                        JOptionPane.INFORMATION_MESSAGE, imageIcon);

                ex.printStackTrace();
                System.exit(0);
            }
        }

        // Reached only when every attempted download succeeded.
        JOptionPane.showMessageDialog(null,
                "AviratoTPV ha sido reparado.\nSi su problema persiste descargue de nuevo el programa y vuelva a instalarlo\n\nPuede ponerse en contacto con nosotros en cualquiera de nuestras lineas y un Técnico de AviratoTPV le ayudara.",
                "Reparación efectuada", JOptionPane.INFORMATION_MESSAGE, imageIcon);

        System.out.println("ruta: " + ruta + (System.getProperty("file.separator")) + NAME_APP + ".exe");
        System.out.println("so-> " + System.getProperty("os.name"));
        //Arranco la aplicacion
        try {
            Runtime aplicacion = Runtime.getRuntime();
            // On Windows extension is always "exe" by now, so the exe branch runs. On other
            // systems noWindows sends execution here even if an exe was also updated.
            if (extension.equals("jar") || noWindows) {
                if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                    System.out.println("mac");
                    Process p;
                    try {
                        // Tries the bundle in the standard Applications folder first. stderr is
                        // read until the child closes it, and its lines are gathered into mensaje.
                        p = aplicacion.exec("open /Applications/AviratoTPV.app");
                        InputStream stderr = p.getErrorStream();
                        InputStreamReader isr = new InputStreamReader(stderr);
                        BufferedReader br = new BufferedReader(isr);
                        String line = "";
                        String mensaje = "";
                        while ((line = br.readLine()) != null) {
                            System.out.println(line);
                            mensaje += line;
                        }
                        // An error saying the bundle does not exist triggers a retry with a path
                        // three levels above the working directory.
                        if (mensaje.contains("does not exist")) {

                            p = aplicacion.exec("open ../../../AviratoTPV.app");
                            stderr = p.getErrorStream();
                            isr = new InputStreamReader(stderr);
                            br = new BufferedReader(isr);
                            line = "";
                            while ((line = br.readLine()) != null) {
                                System.out.println(line);
                                if (line.contains("does not exist")) {
                                    // If the fallback bundle is also missing, the user is asked to
                                    // restart manually and the process exits.
                                    JOptionPane.showMessageDialog(null, "<html><b>AviratoTPV se ha actualizado.</b><br>Por favor Reinicie el programa</html>");
                                    System.exit(0);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If starting or reading the first process threw, the same fallback path
                        // is tried here.
                        try {
                            // Runs the specified command
                            // in a separate system process
                            p = aplicacion.exec("open ../../../AviratoTPV.app");
                            // Reads the standard error
                            // from the child process
                            try ( BufferedReader stderr = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                                String linea = null;
                                while ((linea = stderr.readLine()) != null) {
                                    System.out.println(linea);
                                    if (linea.contains("does not exist")) {
                                        JOptionPane.showMessageDialog(null, "<html><b>AviratoTPV se ha actualizado.</b><br>Por favor Reinicie el programa</html>");
                                        System.exit(0);
                                    }
                                }
                            }
                        } catch (Exception er) {
                            // Last resort when even the fallback launch throws.
                            JOptionPane.showMessageDialog(null, "<html><b>AviratoTPV se ha actualizado.</b><br>Por favor Reinicie el programa</html>");
                            System.exit(0);
                        }

                    }
                } else {
                    // Starts the jar in a separate JVM. Passing an argument array keeps a path
                    // with spaces as one argument.
                    aplicacion.exec(new String[]{"java", "-jar", directorio + NAME_APP + ".jar"});
                }
            } else if (extension.equals("exe")) {
                aplicacion.exec(new String[]{directorio + NAME_APP + ".exe"});
            }

        } catch (Exception ex) {
            // Any launch failure leaves the files updated and asks the user to restart manually.
            JOptionPane.showMessageDialog(null, "AviratoTPV se ha actualizado, por favor Reinicie el programa");
            ex.printStackTrace();
            System.exit(0);
        }

        try {
            // salida.txt sits in the same folder as the application; a missing file just makes
            // delete return false.
            File delete = new File(directorio + "salida.txt");
            delete.delete();
        } catch (Exception ex) {
            System.out.println("ATENCION!! No ha podido Eliminarse el fichero de Salida!");
        }
        // Ends this process whether or not the launched program is still running.
        System.exit(0);
    }
}
