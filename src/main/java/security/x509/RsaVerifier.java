/*
 * Checks an RSA signature. verify requires the signature length to equal the modulus byte length,
 * turns the signature into little-endian int words, raises it to the public exponent modulo the
 * modulus, and turns the result back into bytes. It then builds the expected padded block over a
 * SHA-1 digest of tbs and returns what DerReader.matchBlocks reports for the two blocks. The
 * helpers convert between big-endian byte arrays and word arrays that hold the least significant
 * word first.
 */
package security.x509;

public final class RsaVerifier {

    public int verify(RsaPublicKey pubKey, byte[] tbs, byte[] sig) throws CertificateException {
        // A signature must be exactly as long as the modulus in bytes, for example 128 for a
        // 1024-bit key.
        int totalSigLen = ModularExponent.byteLength(pubKey.modulus, pubKey.modulusWords);
        if (sig.length != totalSigLen) {
            throw new CertificateException(RsaMessages.decodeString(""));
        }

        int[] inputWords = toWords(sig);
        int[] eMWords = checkInput(pubKey, inputWords);
        // Both blocks use one byte fewer than the modulus, so the top byte of the result is
        // dropped and the comparison starts at the 0x01 marker.
        byte[] eMBytes = toBytes(eMWords, totalSigLen - 1);
        byte[] emsaEncoded = encodePkcs1V15(tbs, totalSigLen - 1);
        DerReader derReader = new DerReader();
        
        return derReader.matchBlocks(eMBytes, emsaEncoded);
    }

    public int[] checkInput(RsaPublicKey pub, int[] sig) throws CertificateException {
        // Rejects inputs with more words than the modulus before the exponentiation runs.
        if (sig.length <= pub.modulusWords) {
            return exponentiate(pub, sig);
        }
        throw new CertificateException(RsaMessages.decodeString(""));
    }

    // Builds the padded block: 0x01, 0xFF bytes, 0x00, then the prefix and the 20-byte hash
    public byte[] encodePkcs1V15(byte[] data, int emLength) throws CertificateException {
        byte[] prefix = new byte[]{48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
        Sha1Digest digest = new Sha1Digest();
        byte[] hash = new byte[20];
        digest.update(data, 0, data.length);
        digest.digest(hash, 0);

        // The 15-byte prefix followed by the 20-byte digest gives a 35-byte block that fills the
        // tail of em.
        byte[] digestInfo = new byte[15 + hash.length];
        System.arraycopy(prefix, 0, digestInfo, 0, 15);
        System.arraycopy(hash, 0, digestInfo, 15, hash.length);

        // For emLength 127 (a 128-byte modulus): 90 bytes of 0xFF fill indices 1 to 90, index 91
        // is 0, and the 35-byte block sits at 92 to 126. The minimum of 45 guarantees at least 8
        // padding bytes.
        if (emLength >= 45) {
            int psSize = emLength - 37;
            byte[] ps = new byte[psSize];
            for (int i = 0; i < psSize; i++) {
                ps[i] = -1;
            }
            byte[] em = new byte[emLength];
            em[0] = 1;
            System.arraycopy(ps, 0, em, 1, ps.length);
            em[em.length - 36] = 0;
            System.arraycopy(digestInfo, 0, em, em.length - digestInfo.length, digestInfo.length);
            return em;
        }
        throw new CertificateException(LengthMessages.decodeString("") + emLength);
    }

    /**
     * Writes big-endian output: output byte i, counted from the least significant end, comes from
     * word i/4 shifted right by 8*(i%4) and lands at index numBytes-1-i. Higher bytes of the words
     * are dropped, and words must hold at least ceil(numBytes/4) entries.
     */
    public static byte[] toBytes(int[] words, int numBytes) {
        byte[] result = new byte[numBytes];
        int i = 0;
        while (i < numBytes) {
            int targetIndex = (numBytes - i) - 1;
            result[targetIndex] = (byte) (words[i >>> 2] >>> ((i & 3) << 3));
            i++;
        }
        return result;
    }

    public int[] exponentiate(RsaPublicKey pub, int[] sig) throws CertificateException {
        ModularExponent exponent = new ModularExponent();
        if (sig.length <= pub.modulusWords) {
            // Passes the full array lengths of the exponent and modulus, not the word counts
            // stored on the key.
            return exponent.modPow(sig, sig.length, pub.exponent, pub.exponent.length, pub.modulus, pub.modulus.length);
        }
        throw new CertificateException(RsaMessages.decodeString("") + sig.length + LengthMessages.decodeString("") + pub.modulusWords);
    }

    /**
     * Inverse of toBytes: the last byte becomes bits 0 to 7 of word 0. For example, a 5-byte input
     * gives 2 words, and its first byte ends up in the low bits of word 1.
     */
    public static int[] toWords(byte[] bytes) {
        int wordCount = (bytes.length + 3) / 4;
        int[] words = new int[wordCount];
        int i = 0;
        while (i < bytes.length) {
            int index = i >>> 2;
            words[index] = words[index] ^ ((bytes[(bytes.length - i) - 1] & 255) << ((i & 3) << 3));
            i++;
        }
        return words;
    }

    /**
     * Same as toWords but ignores the first offset bytes. For example, 129 bytes with offset 1
     * give (128 + 3) / 4 = 32 words.
     */
    public static int[] toWordsOffset(byte[] bytes, int offset) {
        int wordCount = (bytes.length - offset + 3) / 4;
        int[] words = new int[wordCount];
        int i = 0;
        while (i < bytes.length - offset) {
            int index = i >>> 2;
            words[index] = words[index] ^ ((bytes[(bytes.length - i) - 1] & 255) << ((i & 3) << 3));
            i++;
        }
        return words;
    }
}
