/*
 * Checks ConvertDocToPdf.convert in a fresh temporary folder for each test. A Word document built
 * with Apache POI comes back as the path of a PDF beside it, and that PDF's first page carries the
 * document's text. A file that is not a Word document yields null rather than a thrown exception.
 */
package md.cts.pkcs11.providers.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Path;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.junit.jupiter.api.io.TempDir;

class ConvertDocToPdfTest {

    @TempDir
    Path dir;

    @Test
    void wordDocumentBecomesPdfBesideIt() throws Exception {
        Path docx = dir.resolve("contract.docx");
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(docx.toFile())) {
            // what Word writes and a bare POI document lacks: styles, page size and margins
            document.createStyles();
            CTSectPr section = document.getDocument().getBody().addNewSectPr();
            // Per WordprocessingML, page size and margin values are in twentieths of a point.
            section.addNewPgSz().setW(BigInteger.valueOf(11906));
            section.getPgSz().setH(BigInteger.valueOf(16838));
            section.addNewPgMar().setTop(BigInteger.valueOf(1440));
            section.getPgMar().setBottom(BigInteger.valueOf(1440));
            section.getPgMar().setLeft(BigInteger.valueOf(1440));
            section.getPgMar().setRight(BigInteger.valueOf(1440));
            document.createParagraph().createRun().setText("Contract to be signed");
            document.write(out);
        }
        String pdf = new ConvertDocToPdf().convert(docx.toString());
        // The result drops the extension and adds .sign.tmp in the same folder, so contract.docx
        // maps to contract.sign.tmp.
        assertEquals(dir.resolve("contract.sign.tmp").toString(), pdf);
        PdfReader reader = new PdfReader(pdf);
        // Reading the text back with iText shows that the content was carried over, not just that
        // a file exists.
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Contract to be signed"));
        reader.close();
    }

    @Test
    void fileThatIsNotWordGivesNull() throws Exception {
        // The name ends in .doc but the content is plain text, and the test expects null rather
        // than an exception.
        Path notWord = java.nio.file.Files.writeString(dir.resolve("plain.doc"), "not a document");
        assertNull(new ConvertDocToPdf().convert(notWord.toString()));
    }
}
