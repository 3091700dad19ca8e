/*
 * Parses an RSA public key from DER bytes. parseKey first requires the outer header plus its
 * content to span the whole array, then reads the modulus and then the exponent with
 * readComponent. readComponent leaves its word count in wordCount and its consumed length in
 * parsedLength, and parseKey copies these right after each call, because the next call overwrites
 * them.
 */
package security.x509;

import app.prefs.Flags;

public final class RsaPublicKey {
    /**
     * Word count of the modulus, taken from wordCount right after the modulus is read.
     */
    public int modulusWords;
    public int wordCount;
    public int exponentWords;
    public int[] modulus;
    public int[] exponent;

    /**
     * Offset from a component's start that parseKey adds to reach the next component.
     */
    public int parsedLength;

    public RsaPublicKey(byte[] derEncoded) throws CertificateException {
        parseKey(derEncoded);
    }

    public void parseKey(byte[] data) throws CertificateException {
        DerReader reader = new DerReader();
        if (data != null) {
            TlvHeader tlvHeader = reader.readHeader(data, 0);
            int headerLength = tlvHeader.headerLength;
            // Any trailing or missing bytes beyond the outer element cause a rejection rather than
            // a partial parse.
            if (headerLength + tlvHeader.contentLength == data.length) {
                this.modulus = readComponent(data, headerLength);
                this.modulusWords = this.wordCount;

                // The exponent is read at the offset left in parsedLength by the modulus read, so
                // the two reads must happen in this order.
                this.exponent = readComponent(data, headerLength + this.parsedLength);
                this.exponentWords = this.wordCount;
            } else {
                throw new CertificateException(Flags.unscramble(""));
            }
        } else {
            throw new CertificateException(CertMessages.decodeString(""));
        }
    }

    // Reads a DER integer, skipping leading zero bytes, into little-endian words
    public int[] readComponent(byte[] data, int start) throws CertificateException {
        DerReader reader = new DerReader();
        TlvHeader integerHeader = reader.readInteger(data, start);
        int headerTotal = integerHeader.headerLength + start;

        int skipBytes = 0;
        // Leading zero bytes, such as the sign byte DER adds when the top bit is set, are not
        // counted toward the word size.
        while (skipBytes < integerHeader.content.length && integerHeader.content[skipBytes] == 0) {
            skipBytes++;
        }

        int contentPayload = integerHeader.contentLength - skipBytes;
        // For example, 129 content bytes with one leading zero leave 128 bytes, which gives (128 +
        // 3) / 4 = 32 words. More than 64 words (over 256 bytes) is rejected.
        int requiredWords = (contentPayload + 3) / 4;
        this.wordCount = requiredWords;

        if (requiredWords > 64) {
            throw new CertificateException(CertMessages.decodeString("") + requiredWords);
        }

        // Works out to the headerLength that readInteger reports; parseKey uses it as the step to
        // the next component.
        this.parsedLength = headerTotal - start;
        return RsaVerifier.toWordsOffset(integerHeader.content, skipBytes);
    }
}
