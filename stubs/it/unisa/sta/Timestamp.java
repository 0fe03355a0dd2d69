// Stand-in for the it.unisa timestamping library (no registry serves it): the timestamp of one authority, its signature over the data's digest, the round and its time.
package it.unisa.sta;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Timestamp implements TimestampCertificate {
    private static final long serialVersionUID = 2L;

    private final int status;
    private final String principal;
    public final byte[] digest;
    public final long round;
    public final Calendar roundTime;
    public final byte[] signature;

    public Timestamp(int status, String principal, byte[] digest, long round, Calendar roundTime, byte[] signature) {
        this.status = status;
        this.principal = principal;
        this.digest = digest;
        this.round = round;
        this.roundTime = roundTime;
        this.signature = signature;
    }

    public int getStatus() {
        return status;
    }

    public String getPrincipal() {
        return principal;
    }

    /** The SHA-256 digest of data, which an authority timestamps. */
    public static byte[] digest(InputStream data) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        new DigestInputStream(data, digest).transferTo(OutputStream.nullOutputStream());
        return digest.digest();
    }

    /** What the authority signs: principal, digest, round and time. */
    public static byte[] signedData(String principal, byte[] digest, long round, Calendar roundTime) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(principal);
            out.writeInt(digest.length);
            out.write(digest);
            out.writeLong(round);
            out.writeLong(roundTime.getTimeInMillis());
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
