package org.jvnet.mimepull;

import java.io.UnsupportedEncodingException;

/**
 * Reads ISO-8859-1 lines from the parser's buffer starting at pos, accepting LF or CRLF endings.
 */
final class LineReader {
    private MIMEParser parser;
    private int pos;
    

    LineReader(final MIMEParser parser) {
        this.parser = parser;
    }

    public String readLine() throws UnsupportedEncodingException {
        int posEnd = 0;
        int nreads = 0;
        //dump a line
        //pos defines the line start
        //posEnd defines the line length, nreads the length of the CRLF or LF
        while (pos + posEnd < this.parser.len) {
            if (this.parser.buf[pos + posEnd] == '\n') {
                //line ended with LF
                nreads = 1;
                break;
            } else if (pos + posEnd + 1 == this.parser.len) {
                // At the last buffered byte more data is requested. If len has not grown, the
                // stream has ended and null is returned.
                this.parser.doubleBuf();
            }

            if (pos + posEnd + 1 >= this.parser.len) {
                assert this.parser.eof;
                //we are at the end of stream, we dont find anything
                return null;
            }

            if (this.parser.buf[pos + posEnd] == '\r') {
                if (this.parser.buf[pos + posEnd + 1] == '\n') {
                    //found CRLF
                    nreads = 2;
                    break;
                }
            }
            posEnd ++;
        }
        // An empty line returns null after adjustBuf is told to skip past its line ending. For
        // "\r\n" at pos 0 the call is adjustBuf(2, len - 2).
        if (posEnd == 0) {
            this.parser.adjustBuf(pos + nreads, this.parser.len - pos- nreads);
            return null;
        } else {

            final String ret = new String(this.parser.buf, pos, posEnd, "ISO8859-1");
            // Skips the text and its ending. "ab\r\n" at pos 0 returns "ab" and leaves pos at 4.
            pos += posEnd + nreads;
            return ret;
        }

    }
}
