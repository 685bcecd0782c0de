/*
 * Converts a Word document to PDF with XWPFDocument and PdfConverter, writes the result beside the
 * input under a temporary name, and returns that path, or null if reading or converting throws.
 */
package md.cts.pkcs11.providers.workers;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class ConvertDocToPdf {
	
	private String file;
	
	public String convert(String fileName) {
		
		String file = fileName;
		// For example "a/report.docx" becomes "a/report.sign.tmp"; a name without ".doc" makes
		// lastIndexOf return -1, so substring throws before the try.
		file = file.substring(0, file.lastIndexOf(".doc"));
		file = file.concat(".sign.tmp");
		File inputWord = new File(fileName);
	    File outputFile = new File(file);
	
	    try (InputStream doc = new FileInputStream(inputWord)) {
	        XWPFDocument document = new XWPFDocument(doc);
	
	        PdfOptions options = PdfOptions.create();
	        try (OutputStream out = new FileOutputStream(outputFile)) {
	            PdfConverter.getInstance().convert(document, out, options);
	        }
	        return file;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
}
