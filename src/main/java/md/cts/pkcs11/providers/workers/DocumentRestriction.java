/*
 * Writes an encrypted copy of a PDF next to the original, under the original name with an
 * extension appended. The PDF is read with iText and written again through a PdfStamper that sets
 * encryption and permission flags.
 */
package md.cts.pkcs11.providers.workers;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;

public class DocumentRestriction {

    private String docName = null;
    /**
     * Default suffix, kept when the constructor receives a null extension.
     */
    private String extension = ".tmp";

    DocumentRestriction(String docName, String extension) {
        this.docName = docName;
        if (extension != null)
            this.extension = extension;
    }

    public void start() throws DocumentException, IOException {
        // With a null document name, start does nothing and writes no file.
        if (docName != null) {

            PdfReader reader = new PdfReader(docName);
            // The output path is the input path plus the extension, so the source file is never
            // overwritten; with the default, report.pdf becomes report.pdf.tmp.
            PdfStamper stamper = new PdfStamper(reader,
                    new FileOutputStream(docName + extension));

            // AES-128 encryption with printing, copying and content changes allowed.
            stamper.setEncryption("".getBytes(), "".getBytes(),
                    PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY | PdfWriter.ALLOW_MODIFY_CONTENTS,
                    PdfWriter.ENCRYPTION_AES_128);

            // The stamper must be closed before the reader, as closing it is what writes the
            // encrypted PDF out.
            stamper.close();
            reader.close();

        }
    }

}
