// Stand-in for the main application (DownloadFile.NAME_APP) that the repair downloads and relaunches:
// it only opens a window saying that it has started, so that the relaunch can be seen. Built by stubs/run.
import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class App {

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> {
            JFrame frame = new JFrame("Aplicación principal (sustituto)");
            frame.add(new JLabel("La aplicación se ha iniciado.", JLabel.CENTER));
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(400, 150);
            frame.setVisible(true);
        });
    }
}
