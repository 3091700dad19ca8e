/*
 * Certificate that can also give its RSA public key. getPublicKey parses publicKeyBytes into a new
 * RsaPublicKey on each call, and displayName is set to empty only after the base parse succeeds.
 */
package security.x509;

public class X509CertificateWithKey extends X509Certificate {
    public String displayName;

    public X509CertificateWithKey(byte[] data) throws CertificateException {
        super(data);
        this.displayName = "";
    }

    public RsaPublicKey getPublicKey() throws CertificateException {
        return new RsaPublicKey(this.publicKeyBytes);
    }
}
