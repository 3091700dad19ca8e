/*
 * Parses a DER-encoded name. The constructor reads the outer header, then readAttributes calls
 * readAttribute once per attribute. Each call compares the attribute's type bytes with four
 * DerConstants entries and keeps the string value in firstComponent, secondComponent,
 * lastComponent or the next slot of components; attributes of any other type are skipped whole.
 * length records the bytes consumed from the start offset. buildString then joins the stored
 * values, each after a decoded label and separated by commas, into encoded.
 */
package security.x509;

public final class DistinguishedName {
    /**
     * Number of filled slots in components, and also the index where the next repeated value is
     * stored.
     */
    public int componentCount;
    public byte[] secondComponent;
    public byte[] lastComponent;
    /**
     * Slots for the repeated attribute type. readAttribute throws as soon as the count reaches 10,
     * so a name parses only with at most nine of them.
     */
    public byte[][] components;
    /**
     * Joined text form produced by buildString, turned into bytes with the platform default
     * charset.
     */
    public byte[] encoded;
    public byte[] firstComponent;
    /**
     * Bytes from the constructor's start offset through the last attribute that was read,
     * including the outer header.
     */
    public int length;

    public DerReader reader = new DerReader();

    public DistinguishedName(byte[] data, int start) throws CertificateException {
        this.encoded = null;
        this.firstComponent = null;
        this.components = new byte[10][];
        this.secondComponent = null;
        this.lastComponent = null;
        this.componentCount = 0;
        TlvHeader tlvHeader = this.reader.readHeader(data, start);
        int contentLength = tlvHeader.contentLength;
        // The outer contentLength becomes the limit for the attribute loop, and position is where
        // the first attribute begins.
        int position = start + tlvHeader.headerLength;
        int componentsLength = readAttributes(data, position, contentLength);
        // For example, start 10 with a 2-byte header gives position 12; if the attributes take 40
        // bytes, length is 52 - 10 = 42.
        setLength((componentsLength + position) - start);
        buildString();
    }

    public int getLength() {
        return this.length;
    }

    /**
     * Returns the bytes consumed measured from start. For a recognised type this is the end of the
     * value string, and for any other type it is the whole attribute.
     */
    public int readAttribute(byte[] data, int start) throws CertificateException {
        TlvHeader tlvHeader = this.reader.readSequence(data, start);
        int position = start + tlvHeader.headerLength;
        // Full size of this attribute's SEQUENCE, header included; it is returned as is when the
        // type matches none of the constants.
        int contentLength = tlvHeader.contentLength + tlvHeader.headerLength;
        // Steps over the header of the first inner element, so position2 points where the type
        // bytes are compared.
        int position2 = position + this.reader.readHeader(data, position).headerLength;
        if (this.reader.compareBytes(DerConstants.LAST_COMPONENT_TYPE, 0, data, position2, DerConstants.LAST_COMPONENT_TYPE.length) == 0) {
            int position3 = position2 + DerConstants.LAST_COMPONENT_TYPE.length;
            this.lastComponent = readString(data, position3);
            // The +2 covers the one-byte tag and one-byte length that readString reads before the
            // value. For example, position3 = 20 with a 5-byte value ends at 27 and returns 27 -
            // start.
            return (this.lastComponent.length + position3 + 2) - start;
        } else if (this.reader.compareBytes(DerConstants.SECOND_COMPONENT_TYPE, 0, data, position2, DerConstants.SECOND_COMPONENT_TYPE.length) == 0) {
            int position4 = position2 + DerConstants.SECOND_COMPONENT_TYPE.length;
            this.secondComponent = readString(data, position4);
            return (this.secondComponent.length + position4 + 2) - start;
        } else if (this.reader.compareBytes(DerConstants.REPEATED_COMPONENT_TYPE, 0, data, position2, DerConstants.REPEATED_COMPONENT_TYPE.length) == 0) {
            int position5 = position2 + DerConstants.REPEATED_COMPONENT_TYPE.length;
            // Stores first and counts afterwards, so the tenth value is written to index 9 before
            // the limit check throws.
            this.components[this.componentCount] = readString(data, position5);
            int position6 = position5 + this.components[this.componentCount].length + 2;
            this.componentCount++;
            if (this.componentCount >= 10) {
                throw new CertificateException(CertMessages.decodeString(""));
            }
            return position6 - start;
        } else if (this.reader.compareBytes(DerConstants.FIRST_COMPONENT_TYPE, 0, data, position2, DerConstants.FIRST_COMPONENT_TYPE.length) != 0) {
            // Unknown attribute type: the whole attribute is skipped without storing anything.
            return contentLength;
        } else {
            int position7 = position2 + DerConstants.FIRST_COMPONENT_TYPE.length;
            this.firstComponent = readString(data, position7);
            return (this.firstComponent.length + position7 + 2) - start;
        }
    }

    /**
     * The do-while reads at least one attribute even when len is 0. The loop stops once the
     * running total reaches len, or if it ever becomes negative.
     */
    public int readAttributes(byte[] data, int start, int len) throws CertificateException {
        int bytesRead = 0;
        do {
            bytesRead += readAttribute(data, start + bytesRead);
        } while (bytesRead < len && bytesRead >= 0);
        return bytesRead;
    }

    /**
     * Order is first, then each repeated value, then second, then last. A field that was never set
     * goes through StringBuffer.append(String) as null, which appends the text "null".
     */
    public void buildString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(CertMessages.decodeString(""));
        buffer.append(this.firstComponent == null ? null : new String(this.firstComponent));
        buffer.append(',');
        for (int i = 0; i < this.componentCount; i++) {
            buffer.append(DerReader.decodeString(""));
            buffer.append(this.components[i] == null ? null : new String(this.components[i]));
            buffer.append(',');
        }
        buffer.append(CertMessages.decodeString(""));
        buffer.append(this.secondComponent == null ? null : new String(this.secondComponent));
        buffer.append(',');
        buffer.append(DerReader.decodeString(""));
        buffer.append(this.lastComponent == null ? null : new String(this.lastComponent));
        this.encoded = buffer.toString().getBytes();
    }

    public void setLength(int len) {
        this.length = len;
    }

    /**
     * Only tags 19 and 12 are accepted. The length byte is read signed, so values above 127 come
     * out negative and are rejected, which limits strings to short-form lengths from 0 to 127 that
     * must also fit inside data.
     */
    public byte[] readString(byte[] data, int start) throws CertificateException {
        byte tag = data[start];
        if ((tag != 19 && tag != 12) || start + 1 >= data.length) {
            throw new CertificateException(DerReader.decodeString(""));
        }
        int strLen = data[start + 1];
        if (strLen < 0 || strLen > data.length - start - 2) {
            throw new CertificateException(DerReader.decodeString(""));
        }
        byte[] result = new byte[strLen];
        System.arraycopy(data, start + 2, result, 0, strLen);
        return result;
    }
}
