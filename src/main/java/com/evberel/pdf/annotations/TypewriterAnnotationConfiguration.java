/*
 * Builds a free-text PDF annotation from a stored rectangle, text, alignment, font, name and
 * optional date. AddAnnotationToPdf checks the page and font, word-wraps the text to the
 * rectangle's width, and writes each line as a text run into an appearance stream. It then stores
 * style and XHTML strings on the annotation dictionary and attaches the annotation to the page.
 * writeText shifts each line's text matrix by an alignment offset and a line offset, and translate
 * turns those offsets into page directions for the page rotation. The setters only change fields,
 * which the next AddAnnotationToPdf call reads together with mPageNumber from the base class.
 */
package com.evberel.pdf.annotations;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.text.Layout;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.text.decoder.DecoderState;
import com.htc.pen.PenEvent;
import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.ColorSpace;
import com.soldebex.pdf.Element;
import com.soldebex.pdf.ElementBuilder;
import com.soldebex.pdf.ElementWriter;
import com.soldebex.pdf.Font;
import com.soldebex.pdf.GState;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.FreeText;
import com.soldebex.sdf.Obj;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.pdf.exceptions.TypewriterAnnotationMissingFontException;
import com.evberel.signature.WorkstepDocument;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import repackage.okhttp3.OkHttpClient;

public class TypewriterAnnotationConfiguration extends AnnotationConfiguration {

    /**
     * Seed used only inside decodeString, where it is XORed with a constant for
     * DecoderState.prepare and passed unchanged to PenEvent.a.
     */
    private static long decodeKey = -5828271221306141228L;

    private String mName;
    private Rect mPosition;
    private String mText;
    private TypewriterAnnotationFont mTextFont;
    private Layout.Alignment mTextAlign;
    private Date mLocalTimeInUtc;

    /**
     * Stores every argument as given; the Rect reference is kept, and AddAnnotationToPdf copies it
     * before normalizing so the stored rectangle is not altered.
     */
    public TypewriterAnnotationConfiguration(Rect position, String text, Layout.Alignment align, TypewriterAnnotationFont textFont, String name, Date localTimeInUtc) {
        mTextAlign = Layout.Alignment.ALIGN_NORMAL;
        mPosition = position;
        mText = text;
        mTextAlign = align;
        mTextFont = textFont;
        mName = name;
        mLocalTimeInUtc = localTimeInUtc;
    }

    public Rect getPosition() {
        return mPosition;
    }

    public void setPosition(Rect value) {
        mPosition = value;
    }

    /**
     * If PDFNet fails to build the Rect, the stack trace is printed and the previous position is
     * kept.
     */
    public void setPosition(double x1, double y1, double x2, double y2) {
        try {
            this.mPosition = new Rect(x1, y1, x2, y2);
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setTextAlign(Layout.Alignment alignment) {
        mTextAlign = alignment;
    }

    public Layout.Alignment getTextAlign() {
        return mTextAlign;
    }

    public void setTextFont(TypewriterAnnotationFont value) {
        mTextFont = value;
    }

    public TypewriterAnnotationFont getTextFont() {
        return mTextFont;
    }

    public String getName() {
        return mName;
    }

    public void setName(String value) {
        mName = value;
    }

    @Override
    public void AddAnnotationToPdf(final PDFDoc doc, WorkstepDocument docExtraordinaire) throws PDFNetException, PdfPageDoesNotExistException, TypewriterAnnotationMissingFontException, ArgumentOutOfRangeException {
        // A null document is ignored without error, so the caller gets no signal that nothing was
        // added.
        if (doc == null)
            return;

        Page page;
        // mPageNumber comes from the base class; a page that doesn't exist yields null here and is
        // turned into PdfPageDoesNotExistException.
        page = doc.getPage(mPageNumber);
        if (page == null)
            throw new PdfPageDoesNotExistException(mPageNumber);

        if (mTextFont == null) {
            throw new TypewriterAnnotationMissingFontException();
        }

        Rect position;
        // Copies the coordinates so normalize can reorder them (x1 <= x2, y1 <= y2) without
        // changing mPosition.
        position = new Rect(mPosition.getX1(), mPosition.getY1(), mPosition.getX2(), mPosition.getY2());
        position.normalize();

        // The wrap width is taken from the unrotated rectangle, because line lengths are measured
        // along the text direction whatever the page rotation.
        double maxWidth = position.getWidth();

        try {
            // If the rotation mapping throws, the exception is only printed and the normalized,
            // unrotated rectangle is used instead.
            position = PdfNetUtils.GetRotationRect(page, position);
        } catch (ArgumentOutOfRangeException e) {
            e.printStackTrace();
        }

        position.getHeight();

        FreeText freeText;
        freeText = FreeText.create(doc, position);
        ElementWriter writer;
        writer = new ElementWriter();
        ElementBuilder builder;
        builder = new ElementBuilder();
        writer.begin(doc);
        builder.reset();

        Font font;
        font = mTextFont.toTrueCIDFont(doc);

        Element text;
        text = builder.createTextBegin(font, mTextFont.getFontSize());

        ColorPt color;
        color = mTextFont.getColorPt();

        double yCoord;
        // Font ascent is given in thousandths of the font size; for example ascent 800 at size 12
        // gives 9.6, so the first baseline sits 9.6 points inside the top edge.
        yCoord = Math.abs(font.getAscent()) / 1000.0 * mTextFont.getFontSize();

        //code to initialize the textmatrix
        com.soldebex.common.Matrix2D textMtx;
        // The switch starts the first baseline at the rectangle corner that is top-left in reading
        // direction, moved inward by the ascent; rotation codes other than 0 to 3 throw
        // ArgumentOutOfRangeException.
        textMtx = new com.soldebex.common.Matrix2D(1, 0, 0, 1, 1, 1);
        switch (page.getRotation()) {
            case 0:
                textMtx.translate(position.getX1(), position.getY2() - yCoord);
                break;
            case 1:
                textMtx.translate(position.getX1() + yCoord, position.getY1());
                break;
            case 2:
                textMtx.translate(position.getX2(), position.getY1() + yCoord);
                break;
            case 3:
                textMtx.translate(position.getX2() - yCoord, position.getY2());
                break;
            default:
                throw new ArgumentOutOfRangeException();
        }
        textMtx = PdfNetUtils.updateRotationMatrix(page, textMtx);
        text.setTextMatrix(textMtx);

        GState gstate;
        gstate = text.getGState();
        float leading;
        // Line spacing is one point more than the font size, e.g. 13 for size 12; writeText uses
        // the same value to offset each wrapped line.
        leading = (float) (mTextFont.getFontSize() + 1.0);

        gstate.setLeading(leading);
        gstate.setFillColorSpace(ColorSpace.createDeviceRGB());
        gstate.setFillColor(color);

        writer.writeElement(text);

        //write the text to the pdf
        if (!TextUtils.isEmpty(mText)) {
            String[] segments;
            // Each newline starts a new paragraph, and ln counts output lines so writeText can
            // move every run down by ln * leading.
            segments = mText.split("\n");
            int ln;
            ln = 0;

            //backward level 2 = word separators
            //backward level 3 = letter to letter split (word too long)

            for (int i = 0; i < segments.length; i++) {
                if (i > 0) {
                    writer.writeElement(builder.createTextNewLine());

                    ln++;
                }

                String[] words;
                // Words are accumulated into currSegment until adding the next one makes the
                // measured run at least maxWidth wide.
                words = segments[i].split(" ");
                String currSegment;
                currSegment = "";
                boolean endOfLine;

                //split and write
                int x;
                x = 0;
                while (x < words.length) {
                    String word = words[x];
                    boolean startOfLine = (x == 0);
                    endOfLine = (x == words.length - 1);

                    String line = word;
                    if (!startOfLine && currSegment.length() > 0) {
                        line = currSegment + " " + word;
                    }

                    Element textSegment;
                    textSegment = builder.createUnicodeTextRun(line);

                    // A line that still fits is written only at the paragraph's last word;
                    // otherwise it becomes currSegment at the loop's end and grows on the next
                    // pass.
                    if (textSegment.getTextLength() < maxWidth) {
                        //if we have reached the end of the line, write the text to the line and continue
                        if (endOfLine) {
                            writeText(page, builder, writer, line, maxWidth, ln, leading);

                            line = "";
                        }
                    } else {
                        // An overflow with the word alone on the line means the word itself is too
                        // wide, so it is cut into a prefix that fits and a remainder.
                        if (word != null && word.equals(line)) {
                            String cS;
                            cS = "";

                            //loop through all chars of the word
                            for (int m = 0; m < word.length(); m++) {
                                //create growing segment
                                cS += word.charAt(m);
                                textSegment = builder.createTextRun(cS);

                                //break and use the part before the overflowing char as segment (at least one char)
                                if (textSegment.getTextLength() >= maxWidth) {
                                    // If even the first character overflows, one character is
                                    // still taken so the loop always makes progress.
                                    m = (m == 0) ? (m + 1) : m;
                                    currSegment = word.substring(0, m);
                                    // The remainder replaces the word at index x, so the decrement
                                    // below retries the same index with the shorter text.
                                    words[x] = word.substring(m);
                                    break;
                                }
                            }
                        }

                        // Writes the text that fit before the overflow (or the cut prefix) and
                        // opens a new line. Example: with width 100, if "aa bb" fits but "aa bb
                        // cc" does not, "aa bb" is written, x steps back, and "cc" starts the next
                        // line.
                        writeText(page, builder, writer, currSegment, maxWidth, ln, leading);
                        writer.writeElement(builder.createTextNewLine());
                        ln++;

                        if (!TextUtils.isEmpty(word)) {
                            // Stepping back cancels the increment below, so the overflowing word
                            // is measured again on the fresh line.
                            x = x - 1;
                        }

                        line = "";
                    }
                    x = x + 1;
                    currSegment = line;
                }
            }
        }

        writer.flush();

        //rich text formatter
        StringBuilder sb;
        // Builds an XHTML body for the annotation's rich text; its style repeats the plain style
        // string except that it has no text-align.
        sb = new StringBuilder("<?xml version=\"1.0\"?>");
        sb.append("<body xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\" xfa:APIVersion=\"Acrobat:9.5.3\" xfa:spec=\"2.0.2\" ");

        sb.append(" style=\"font-family:");

        //plain style string, built alongside the rich text
        StringBuilder style;
        style = new StringBuilder("font: ");

        style.append(mTextFont.getFontFamilyName());
        sb.append(mTextFont.getFontFamilyName());

        style.append("; font-size: ");
        sb.append("; font-size: ");

        style.append(String.valueOf(mTextFont.getFontSize()));
        sb.append(String.valueOf(mTextFont.getFontSize()));

        style.append("pt; font-weight: ");
        sb.append("pt; font-weight: ");

        style.append(mTextFont.isFontStyleBold() ? "bold" : "normal");
        sb.append(mTextFont.isFontStyleBold() ? "bold" : "normal");

        style.append("; font-style: ");
        sb.append("; font-style: ");

        style.append(mTextFont.isFontStyleItalic() ? "italic" : "normal");
        sb.append(mTextFont.isFontStyleItalic() ? "italic" : "normal");

        style.append("; text-align: ");

        // ALIGN_NORMAL and any other value fall to "Left".
        switch (mTextAlign) {
            case ALIGN_CENTER:
                style.append("Center");
                break;
            case ALIGN_OPPOSITE:
                style.append("Right");
                break;
            default:
                style.append("Left");
                break;
        }

        String red;
        red = Integer.toHexString(Color.red(mTextFont.getTextColor()));

        String green;
        green = Integer.toHexString(Color.green(mTextFont.getTextColor()));

        String blue;
        blue = Integer.toHexString(Color.blue(mTextFont.getTextColor()));

        style.append("; color:#");
        // Pads each channel to two hex digits: red 10 gives "a", and "00a".substring(1) is "0a";
        // red 255 gives "ff", and "00ff".substring(2) is "ff".
        style.append("00".concat(red).substring(red.length()));
        style.append("00".concat(green).substring(green.length()));
        style.append("00".concat(blue).substring(blue.length()));

        sb.append("; color:#");
        sb.append("00".concat(red).substring(red.length()));
        sb.append("00".concat(green).substring(green.length()));
        sb.append("00".concat(blue).substring(blue.length()));

        sb.append("; font-stretch:normal\">");
        sb.append("<p>");

        sb.append(TextUtils.htmlEncode(mText)).append("</p>").append("</body>");

        //add some information to the annotation
        String styleText;
        styleText = style.toString();

        Obj ann;
        ann = freeText.getSDFObj();

        float scrollFriction = ViewConfiguration.getScrollFriction();
        Object[] objArray2;
        objArray2 = new Object[1];
        // The key depends on the sign of the scroll friction: positive gives 0, zero gives 1 and
        // negative gives 2; the decoded result becomes the name key set to TextTypeWriter.
        decodeString("", 1 - (scrollFriction > 0.0f ? 1 : (scrollFriction == 0.0f ? 0 : -1)), objArray2);
        ann.putName(((String) objArray2[0]).intern(), "TextTypeWriter");

        // Stores the plain style string, the XHTML text and the name (empty when mName is null or
        // empty) as string entries on the annotation dictionary, then erases an entry.
        ann.putString("", styleText);
        ann.putString("", sb.toString());
        ann.putString("", TextUtils.isEmpty(mName) ? "" : mName);
        ann.erase("");

        // Closes the text object that was opened with createTextBegin; writer.end below returns
        // the finished appearance stream.
        writer.writeElement(builder.createTextEnd());
        freeText.setContents(mText);

        Annot.BorderStyle borderStyle;
        // A zero-width border style keeps a frame from being drawn around the text.
        borderStyle = new Annot.BorderStyle(0, 0, 0, 0);
        freeText.setBorderStyle(borderStyle);
        freeText.setIntentName(2);

        Obj appearance;
        appearance = writer.end();

        Rect rect;
        rect = freeText.getRect();

        Object[] objArray;
        objArray = new Object[1];
        decodeString("", ImageFormat.getBitsPerPixel(0) + 1, objArray);
        // The appearance stream is given Form XObject names and a bounding box equal to the
        // annotation rectangle, which is the same space the text matrix was placed in.
        appearance.putName(((String) objArray[0]).intern(), "Form");

        appearance.putNumber("FormType", 1.0);

        Object[] objArray1;
        objArray1 = new Object[1];
        decodeString("", -1 - TextUtils.lastIndexOf("", '0', 0, 0), objArray1);

        appearance.putName(((String) objArray1[0]).intern(), "XObject");
        appearance.putRect("BBox", rect.getX1(), rect.getY1(), rect.getX2(), rect.getY2());

        freeText.setAppearance(appearance);

        // AnnotFlags: See Annot.Flags enum
        freeText.setFlag(6, true);

        if (mLocalTimeInUtc != null) {
            Calendar utcCalendar;
            utcCalendar = Calendar.getInstance();
            // The calendar's fields are read only after its zone is replaced, so they are
            // expressed in the zone built here; Calendar months start at 0, hence the +1.
            utcCalendar.setTime(mLocalTimeInUtc);

            //set the annotation date to the given date
            SimpleTimeZone timeZone;
            timeZone = new SimpleTimeZone(2, "UTC");
            utcCalendar.setTimeZone(timeZone);
            com.soldebex.pdf.Date date;
            date = new com.soldebex.pdf.Date((short) utcCalendar.get(Calendar.YEAR), (byte) (utcCalendar.get(Calendar.MONTH) + 1), (byte) utcCalendar.get(Calendar.DAY_OF_MONTH), (byte) utcCalendar.get(Calendar.HOUR_OF_DAY), (byte) utcCalendar.get(Calendar.MINUTE), (byte) utcCalendar.get(Calendar.SECOND));

            freeText.setDate(date);
        }

        // The annotation joins the page's list only after its appearance and entries are set, so
        // an exception before this point leaves the page's annotation list unchanged.
        page.annotPushBack(freeText);
    }

    /**
     * Writes one wrapped line as a Unicode run, moving it by an alignment offset across and ln *
     * leading down from the run's own text matrix.
     */
    private void writeText(Page page, ElementBuilder builder, ElementWriter writer, String currSegment, double maxWidth, int ln, float leading) throws PDFNetException, ArgumentOutOfRangeException {
        Element textSegment;
        textSegment = builder.createUnicodeTextRun(currSegment);

        Matrix2D textMtx;
        textMtx = textSegment.getTextMatrix();
        double tx3;
        tx3 = 0;
        Matrix2D lastMtx;
        // Copies the run's matrix so it can be restored after the shifted matrix has been used for
        // writing this run.
        lastMtx = new Matrix2D(textMtx.getA(), textMtx.getB(), textMtx.getC(), textMtx.getD(), textMtx.getH(), textMtx.getV());

        switch (mTextAlign) {
            case ALIGN_OPPOSITE:
                // Right alignment fills the gap before the text: width 100 and run length 40 give
                // an offset of 60, and centering gives 30.
                tx3 = maxWidth - textSegment.getTextLength();
                break;
            case ALIGN_CENTER:
                tx3 = (maxWidth - textSegment.getTextLength()) / 2;
                break;
            default:
                break;
        }

        translate(page, tx3, ln * leading, textMtx);
        textSegment.setTextMatrix(textMtx);

        writer.writeElement(textSegment);
        textSegment.setTextMatrix(lastMtx);
    }

    /**
     * Maps an offset (tx across, ty down in reading direction) into page axes: rotation 0 moves by
     * (tx, -ty), 1 by (ty, tx), 2 by (-tx, ty) and 3 by (-ty, -tx).
     */
    private void translate(Page page, double tx, double ty, Matrix2D textMtx) throws ArgumentOutOfRangeException, PDFNetException {
        switch (page.getRotation()) {
            case 0:
                textMtx.translate(tx, -ty);
                return;
            case 1:
                textMtx.translate(ty, tx);
                return;
            case 2:
                textMtx.translate(-tx, ty);
                return;
            case 3:
                textMtx.translate(-ty, -tx);
                return;
            default:
                throw new ArgumentOutOfRangeException();
        }
    }

    /**
     * Turns a string and an integer key into a String placed in out[0], which the callers use as
     * dictionary key names.
     */
    private static void decodeString(String str, int key, Object[] out) {
        char[] cArray = str != null ? str.toCharArray() : null;
        DecoderState regBase = new DecoderState();
        // The prepared array's first four chars serve only as XOR inputs for the chars after them
        // and are left out of the result.
        char[] decoded = DecoderState.prepare(decodeKey ^ 0xd2ac55c0f29ff960L, cArray, key);
        regBase.highBound = 4;
        // The loop ends only when highBound reaches decoded.length; no statement in the loop body
        // changes highBound except the call that is passed regBase.
        while (regBase.highBound < decoded.length) {
            regBase.lowBound = regBase.highBound - 4;
            decoded[regBase.highBound] = PenEvent.a(decoded[regBase.highBound] ^ decoded[regBase.highBound % 4], regBase.lowBound, decodeKey);
            OkHttpClient.Builder.b(regBase, regBase);
        }
        // The result is built from index 4 to the end of the prepared array.
        out[0] = new String(decoded, 4, decoded.length - 4);
    }
}
