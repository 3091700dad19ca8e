/*
 * Parses a DER X.509 certificate in its constructor. parseCertificate skips the outer header,
 * reads the to-be-signed part field by field in a fixed order, skips the outer signature
 * algorithm, and reads the signature. Each reader gets the current offset and returns the bytes it
 * consumed, so the caller adds that to move on. Results go into public fields: names as
 * DistinguishedName objects plus raw byte copies, validity times reformatted by formatUtcTime, and
 * optional trailing tagged fields through readExtensions. One shared DerReader does all the
 * low-level decoding.
 */
package security.x509;

public class X509Certificate {

    /**
     * Version number counted from 1: set to 1 when the field is absent, otherwise to the encoded
     * value plus 1.
     */
    public int version;
    public byte[] serialContent = null;
    public int serialValue;
    /**
     * Raw bytes copied from the start of the serial element, covering as many bytes as
     * readInteger's headerLength reports.
     */
    public byte[] serialNumber = null;
    public String algorithmName = "";
    public DistinguishedName issuerName = null;
    public DistinguishedName subjectName = null;
    /**
     * Exact DER bytes of the issuer name, the same span that DistinguishedName consumed.
     */
    public byte[] issuerBytes = null;
    public byte[] subjectBytes = null;
    /**
     * Validity times in the form produced by formatUtcTime, not the raw UTCTime content.
     */
    public byte[] notBefore = null;
    public byte[] notAfter = null;

    /**
     * Content of the element that follows the public key algorithm; X509CertificateWithKey parses
     * it as an RSA key.
     */
    public byte[] publicKeyBytes = null;
    public byte[] issuerUniqueId = null;
    public byte[] subjectUniqueId = null;
    public Extensions extensions = null;
    public byte[] signatureBytes = null;

    public DerReader reader = new DerReader();

    // Decodes a string scrambled with a per-character XOR
    public static String decodeString(Object obj) {
        String input = (String) obj;
        int length = input.length();
        char[] chars = new char[length];
        int i = length - 1;
        while (i >= 0) {
            char c1 = input.charAt(i);
            int p2 = i - 1;
            // Keys alternate from the end: the last character uses 123 and the one before it uses
            // 3.
            chars[i] = (char) (c1 ^ 123);
            if (p2 < 0) {
                break;
            }
            i -= 2;
            char c2 = input.charAt(p2);
            chars[p2] = (char) (c2 ^ 3);
        }
        return new String(chars);
    }

    public X509Certificate(byte[] data) throws CertificateException {
        parseCertificate(data);
    }

    /**
     * Keeps both the parsed name and a copy of its exact encoded bytes, and returns the bytes
     * consumed.
     */
    public int readSubject(byte[] data, int start) throws CertificateException {
        this.subjectName = new DistinguishedName(data, start);
        int length = this.subjectName.getLength();
        this.subjectBytes = new byte[length];
        System.arraycopy(data, start, this.subjectBytes, 0, length);
        return this.subjectName.getLength();
    }

    public int readIssuer(byte[] data, int start) throws CertificateException {
        this.issuerName = new DistinguishedName(data, start);
        int length = this.issuerName.getLength();
        this.issuerBytes = new byte[length];
        System.arraycopy(data, start, this.issuerBytes, 0, length);
        return this.issuerName.getLength();
    }

    public int readPublicKey(byte[] data, int start) throws CertificateException {
        int position = this.reader.readHeader(data, start).headerLength + start;
        // The algorithm bytes must match PUBLIC_KEY_ALGORITHM exactly; any other key type throws.
        if (this.reader.compareBytes(DerConstants.PUBLIC_KEY_ALGORITHM, 0, data, position, DerConstants.PUBLIC_KEY_ALGORITHM.length) != 0) {
            throw new CertificateException(decodeString(""));
        }
        int position2 = position + DerConstants.PUBLIC_KEY_ALGORITHM.length;
        TlvHeader tlvHeader = this.reader.readPrimitive(data, position2);
        this.publicKeyBytes = new byte[tlvHeader.contentLength];
        System.arraycopy(tlvHeader.content, 0, this.publicKeyBytes, 0, tlvHeader.contentLength);
        // The count ends at position2 plus the headerLength that readPrimitive reports for the key
        // element.
        return (tlvHeader.headerLength + position2) - start;
    }

    public int readSignature(byte[] data, int start) throws CertificateException {
        TlvHeader tlvHeader = this.reader.readPrimitive(data, start);
        this.signatureBytes = new byte[tlvHeader.contentLength];
        System.arraycopy(tlvHeader.content, 0, this.signatureBytes, 0, tlvHeader.contentLength);
        // The value works out to readPrimitive's headerLength; parseCertificate does not use it.
        return (tlvHeader.headerLength + start) - start;
    }

    public int readTbsCertificate(byte[] data, int start) throws CertificateException {
        TlvHeader tlvHeader = this.reader.readHeader(data, start);
        int headerLength = start + tlvHeader.headerLength;
        int contentLength = tlvHeader.contentLength;
        // Fields must come in this order, because each position depends on the length the previous
        // reader returned.
        int position = headerLength + readVersion(data, headerLength);
        int position2 = position + readSerialNumber(data, position);
        int position3 = position2 + readSignatureAlgorithm(data, position2);
        int position4 = position3 + readIssuer(data, position3);
        int position5 = position4 + readValidity(data, position4);
        int position6 = position5 + readSubject(data, position5);
        int position7 = position6 + readPublicKey(data, position6);
        // Up to three optional tagged fields are read, each only while the bytes consumed from
        // start are still below the TBS content length.
        if (position7 - start < contentLength) {
            position7 += readExtensions(data, position7);
        }
        if (position7 - start < contentLength) {
            position7 += readExtensions(data, position7);
        }
        if (position7 - start < contentLength) {
            position7 += readExtensions(data, position7);
        }
        return position7 - start;
    }

    public int readSubjectUniqueId(byte[] data, int start) throws CertificateException {
        TlvHeader tlvHeader = this.reader.readPrimitive(data, start);
        this.subjectUniqueId = new byte[tlvHeader.contentLength];
        System.arraycopy(tlvHeader.content, 0, this.subjectUniqueId, 0, tlvHeader.contentLength);
        return (tlvHeader.headerLength + start) - start;
    }

    public int readIssuerUniqueId(byte[] data, int start) throws CertificateException {
        TlvHeader tlvHeader = this.reader.readPrimitive(data, start);
        this.issuerUniqueId = new byte[tlvHeader.contentLength];
        System.arraycopy(tlvHeader.content, 0, this.issuerUniqueId, 0, tlvHeader.contentLength);
        return (tlvHeader.headerLength + start) - start;
    }

    public int readValidity(byte[] data, int start) throws CertificateException {
        int position = this.reader.readHeader(data, start).headerLength + start;
        this.notBefore = formatUtcTime(readUtcTime(data, position));
        // Each step adds 2 for the one-byte tag and one-byte length in front of the time, and
        // advances by the length of the formatted value.
        int position2 = position + this.notBefore.length + 2;
        this.notAfter = formatUtcTime(readUtcTime(data, position2));
        return (position2 + this.notAfter.length + 2) - start;
    }

    public void parseCertificate(byte[] data) throws CertificateException {
        int position = this.reader.readHeader(data, 0).headerLength;
        // The outer signature algorithm lies between the TBS part and the signature, so it is
        // skipped before the signature is read.
        int position2 = position + readTbsCertificate(data, position);
        readSignature(data, position2 + skipSignatureAlgorithm(data, position2));
    }

    // Shifts the time nine hours ahead, carrying over into the day, month and year
    public final byte[] formatUtcTime(byte[] utcBytes) {
        boolean nextDay;
        int daysInMonth;
        String year;
        String minute;
        String sec;
        String gmtHour;
        String utcTimeStr = new String(utcBytes);
        // Reads the first 12 characters as YYMMDDhhmmss; the year has two digits and anything
        // after the seconds is ignored.
        int yearInt = Integer.parseInt("" + utcTimeStr.substring(0, 2));
        int monthInt = Integer.parseInt(utcTimeStr.substring(2, 4));
        int dayInt = Integer.parseInt(utcTimeStr.substring(4, 6));
        int hourInt = Integer.parseInt(utcTimeStr.substring(6, 8));
        int minuteInt = Integer.parseInt(utcTimeStr.substring(8, 10));
        int secondInt = Integer.parseInt(utcTimeStr.substring(10, 12));
        // When the shifted hour wraps past midnight, hourInt is lowered by 24 so that hourInt + 9
        // later gives the wrapped hour. For example, 20 becomes -4, it is printed as 5, and the
        // day moves forward.
        if (hourInt + 9 >= 24) {
            hourInt -= 24;
            nextDay = true;
        } else {
            nextDay = false;
        }
        if (monthInt != 1 && monthInt != 3 && monthInt != 5 && monthInt != 7 && monthInt != 8 && monthInt != 10 && monthInt != 12) {
            if (monthInt == 2) {
                // Leap rule on the two-digit year: 00 gives 29 days, 24 gives 29 and 23 gives 28.
                if (yearInt % 4 == 0 && yearInt % 100 == 0 && yearInt % 400 == 0) {
                    daysInMonth = 29;
                } else if (yearInt % 4 == 0 && yearInt % 100 == 0) {
                    daysInMonth = 28;
                } else {
                    daysInMonth = yearInt % 4 != 0 ? 28 : 29;
                }
            } else {
                daysInMonth = 30;
            }
        } else {
            daysInMonth = 31;
        }
        int dayPlus = dayInt + (nextDay ? 1 : 0);
        // Carries at most one day into the next month. For example, day 31 of a 31-day month
        // becomes day 1, and month 13 then becomes January of the next year.
        if (dayPlus - daysInMonth > 0) {
            dayPlus -= daysInMonth;
            monthInt++;
        }
        if (monthInt - 12 > 0) {
            monthInt = 1;
            yearInt++;
        }
        String yearStr = Integer.toString(yearInt % 100);
        if (yearStr.length() == 1) {
            year = "" + yearStr;
        } else {
            year = yearStr;
        }
        String monthStr = Integer.toString(monthInt);
        if (monthStr.length() == 1) {
            monthStr = "" + monthStr;
        }
        String dayStr = Integer.toString(dayPlus);
        if (dayStr.length() == 1) {
            dayStr = "" + dayStr;
        }
        // Adding 9 here applies the shift; this stays in range because hourInt was already lowered
        // by 24 when the shift wraps.
        String utcHourStr = Integer.toString(hourInt + 9);
        if (utcHourStr.length() == 1) {
            gmtHour = "" + utcHourStr;
        } else {
            gmtHour = utcHourStr;
        }
        String minuteStr = Integer.toString(minuteInt);
        if (minuteStr.length() == 1) {
            minute = "" + minuteStr;
        } else {
            minute = minuteStr;
        }
        String secondStr = Integer.toString(secondInt);
        if (secondStr.length() == 1) {
            sec = "" + secondStr;
        } else {
            sec = secondStr;
        }
        // Joins year, month, day, hour, minute and second and ends with 'Z', using the platform
        // default charset.
        return (year + monthStr + dayStr + gmtHour + minute + sec + 'Z').getBytes();
    }

    public byte[] readUtcTime(byte[] data, int start) throws CertificateException {
        // Tag 23 is the ASN.1 UTCTime tag. The signed length byte limits the content to 0 to 127
        // bytes, and it must fit within data.
        if (data[start] != 23 || start + 1 >= data.length) {
            throw new CertificateException(TlvMessages.decodeString(""));
        }
        int timeLength = data[start + 1];
        if (timeLength < 0 || timeLength > data.length - start - 2) {
            throw new CertificateException(TlvMessages.decodeString(""));
        }
        byte[] content = new byte[timeLength];
        System.arraycopy(data, start + 2, content, 0, content.length);
        return content;
    }

    /**
     * The tag number picks the field: 1 is the issuer unique ID, 2 the subject unique ID and 3 the
     * extensions, which Extensions parses. Any other number throws. The return adds the tag header
     * to the bytes the field consumed.
     */
    public int readExtensions(byte[] data, int start) throws CertificateException {
        TlvHeader tlvHeader = this.reader.readTag(data, start);
        int contentLength;
        int tagNumber = tlvHeader.tagNumber;
        int position = start + tlvHeader.headerLength;
        if (tagNumber == 1) {
            contentLength = readIssuerUniqueId(data, position);
        } else if (tagNumber == 2) {
            contentLength = readSubjectUniqueId(data, position);
        } else if (tagNumber == 3) {
            this.extensions = new Extensions(data, position);
            contentLength = this.extensions.totalLength;
        } else {
            throw new CertificateException(TlvMessages.decodeString(""));
        }
        return (contentLength + position) - start;
    }

    public int readSerialNumber(byte[] data, int start) throws CertificateException {
        TlvHeader tlvHeader = this.reader.readInteger(data, start);
        this.serialContent = tlvHeader.content;
        this.serialValue = tlvHeader.intValue;
        // Works out to readInteger's headerLength, which becomes both the copied length and the
        // value returned.
        int length = (tlvHeader.headerLength + start) - start;
        this.serialNumber = new byte[length];
        System.arraycopy(data, start, this.serialNumber, 0, length);
        return length;
    }

    public int skipSignatureAlgorithm(byte[] data, int start) throws CertificateException {
        // An exact match with the primary algorithm bytes is skipped by the constant's length.
        // Anything else is skipped as a whole element using its header and content lengths.
        if (this.reader.compareBytes(DerConstants.PRIMARY_SIGNATURE_ALGORITHM, 0, data, start, DerConstants.PRIMARY_SIGNATURE_ALGORITHM.length) == 0) {
            return DerConstants.PRIMARY_SIGNATURE_ALGORITHM.length;
        }
        TlvHeader tlvHeader = this.reader.readHeader(data, start);
        return tlvHeader.contentLength + tlvHeader.headerLength;
    }

    public int readVersion(byte[] data, int start) throws CertificateException {
        TlvHeader tlvHeader = this.reader.readTag(data, start);
        if (tlvHeader.tagNumber == 2) {
            // no version field (v1): the serial number's INTEGER comes first
            this.version = 1;
            return 0;
        }
        // Only the context tag 0 may wrap the version; any other tag number throws.
        if (tlvHeader.tagNumber != 0) {
            throw new CertificateException(decodeString(""));
        }
        int position = start + tlvHeader.headerLength;
        TlvHeader tlvHeader2 = this.reader.readInteger(data, position);
        // The encoded value counts from 0, so an encoded 2 is stored as version 3.
        this.version = tlvHeader2.intValue + 1;
        return (tlvHeader2.headerLength + position) - start;
    }

    public int readSignatureAlgorithm(byte[] data, int start) throws CertificateException {
        // Each known algorithm is matched by exact bytes and skipped by its constant's length. An
        // unknown one is skipped as a whole element. algorithmName is set to the empty string in
        // every branch.
        if (this.reader.compareBytes(DerConstants.PRIMARY_SIGNATURE_ALGORITHM, 0, data, start, DerConstants.PRIMARY_SIGNATURE_ALGORITHM.length) == 0) {
            this.algorithmName = "";
            return DerConstants.PRIMARY_SIGNATURE_ALGORITHM.length;
        } else if (this.reader.compareBytes(DerConstants.SECONDARY_SIGNATURE_ALGORITHM, 0, data, start, DerConstants.SECONDARY_SIGNATURE_ALGORITHM.length) == 0) {
            this.algorithmName = "";
            return DerConstants.SECONDARY_SIGNATURE_ALGORITHM.length;
        } else if (this.reader.compareBytes(DerConstants.TERTIARY_SIGNATURE_ALGORITHM, 0, data, start, DerConstants.TERTIARY_SIGNATURE_ALGORITHM.length) == 0) {
            this.algorithmName = "";
            return DerConstants.TERTIARY_SIGNATURE_ALGORITHM.length;
        } else {
            this.algorithmName = "";
            TlvHeader tlvHeader = this.reader.readHeader(data, start);
            return tlvHeader.headerLength + tlvHeader.contentLength;
        }
    }
}
