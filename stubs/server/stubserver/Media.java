/*
 * Stand-in for the backend server's issue files: makes each page's one-page PDF (with OpenPDF)
 * and the placeholder PNG images (page thumbnails, covers, subscription advertisements) from the
 * data of the issue, the title and the page, instead of files kept on a disk.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

final class Media {

    /** Page size in base.xml and in the PDF (points); links are given in these units. */
    static final int PAGE_WIDTH = 600;
    static final int PAGE_HEIGHT = 848;
    static final int THUMB_WIDTH = 92;
    static final int THUMB_HEIGHT = 130;

    private static final int[] COLOURS = {0x1f4e79, 0x8b1e3f, 0x2e6b30, 0x6a3d9a, 0xb35c00, 0x006d77,
            0x5d4037, 0x37474f};
    private static final int GREY = 0xb0b0b0;
    private static final int WHITE = 0xffffff;

    private Media() {
    }

    static int colour(Store.Title title) {
        return COLOURS[(int) (title.id % COLOURS.length)];
    }

    /** File name of a page's PDF and of its thumbnail in base.xml, for the 0-based page index. */
    static String pdfName(int index) {
        return String.format("p%03d.pdf", index + 1);
    }

    static String thumbName(int index) {
        return String.format("p%03d.png", index + 1);
    }

    /** The 0-based page index named by a page or thumbnail file name, or -1. */
    static int pageOf(String file) {
        if (file.matches("p\\d{3}\\.(pdf|png)")) {
            return Integer.parseInt(file.substring(1, 4)) - 1;
        }
        return -1;
    }

    /**
     * One page of an issue as a one-page PDF: the title's masthead, the headlines of the articles
     * that start on it, columns of text lines, the boxes of its links and the page number. The
     * streams are not compressed, so the file stays well above the 2048 bytes below which the app
     * throws a downloaded page away.
     */
    static byte[] pagePdf(Store.Issue issue, int index) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(new Rectangle(PAGE_WIDTH, PAGE_HEIGHT), 0, 0, 0, 0);
        try {
            PdfWriter writer = PdfWriter.getInstance(document, out);
            writer.setCompressionLevel(0);
            document.open();
            BaseFont regular = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1250, false);
            BaseFont bold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1250, false);
            PdfContentByte canvas = writer.getDirectContent();
            int colour = colour(issue.title);

            fillRect(canvas, colour, 0, PAGE_HEIGHT - 90, PAGE_WIDTH, 90);
            canvas.setRGBColorFill(255, 255, 255);
            text(canvas, bold, 30, issue.title.name, 30, PAGE_HEIGHT - 52, Element.ALIGN_LEFT);
            text(canvas, regular, 13, "nr " + issue.number + "  \u2022  " + issue.date.format(Store.DATE),
                    30, PAGE_HEIGHT - 76, Element.ALIGN_LEFT);

            float y = PAGE_HEIGHT - 130;
            canvas.setRGBColorFill(0, 0, 0);
            for (Store.Article article : issue.articles) {
                if (article.page == index) {
                    text(canvas, bold, 20, article.name, 30, y, Element.ALIGN_LEFT);
                    y -= 34;
                }
            }
            float columnWidth = (PAGE_WIDTH - 90) / 2f;
            for (int column = 0; column < 2; column++) {
                int line = 0;
                for (float top = y; top > 70; top -= 14, line++) {
                    float shorter = ((index * 31 + column * 7 + line * 17) % 5) * 12;
                    fillRect(canvas, GREY, 30 + column * (columnWidth + 30), top - 8, columnWidth - shorter, 8);
                }
            }

            canvas.setLineWidth(2);
            for (Store.Link link : issue.links) {
                if (link.page == index) {
                    float x1 = Float.parseFloat(link.x1), x2 = Float.parseFloat(link.x2);
                    float y1 = PAGE_HEIGHT - Float.parseFloat(link.y1), y2 = PAGE_HEIGHT - Float.parseFloat(link.y2);
                    fillRect(canvas, WHITE, Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
                    canvas.setRGBColorStroke(0, 0, 200);
                    canvas.rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
                    canvas.stroke();
                    canvas.setRGBColorFill(0, 0, 200);
                    String label = link.target != null ? "Przejd\u017a do strony " + (link.target + 1) : link.url;
                    text(canvas, regular, 12, label, (x1 + x2) / 2, (y1 + y2) / 2 - 4, Element.ALIGN_CENTER);
                }
            }

            canvas.setRGBColorFill(0, 0, 0);
            text(canvas, regular, 11, "Strona " + (index + 1) + " z " + issue.pages, PAGE_WIDTH / 2f, 30,
                    Element.ALIGN_CENTER);
        } catch (com.lowagie.text.DocumentException e) {
            throw new IOException(e);
        } finally {
            document.close();
        }
        return out.toByteArray();
    }

    private static void fillRect(PdfContentByte canvas, int rgb, float x, float y, float w, float h) {
        canvas.setRGBColorFill(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
        canvas.rectangle(x, y, w, h);
        canvas.fill();
    }

    private static void text(PdfContentByte canvas, BaseFont font, float size, String text, float x, float y,
                             int align) {
        canvas.beginText();
        canvas.setFontAndSize(font, size);
        canvas.showTextAligned(align, text, x, y, 0);
        canvas.endText();
    }

    /**
     * A page's thumbnail: a small picture of the page (masthead band, text lines). Stored without
     * compression, so it is above the 2048 bytes the app needs of a thumbnail file.
     */
    static byte[] thumbnail(Store.Issue issue, int index) {
        int w = THUMB_WIDTH, h = THUMB_HEIGHT;
        int[] px = canvas(w, h, WHITE);
        fill(px, w, 0, 0, w, 13, colour(issue.title));
        for (int top = 20, line = 0; top < h - 10; top += 4, line++) {
            int shorter = ((index * 31 + line * 17) % 5) * 3;
            fill(px, w, 5, top, 38 - shorter, 2, GREY);
            fill(px, w, 49, top, 38 - (shorter + 6) % 15, 2, GREY);
        }
        return png(w, h, px, Deflater.NO_COMPRESSION);
    }

    /** An issue's cover at the asked width: masthead, a picture block and text lines. */
    static byte[] cover(Store.Issue issue, int width) {
        int w = Math.max(16, Math.min(width, 1600));
        int h = w * PAGE_HEIGHT / PAGE_WIDTH;
        int colour = colour(issue.title);
        int[] px = canvas(w, h, WHITE);
        fill(px, w, 0, 0, w, h / 6, colour);
        fill(px, w, w / 12, h / 4, w * 10 / 12, h * 2 / 5, lighter(colour));
        for (int top = h * 7 / 10; top < h - h / 20; top += Math.max(3, h / 40)) {
            fill(px, w, w / 12, top, w * 10 / 12, Math.max(1, h / 100), GREY);
        }
        return png(w, h, px, Deflater.DEFAULT_COMPRESSION);
    }

    /** The advertisement banner of a subscription offer. */
    static byte[] advertisement(Store.Offer offer) {
        int w = 640, h = 160;
        int colour = colour(offer.title);
        int[] px = canvas(w, h, colour);
        fill(px, w, 0, h - 24, w, 24, lighter(colour));
        for (int i = 0; i < Math.min(offer.editions, 30); i++) {
            fill(px, w, 24 + i * 20, 40, 14, 70, WHITE);
        }
        return png(w, h, px, Deflater.DEFAULT_COMPRESSION);
    }

    private static int lighter(int rgb) {
        int r = (rgb >> 16 & 0xff) + 255 >> 1, g = (rgb >> 8 & 0xff) + 255 >> 1, b = (rgb & 0xff) + 255 >> 1;
        return r << 16 | g << 8 | b;
    }

    private static int[] canvas(int w, int h, int rgb) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, rgb);
        return px;
    }

    private static void fill(int[] px, int width, int x, int y, int w, int h, int rgb) {
        int height = px.length / width;
        for (int row = Math.max(0, y); row < Math.min(height, y + h); row++) {
            for (int col = Math.max(0, x); col < Math.min(width, x + w); col++) {
                px[row * width + col] = rgb;
            }
        }
    }

    /** An 8-bit RGB PNG of the pixels. */
    private static byte[] png(int w, int h, int[] px, int level) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(level);
            try (DeflaterOutputStream zip = new DeflaterOutputStream(pixels, deflater)) {
                byte[] row = new byte[1 + w * 3];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int rgb = px[y * w + x];
                        row[1 + x * 3] = (byte) (rgb >> 16);
                        row[2 + x * 3] = (byte) (rgb >> 8);
                        row[3 + x * 3] = (byte) rgb;
                    }
                    zip.write(row);
                }
            }
            deflater.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, w);
            writeInt(header, h);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
