/*
 * Shows a small window saying the PDF is password protected and cannot be signed, with an OK
 * button that closes it; nothing is built or shown until init is called, which lays out, sizes,
 * centres and displays the frame.
 */
package md.cts.pkcs11.util;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Tells the user that the PDF to sign is password protected
 */
public class PdfProtectedDialog extends JFrame {

    public void init() {
        setTitle("PDF protected");
        // DISPOSE_ON_CLOSE closes only this window, not the whole application.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(new JLabel("The PDF file is password protected and cannot be signed.", SwingConstants.CENTER),
                BorderLayout.CENTER);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> dispose());
        getContentPane().add(ok, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
