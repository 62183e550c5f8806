/*
 * Turns request parameters into a downloadable PDF. HandlePdfCall sets the attachment headers,
 * toLines reduces the HTML content to plain lines, and write wraps the lines and lays them out
 * page by page in PDFBox's built-in Helvetica. The document and the response stream are both
 * closed once the PDF is saved.
 */
package com.calvodex.servicedesk.utils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * "Export as PDF" of a page: the request's content (HTML or text; the tags are dropped, line breaks and
 * block ends kept) and title are written to an A4 PDF (Apache PDFBox) sent as an attachment named by
 * fileName.
 */
public class PDFExport
{
	private static final Logger logger = Logger.getLogger(PDFExport.class.getName());
	private static final float MARGIN = 50f;
	private static final float FONT_SIZE = 10f;
	private static final float LEADING = 14f;

	public void HandlePdfCall(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String title = request.getParameter("title");
		String content = request.getParameter("content");
		String fileName = request.getParameter("fileName");
		// Characters other than letters, digits, dot, underscore and hyphen become underscores
		// before ".pdf" is added. So "my report" gives "my_report.pdf", and a blank name gives
		// "export.pdf".
		fileName = (fileName == null || fileName.trim().isEmpty() ? "export" : fileName.replaceAll("[^A-Za-z0-9._-]", "_")) + ".pdf";
		response.setContentType("application/pdf");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		try (PDDocument document = new PDDocument(); OutputStream out = response.getOutputStream()) {
			write(document, title, toLines(content == null ? "" : content));
			document.save(out);
		}
		logger.log(Level.INFO, "Exported {0}", fileName);
	}

	private static List<String> toLines(String content)
	{
		// Block-ending tags become line breaks and cell ends become tabs before all remaining tags
		// are stripped. &amp; is decoded last, so "&amp;lt;" ends as the text "&lt;" rather than
		// "<".
		String text = content.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</tr>|</li>|</h[1-6]>", "\n").replaceAll("(?i)</t[dh]>", "\t").replaceAll("<[^>]*>", "")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		List<String> lines = new ArrayList<String>();
		for (String line : text.split("\\r?\\n")) {
			// Characters outside printable ASCII and the Latin-1 range become "?", because the
			// standard Type 1 font cannot encode them and showText would fail.
			lines.add(line.replace('\t', ' ').replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
		}
		return lines;
	}

	private static void write(PDDocument document, String title, List<String> lines) throws Exception
	{
		PDFont font = PDType1Font.HELVETICA;
		float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
		List<String> wrapped = new ArrayList<String>();
		if (title != null && !title.isEmpty()) {
			wrapped.add(title.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
			wrapped.add("");
		}
		for (String line : lines) {
			StringBuilder current = new StringBuilder();
			for (String word : line.split(" ")) {
				String candidate = current.length() == 0 ? word : current + " " + word;
				// Font widths are in thousandths of the point size, so width/1000*10 gives points.
				// That is checked against a 495.28 point line: A4 width 595.28 less two 50 point
				// margins. A single word wider than the line still stays whole on its own line.
				if (font.getStringWidth(candidate) / 1000 * FONT_SIZE > width && current.length() > 0) {
					wrapped.add(current.toString());
					current = new StringBuilder(word);
				}
				else {
					current = new StringBuilder(candidate);
				}
			}
			wrapped.add(current.toString());
		}
		// The A4 height of 841.89, less both margins, divided by the 14 point leading gives 52
		// lines per page.
		int perPage = (int) ((PDRectangle.A4.getHeight() - 2 * MARGIN) / LEADING);
		// The start == 0 test guarantees at least one page, so even empty content produces a PDF.
		for (int start = 0; start < wrapped.size() || start == 0; start += perPage) {
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
				stream.beginText();
				stream.setFont(font, FONT_SIZE);
				stream.setLeading(LEADING);
				stream.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN);
				for (int i = start; i < Math.min(start + perPage, wrapped.size()); i++) {
					stream.showText(wrapped.get(i));
					stream.newLine();
				}
				stream.endText();
			}
			if (wrapped.isEmpty()) {
				break;
			}
		}
	}
}
