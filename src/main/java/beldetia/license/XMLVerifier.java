package beldetia.license;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPublicKeySpec;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * This class creates the <code>publicKey</code> object for signature verification.
 */
public class XMLVerifier {
    KeyFactory keyFactory;

    //input parameters for creating the public key
    private final static String dsaPrime =
            "13232376895198612407547930718267435757728527029623408872245156039757713029036368719146452186041204237350521785240337048752071462798273003935646236777459223";
    private final static String dsaSubprimeQ =
            "857393771208094202104259627990318636601332086981";
    private final static String dsaGenerator =
            "5421644057436475141609648488325705128047428394380474376834667300766108262613900542681289080713724597310673074119355136085795982097390670890367185141189796";
    private final static String dsaPublicValue =
            "10328400754623195006538232250445646173234515198616849995947710377130869330924088628017619811358599344440291439192721234623603691213749518356778136132486588";

    public static void main(String[] args) throws Exception {
        //open the input xml file
        try {
            new XMLVerifier().verifyXML(new FileInputStream(args[0]));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //create the DSA key factory
    public XMLVerifier() throws NoSuchAlgorithmException {
        keyFactory = KeyFactory.getInstance("DSA");
    }

    private PublicKey getPublicKey() throws Exception {
        BigInteger pri = new BigInteger(dsaPrime);
        BigInteger sub = new BigInteger(dsaSubprimeQ);
        BigInteger gen = new BigInteger(dsaGenerator);
        BigInteger val = new BigInteger(dsaPublicValue);
        // DSAPublicKeySpec takes the public value first, then prime, subprime and generator.
        DSAPublicKeySpec publicKeySpec = new DSAPublicKeySpec(val, pri, sub, gen);
        return keyFactory.generatePublic(publicKeySpec);
    }

    public ArrayList verifyXML(InputStream inStream) throws Exception {
        return verifyXML(inStream, null);
    }

    /**
     * Verifies a license file signature.
     * License data of invalid signatures will not be returned!
     * If the Logger is not null, it will receive log messages concerning dropped licenses.
     */
    public ArrayList verifyXML(InputStream inStream, Logger logger) throws Exception {
        ArrayList arra = (new XMLReader()).readXML(inStream);
        for (int i = 0; i < arra.size(); i++) {
            License license = (License) arra.get(i);
            // The signature covers the string from getLicenseData, so any change to how that
            // string is built invalidates every stored signature.
            boolean vfyStatus = verifySignature(license.getLicenseData(), license.getSignature());
            if (!vfyStatus) {
                if (logger != null) {
                    logger.severe("License could not be verified:");
                    logger.severe(license.getLicenseData());
                    logger.severe("------------------------------");
                }
                // An unverified entry is dropped and the index steps back, because remove shifts
                // the next entry into slot i.
                arra.remove(i);
                i--;
            }
        }
        return arra;
    }

    private boolean verifySignature(String data, String signatureString) throws Exception {
        // A missing signature fails verification without throwing, so the entry is just dropped.
        if (signatureString == null) {
            System.out.println("missing signature");
            return false;
        }

        // The public key is rebuilt for each license checked.
        PublicKey publicKey = getPublicKey();
        //get the signing bits back as a BigInteger
        BigInteger signBigInt = new BigInteger(1, Base64.decode(signatureString));
        //create the Signature object for verification
        Signature sig = Signature.getInstance("SHA1withDSA");
        //initialize with the public key
        sig.initVerify(publicKey);
        //seed the data bytes
        sig.update(data.getBytes());

        //convert signing bits BigInteger to bytes
        byte[] sigBytes = signBigInt.toByteArray();

        //verify if the input (plain text) has been signed by using the associated private key
        return sig.verify(sigBytes);

    }
}
