/*
 * Builds a window with one Reparar button, and each click calls DownloadFile.repair(). main does
 * not build that window itself: it only queues a RepairRunner on the Swing event queue.
 */
package calderix;

import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JFrame;

public class CaldeRix extends JFrame {

    public CaldeRix() {
        super("CaldeRix - Reparación de " + DownloadFile.NAME_APP);
        JButton reparar = new JButton("Reparar");
        reparar.addActionListener(e -> DownloadFile.repair());
        add(reparar);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(400, 150);
        setLocationRelativeTo(null);
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(new RepairRunner());
    }
}
