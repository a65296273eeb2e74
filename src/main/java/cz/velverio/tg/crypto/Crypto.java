package cz.velverio.tg.crypto;

import cz.velverio.tg.Log;
import cz.velverio.tg.network.PairingResponseDto;
import cz.velverio.tg.storage.SettingsStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.custom.sec.SecP256R1Curve;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;

/**
 * AES-GCM channel whose keys come from an ECDH pairing on secp256r1. Keys, the IV counter and the
 * device id are all kept in SettingsStorage.
 */
public class Crypto {

    private static final Log log = new Log("Crypto");

    /**
     * AES-128 keys. Both keys are cut from one 32-byte SHA-256 output, so 2 * KEY_BYTES must stay
     * at or below 32.
     */
    private static final int KEY_BYTES = 16;

    private static final int TAG_BITS = 128;

    /**
     * Length of the IV at the front of every server response. Requests use the 8-byte client IV
     * instead.
     */
    private static final int SERVER_IV_BYTES = 16;

    private static final int CLIENT_IV_FIXED_FIELD_BYTES = 4;

    private static final int CLIENT_IV_INVOCATION_FIELD_BYTES = 4;

    /**
     * 4 random bytes followed by the 4-byte counter, 8 bytes in all. They are sent as the first 8
     * bytes of each request.
     */
    private static final int CLIENT_IV_BYTES = CLIENT_IV_FIXED_FIELD_BYTES + CLIENT_IV_INVOCATION_FIELD_BYTES;

    /**
     * Stores the id as 8 big-endian bytes, so id 1 becomes 00 00 00 00 00 00 00 01. These bytes
     * are the GCM associated data in both directions, so both sides must use the same form.
     */
    private static void serializeMobileDeviceId(long deviceId) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8); // long bytes
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeLong(deviceId);

            SettingsStorage.setMobileDeviceId(baos.toByteArray());

            dos.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to serialize mobile device id");
        }
    }

    /**
     * Each call advances the stored counter, so call this once per encryption. Only the counter
     * half keeps IVs distinct under one key; the prefix uses the weak generator.
     */
    private static byte[] createIV() {
        byte[] ivFixedField = new byte[CLIENT_IV_FIXED_FIELD_BYTES];
        RandomProvider.getWeakInstance().nextBytes(ivFixedField);
        byte[] ivInvocationField = SettingsStorage.getAndIncrementIVCounter();
        byte[] iv = new byte[CLIENT_IV_BYTES];
        System.arraycopy(ivFixedField, 0, iv, 0, CLIENT_IV_FIXED_FIELD_BYTES);
        System.arraycopy(ivInvocationField, 0, iv, CLIENT_IV_FIXED_FIELD_BYTES, CLIENT_IV_INVOCATION_FIELD_BYTES);

        return iv;
    }

    /**
     * Performs AES-GCM encryption.
     *
     * For every request it creates an iv comprised of pre-randomized 4 bytes and a 4 byte counter that
     * increases on every request and is pre-populated at the time of pairing.
     * The iv is transmitted together with the request as a prefix.
     * Tag length is 16 bytes.
     *
     * @param plaintext Data to encrypt
     * @return Resulting iv||ciphertext||tag
     * @throws InvalidCipherTextException
     */
    public static byte[] encrypt(byte[] plaintext) throws InvalidCipherTextException {
        // A new cipher per call keeps this method free of shared cipher state.
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());

        byte[] iv = createIV();

        // Use the client key to encrypt the commands
        byte[] key = SettingsStorage.getClientKey();

        KeyParameter keyParam = new KeyParameter(key);
        // The device id is authenticated but not encrypted. A peer using different id bytes gets a
        // tag mismatch.
        CipherParameters cipherParams = new AEADParameters(keyParam, TAG_BITS, iv, SettingsStorage.getMobileDeviceId());

        cipher.init(true, cipherParams); // for encryption

        // reserve space for result(8b(iv) + plaintextLen + tagLen(16b))
        byte[] result = new byte[CLIENT_IV_BYTES + cipher.getOutputSize(plaintext.length)];

        // add the iv to result
        System.arraycopy(iv, 0, result, 0, CLIENT_IV_BYTES);

        // do the actual encryption
        int outputLen = cipher.processBytes(plaintext, 0, plaintext.length, result, CLIENT_IV_BYTES);

        // finish the encryption
        cipher.doFinal(result, CLIENT_IV_BYTES + outputLen);

        // For a 10-byte plaintext the result is 8 + 10 + 16 = 34 bytes.
        return result;
    }

    /**
     * Performs AES-GCM decryption.
     *
     * The first 16 bytes of the message are the iv.
     * Tag length is 16 bytes.
     *
     * @param ciphertext iv||ciphertext||tag
     * @return Decrypted plaintext
     * @throws InvalidCipherTextException
     */
    public static byte[] decrypt(byte[] ciphertext) throws InvalidCipherTextException {
        // Layout is 16-byte IV, then ciphertext, then 16-byte tag, under the server key. The input
        // must hold at least the IV and the tag.
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());

        KeyParameter keyParam = new KeyParameter(SettingsStorage.getServerKey());

        // set up the cipher
        CipherParameters cipherParams = new AEADParameters(
                keyParam,
                TAG_BITS, // 16 bytes tag
                Arrays.copyOf(ciphertext, SERVER_IV_BYTES), // first 16 bytes are the iv
                SettingsStorage.getMobileDeviceId());

        cipher.init(false, cipherParams); // false for decryption

        // reserve space for result
        byte[] result = new byte[cipher.getOutputSize(ciphertext.length - SERVER_IV_BYTES)];

        // For a 48-byte input, 48 - 16 (IV) - 16 (tag) leaves 16 plaintext bytes.
        int outputLen = cipher.processBytes(
                ciphertext,
                SERVER_IV_BYTES,
                ciphertext.length - SERVER_IV_BYTES,
                result,
                0);

        // The tag is checked here. A wrong key, IV, device id or altered byte throws
        // InvalidCipherTextException.
        cipher.doFinal(result, outputLen);

        return result;
    }

    /**
     * Both the ECDH key pair and the server's signing key are decoded on this curve.
     */
    private static ECDomainParameters createEllipticCurve() {
        // NOTE fixed to secp256r1
        SecP256R1Curve curve = new SecP256R1Curve();

        // standard base point of secp256r1
        byte[] basePointBytes = Hex.decode(
                "046B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D" +
                "898C2964FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6" +
                "406837BF51F5");

        // Normalized to affine coordinates; the curve's own order serves as n.
        ECPoint basePoint = curve.decodePoint(basePointBytes).normalize();

        return new ECDomainParameters(curve, basePoint, curve.getOrder());
    }

    /**
     * Generates a EC keypair and generates the key exchange public value.
     * @return Byte array containing the public value
     */
    public static byte[] createPairingRequest(long mobileDeviceId) {
        ECDomainParameters ecd = createEllipticCurve();

        ECKeyPairGenerator ecKPG = new ECKeyPairGenerator();

        ECKeyGenerationParameters kgParams = new ECKeyGenerationParameters(
                ecd,
                RandomProvider.getStrongInstance());

        ecKPG.init(kgParams);

        AsymmetricCipherKeyPair keyPair = ecKPG.generateKeyPair();
        // The device id is stored before the private key. Both must be in storage before
        // processPairingResponse runs.
        ECPrivateKeyParameters privKey = (ECPrivateKeyParameters) keyPair.getPrivate();
        // save the mobile device id
        serializeMobileDeviceId(mobileDeviceId);
        // save the private key for later use
        SettingsStorage.setECDHPrivateKey(privKey.getD().toByteArray());
        // create and return serialized public ECC point
        ECPublicKeyParameters pubKey = (ECPublicKeyParameters) keyPair.getPublic();
        // Uncompressed point: 0x04, X, Y, which is 65 bytes for a 256-bit field.
        return pubKey.getQ().getEncoded(false);
    }

    /**
     * Expects the server's uncompressed ECDH point, then a DER SEQUENCE of two INTEGERs (ECDSA r,
     * s). Any mismatch returns null.
     */
    private static PairingResponseDto parsePairingResponse(byte[] response, ECCurve curve) {
        PairingResponseDto dto = new PairingResponseDto();

        // For a 256-bit field: 2 * 32 + 1 = 65.
        int pointLen = 2 * ((curve.getFieldSize() + 7) / 8) + 1;

        if (response.length < (pointLen + 6)) { // x.690 minimal len of DSA signature
            log.d("Pairing response too short");
            return null;
        }

        dto.dhPublicExponent = Arrays.copyOf(response, pointLen);
        int offset = pointLen;

        // parse the ASN.1 DER encoded signature manually

        if (response[offset++] != 0x30) {
            if (log.debugEnabled()) {
                log.d("Error parsing pairing response, not a sequence " + response[offset-1]);
            }
            return null;
        }

        // Read as a signed byte, so only short-form lengths up to 127 pass. A long-form prefix
        // such as 0x81 is negative and is rejected by lenSeq < 1.
        byte lenSeq = response[offset++];
        // too short or length of DSA signature does not match buffer: not signature
        if (lenSeq < 1 || (lenSeq + offset) != response.length) {
            if (log.debugEnabled()) {
                log.d("Invalid total length, expected " + (lenSeq + offset) + " got " + response.length);
            }
            return null;
        }

        if (response[offset++] != 0x02) {
            log.d("Not a first integer");
            return null;
        }

        byte len1 = response[offset++];
        if (len1 < 1 || len1 > lenSeq) {
            log.d("First signature element length invalid");
            return null;
        }

        // Read as unsigned, so a DER leading 0x00 pad does not change the value.
        dto.sign1 = BigIntegers.fromUnsignedByteArray(response, offset, len1);
        offset += len1;

        if (response[offset++] != 0x02) {
            log.d("Not a second integer");
            return null;
        }

        byte len2 = response[offset++];
        // Two 2-byte INTEGER headers plus both contents must fill the sequence, e.g. 32 + 32 + 4 =
        // 68.
        if (len1 + len2 + 4 != lenSeq) {
            log.d("Second length invalid");
            return null;
        }

        dto.sign2 = BigIntegers.fromUnsignedByteArray(response, offset, len2);

        return dto;
    }

    /**
     * Computes the shared secret coming from the key exchange sequence:
     * DH(B, A) priv(A) pub(B)
     * The shared secret is hashed together with the password to derive the client and server keys for GCM.
     *
     * @param response The server's confirmation of a succesful pairing with mandatory Publ(A) needed for authentication
     */
    public static boolean processPairingResponse(byte[] response, String password) {
        // Order: parse, derive keys, verify the server signature over the derived material, then
        // persist. Every false return happens before any key or counter is written.
        ECDomainParameters ecd = createEllipticCurve();

        // parse the data
        ECCurve curve = ecd.getCurve();

        PairingResponseDto responseDto = parsePairingResponse(response, curve);

        if (responseDto == null) {
            log.e("Failed to parse pairing response");
            return false;
        }

        ECPoint pubKeyAPoint = curve.decodePoint(responseDto.dhPublicExponent);
        ECPublicKeyParameters pubKeyA = new ECPublicKeyParameters(pubKeyAPoint, ecd);

        // load the private value
        byte[] savedB = SettingsStorage.getECDHPrivateKey();
        // Reverses the signed two's-complement form written by toByteArray in
        // createPairingRequest.
        ECPrivateKeyParameters privKeyB = new ECPrivateKeyParameters(new BigInteger(savedB), ecd);

        // do the Diffie-Hellman Basic Agreement, giving the shared secret
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(privKeyB);
        // Leading zeros are dropped, so a shared X starting with 0x00 hashes as 31 bytes, not 32.
        byte[] rawSecret = BigIntegers.asUnsignedByteArray(agreement.calculateAgreement(pubKeyA));

        SHA256Digest digest = new SHA256Digest();

        // digest = pwd || rawSecret
        // 2 * KEY_BYTES = client key || server key
        byte[] keyMaterial = new byte[digest.getDigestSize()]; // SHA256 digest size
        // getBytes() uses the platform default charset, so bytes of non-ASCII passwords depend on
        // it.
        byte[] passwordBytes = password.getBytes();
        digest.update(passwordBytes, 0, passwordBytes.length);
        digest.update(rawSecret, 0, rawSecret.length);
        digest.doFinal(keyMaterial, 0);

        // Bytes 0-15 become the client key (requests), bytes 16-31 the server key (responses).
        byte[] clientKey = Arrays.copyOf(keyMaterial, KEY_BYTES);
        byte[] serverKey = Arrays.copyOfRange(keyMaterial, KEY_BYTES, 2 * KEY_BYTES);

        ECDSASigner signer = new ECDSASigner();

        // NOTE: fixed public key of the server used to verify the pairing response
        ECPoint serverSignKeyPoint = curve.decodePoint(Hex.decode(
                "049d4d8be8e1a20a4d66ff03cc062c17ea5cf0a44e094a52290213133d400a19" +
                "cf1c84b811f271d2c6167ede34d343919595593455d2956843ce9674a149e7fd" +
                "3e"));
        ECPublicKeyParameters signerParams = new ECPublicKeyParameters(serverSignKeyPoint, ecd);

        signer.init(false, signerParams);

        // The 32-byte key material itself is passed as the signed hash. A valid signature ties the
        // keys to the fixed server key.
        if (!signer.verifySignature(keyMaterial, responseDto.sign1, responseDto.sign2)) {
            log.e("Pairing response signature not valid");
            return false;
        }

        // seed the IV counter and save the key for own use
        byte[] initialIVCounter = new byte[CLIENT_IV_INVOCATION_FIELD_BYTES];
        // The counter starts at a random value. This may be the first strong use, which mixes in
        // the threaded seed.
        RandomProvider.getStrongInstance().nextBytes(initialIVCounter);
        // the invocation part of the iv for client<->server communication
        SettingsStorage.setIVCounter(initialIVCounter);
        // reset the request id
        SettingsStorage.setRequestId(0);
        // intitiate the crypted channel
        SettingsStorage.setClientKey(clientKey);
        // Keys are written only after the signature checks out.
        SettingsStorage.setServerKey(serverKey);

        // delete private value, key not needed anymore
        SettingsStorage.deleteECDHPrivateKey();

        return true;
    }

}
