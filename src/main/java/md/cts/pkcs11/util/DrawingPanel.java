/*
 * Renders PDF pages with PDFBox into a Swing panel and records where the user clicks, on which
 * page, and whether a visible signature is wanted. init builds the window; the page selector, the
 * mouse and the buttons update the shared click point, page and flag. The OK and invisible buttons
 * and closing the window all lead to finish, which disposes the frame and calls notifyAll on this
 * panel. A thread that waits on the panel's monitor can then read the results through the getters.
 */
package md.cts.pkcs11.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Shows the PDF pages at scale 0.8 and lets the user click where the visible signature goes,
 * or sign without a visible signature. Notifies its waiters when the user confirms or closes the window.
 */
public class DrawingPanel extends JPanel {

    /**
     * In PDFBox a scale of 1 is 72 dpi, so 0.8 gives 57.6 pixels per inch; a 595-point A4 page
     * renders about 476 pixels wide. Click points are therefore in these pixels, not in PDF
     * points.
     */
    private static final float SCALE = 0.8f;

    private final PDFRenderer renderer;
    private final int pages;
    private BufferedImage image;
    private JFrame frame;
    private Point finalPoint;
    private int finalPage;
    private boolean signature = true;

    public DrawingPanel(PDDocument document) {
        this.renderer = new PDFRenderer(document);
        this.pages = document.getNumberOfPages();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                finalPoint = e.getPoint();
                repaint();
            }
        });
    }

    /**
     * The panel passed in is the one placed in the scroll pane, while page images and clicks
     * belong to this instance.
     */
    public void init(DrawingPanel panel) {
        frame = new JFrame("Choose the place of the signature");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JComboBox<Integer> pageBox = new JComboBox<>();
        for (int i = 1; i <= pages; i++) {
            pageBox.addItem(i);
        }
        // The combo shows page numbers from 1, but the selected index counts from 0, which is what
        // the renderer expects.
        pageBox.addActionListener(e -> showPage(pageBox.getSelectedIndex()));
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            if (finalPoint != null) {
                finish(true);
            }
        });
        JButton invisible = new JButton("Sign without visible signature");
        invisible.addActionListener(e -> finish(false));
        JPanel buttons = new JPanel();
        buttons.add(pageBox);
        buttons.add(ok);
        buttons.add(invisible);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window keeps a visible signature only if a point was clicked and no
                // earlier choice turned it off; otherwise it signs invisibly at (0,0).
                finish(finalPoint != null && signature);
            }
        });
        showPage(0);
        frame.getContentPane().add(buttons, BorderLayout.NORTH);
        frame.getContentPane().add(new JScrollPane(panel), BorderLayout.CENTER);
        // Fits the first page plus margins and caps the frame at 1000 by 900; a 476-pixel-wide
        // page gives a 516-pixel frame.
        frame.setSize(Math.min(image.getWidth() + 40, 1000), Math.min(image.getHeight() + 100, 900));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private void showPage(int page) {
        try {
            image = renderer.renderImage(page, SCALE);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        finalPage = page;
        // Changing page drops the earlier click, so the point always belongs to finalPage.
        finalPoint = null;
        setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        revalidate();
        repaint();
    }

    /**
     * Synchronized because notifyAll needs this object's monitor. Without a click, the point
     * defaults to (0,0), so getFinalPoint is not null after finishing.
     */
    private synchronized void finish(boolean visible) {
        signature = visible;
        if (finalPoint == null) {
            finalPoint = new Point(0, 0);
        }
        frame.dispose();
        notifyAll();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.drawImage(image, 0, 0, null);
        if (finalPoint != null) {
            g.setColor(Color.RED);
            // The box is drawn relative to the click: a click at (100, 50) draws a rectangle from
            // (38, 40) to (195, 85).
            g.drawRect(finalPoint.x - 62, finalPoint.y - 10, 157, 45);
        }
    }

    public Point getFinalPoint() {
        return finalPoint;
    }

    public int getFinalPage() {
        return finalPage;
    }

    public boolean getSignature() {
        return signature;
    }
}
