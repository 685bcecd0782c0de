/*
 * Swing window that acts as an interactive PinProvider, asking the user for a PIN and handing it
 * back to a waiting caller thread. getNextPin clears the field, shows the red warning panel only
 * for a final attempt, then calls getValue, which shows the window and waits on the frame's own
 * monitor. The OK, Cancel and window-close handlers set okPressed and call buttonClicked, whose
 * notify wakes that caller; OK returns the typed characters, and every other outcome throws
 * NoMoreAttemptsException. The caller must not be the Swing event thread, because blocking that
 * thread stops the very button events that would end the wait.
 */
package md.cts.pkcs11.providers.pin_providers;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;

public class EnterPinDialog extends JFrame implements PinProvider {

    /**
     * Set by the button and close handlers just before buttonClicked; the monitor hand-off between
     * buttonClicked and getValue makes the write visible to the waiting thread.
     */
    private boolean okPressed;

    /**
     * Read only by getRequester; the visible text lives in the origin label.
     */
    private String requester;

    /**
     * Creates new form EnterPinDialog
     *
     */
    public EnterPinDialog(String requester) {
        this.requester = requester;
        initComponents();
        // A null requester hides both the requester label and its value, leaving only the PIN row
        // and the buttons.
        if (requester != null) {
            origin.setText(requester);
        } else {
            origin.setVisible(false);
            lblRequester.setVisible(false);
        }

        // Passing null centers the frame on the screen.
        setLocationRelativeTo(null);
        requestFocus();
        // Makes pressing Enter in the PIN field act as the OK button.
        getRootPane().setDefaultButton(btnEnterPinOk);
    }

    private void initComponents() {
        btnEnterPinOk = new JButton();
        btnCancel = new JButton();
        lblEnterPin = new JLabel();
        pwdPin = new JPasswordField();
        sepSubtitle = new JSeparator();
        lblSubtitle = new JLabel();
        pnlWarning = new JPanel();
        lblLastAttemptWarning = new JLabel();
        lblRequester = new JLabel();
        origin = new JLabel();

        // Dispose-on-close still lets the windowClosing listener run first, so closing the window
        // wakes the caller as a cancel; a disposed frame can be shown again by the next
        // setVisible(true).
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The translations bundle must be on the class path; otherwise getBundle throws
        // MissingResourceException and the dialog cannot be built.
        ResourceBundle bundle = ResourceBundle.getBundle("translations");
        setTitle(bundle.getString("enterpin.title"));
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/md/cts/pkcs11/providers/pin_providers/resources/pki icon.png")));
        setResizable(false);
        // Closing through the title bar is routed to the same path as Cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        btnEnterPinOk.setText(bundle.getString("btn.ok"));
        btnEnterPinOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnEnterPinOkActionPerformed(evt);
            }
        });

        btnCancel.setText(bundle.getString("btn.cancel"));
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        lblEnterPin.setText(bundle.getString("lbl.enterPin"));

        lblSubtitle.setText(bundle.getString("lbl.enterpin.subtitle"));

        // The warning panel is built here, but whether it shows is decided on each request in
        // getNextPin.
        pnlWarning.setBorder(BorderFactory.createEtchedBorder());
        // Red text marks the last-attempt warning.
        lblLastAttemptWarning.setForeground(new Color(255, 0, 51));
        lblLastAttemptWarning.setText(bundle.getString("lbl.enterpin.last_attempt_warning"));

        GroupLayout pnlWarningLayout = new GroupLayout(pnlWarning);
        pnlWarning.setLayout(pnlWarningLayout);
        pnlWarningLayout.setHorizontalGroup(
            pnlWarningLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlWarningLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblLastAttemptWarning, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlWarningLayout.setVerticalGroup(
            pnlWarningLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlWarningLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblLastAttemptWarning)
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        lblRequester.setText(ResourceBundle.getBundle("translations").getString("lbl.enterpin.requester"));

        origin.setText(origin.getText());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(pnlWarning, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(sepSubtitle)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lblSubtitle)
                                .addGap(0, 178, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(lblEnterPin)
                                    .addComponent(lblRequester))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(pwdPin)
                                    .addComponent(origin, GroupLayout.DEFAULT_SIZE, -1, Short.MAX_VALUE))))
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnEnterPinOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnCancel)
                        .addGap(14, 14, 14))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblSubtitle, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sepSubtitle, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblEnterPin)
                    .addComponent(pwdPin, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, -1, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblRequester)
                    .addComponent(origin))
                .addGap(18, 18, Short.MAX_VALUE)
                .addComponent(pnlWarning, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnEnterPinOk)
                    .addComponent(btnCancel))
                .addContainerGap())
        );

        lblRequester.getAccessibleContext().setAccessibleName("<lbl.enterpin.requester>");

        // Sizes the frame to its preferred layout; getNextPin packs again after toggling the
        // warning panel.
        pack();
    }

    /**
     * OK path: record acceptance, then wake the thread blocked in getValue.
     */
    private void btnEnterPinOkActionPerformed(ActionEvent evt) {
        okPressed = true;
        buttonClicked();
    }

    /**
     * Cancel clears okPressed so getValue throws instead of returning the field's contents.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        okPressed = false;
        buttonClicked();
    }

    /**
     * Window close is treated exactly like Cancel.
     */
    private void onWindowClosing(WindowEvent evt) {
        okPressed = false;
        buttonClicked();
    }

    /**
     * Runs on the event thread and needs the frame's monitor for notify; it cannot get that
     * monitor while getValue holds it before wait, so the wake-up is never sent before the caller
     * is waiting.
     */
    private synchronized void buttonClicked() {
        notify();
    }

    // Shows the dialog and blocks until a button is pressed or the window is closed
    private synchronized char[] getValue() throws NoMoreAttemptsException {
        // The monitor is held from here until wait releases it, so a click that arrives at once is
        // held back until the caller is waiting.
        setVisible(true);
        try {
            // Waiting releases the monitor, which lets buttonClicked run; its single notify ends
            // this wait.
            wait();
        } catch (InterruptedException ex) {
            // An interrupted caller is treated the same as the user giving up.
            throw new NoMoreAttemptsException();
        }
        // The frame is hidden after every notified wake-up, whichever button was used.
        setVisible(false);
        if (okPressed) {
            // Returns the typed characters; an empty field gives an empty array rather than an
            // exception.
            return pwdPin.getPassword();
        } else {
            throw new NoMoreAttemptsException();
        }
    }

    @Override
    public char[] getNextPin() throws NoMoreAttemptsException {
        // Ordinary requests never show the last-attempt warning.
        return getNextPin(false);
    }

    @Override
    public void clearPin() {
        //nothing to do here
    }

    @Override
    public char[] getNextPin(boolean lastAttempt) throws NoMoreAttemptsException {
        // Clears the previous attempt so a rejected PIN is not sent again by simply pressing OK.
        pwdPin.setText("");
        // Example: PKCS11PinProvider passes true when the token reports its final try, which makes
        // the red panel visible.
        pnlWarning.setVisible(lastAttempt);
        // Repacks because showing or hiding the panel changes the frame's preferred height.
        pack();
        return getValue();
    }

    public String getRequester() {
        return requester;
    }

    // Variables declaration - do not modify
    private JButton btnCancel;
    private JButton btnEnterPinOk;
    private JLabel lblEnterPin;
    private JLabel lblSubtitle;
    private JLabel lblLastAttemptWarning;
    private JPasswordField pwdPin;
    private JSeparator sepSubtitle;
    private JLabel lblRequester;
    /**
     * Shows the requester string, and is hidden together with lblRequester when the requester is
     * null.
     */
    private JLabel origin;
    /**
     * Etched panel holding the last-attempt warning, visible only when getNextPin is called with
     * true.
     */
    private JPanel pnlWarning;
    // End of variables declaration
}
