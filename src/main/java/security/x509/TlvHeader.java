package security.x509;

/**
 * Holds one decoded DER element as filled in by DerReader: tag class, number and constructed flag,
 * header and content lengths, the content bytes, and a small integer value.
 */
public final class TlvHeader {
    public int headerLength = 0;
    public byte[] content = null;
    public int contentLength = 0;
    public int intValue = 0;
    public int tagNumber = 0;
    public boolean constructed = false;
    public int tagClass = 0;
}
