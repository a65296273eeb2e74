/*
 * Stand-in for the tracking server, which can't be had here: a small HTTP server that pairs a
 * phone (ECDH on secp256r1, keys from SHA-256 of password and secret) and answers its AES-GCM
 * encrypted request batches from a plain JSON data file (devices, patrolmen, patrols, settings)
 * and from what the phone sent. It signs pairing replies with its own key, which the MIDlet
 * rightly refuses: only the real server holds the key the MIDlet checks. Prints one line for each
 * request it handles.
 *
 * Start: java -cp CLASSPATH trackingserver.TrackingServer PORT stubs/trackingserver/data.json
 */
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingServer {
    private static final Pattern PATH = Pattern.compile("/api/tgme/(\\d+)(/register)?");
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp256r1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(
            CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());

    private final SecureRandom random = new SecureRandom();
    private final JSONObject data;
    private final Map<Long, Device> devices = new HashMap<>();
    private final AsymmetricCipherKeyPair signingKey = generateKeyPair();
    private final HttpServer server;
    /** The requests decrypted so far, in the order they came. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    /** A phone as the server knows it: its pairing and who is on patrol with it. */
    private static class Device {
        String password;
        byte[] clientKey;
        byte[] serverKey;
        boolean paired;
        Long patrolmanId;
        JSONObject patrol;
        Set<String> visited = new HashSet<>();
    }

    public TrackingServer(int port, String dataFile) throws IOException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONObject known = data.getJSONObject("devices");
        for (String id : known.keySet()) {
            JSONObject entry = known.getJSONObject(id);
            Device device = new Device();
            device.password = entry.getString("password");
            if (entry.has("clientKey")) {
                device.clientKey = Hex.decode(entry.getString("clientKey"));
                device.serverKey = Hex.decode(entry.getString("serverKey"));
                device.paired = entry.getBoolean("paired");
            }
            devices.put(Long.valueOf(id), device);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), args[1]);
        print("listening on 127.0.0.1:" + server.port() + " with " + args[1]);
    }

    private static void print(String line) {
        System.out.println("[tracking server] " + line);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        int status = 404;
        byte[] answer = new byte[0];
        Device device = path.matches() ? devices.get(Long.valueOf(path.group(1))) : null;
        if (device != null && path.group(2) != null) {
            answer = pair(path.group(1), device, body);
            status = 200;
        } else if (path.matches() && path.group(2) == null) {
            status = 403;
            try {
                if (device != null && device.clientKey != null) {
                    answer = answer(Long.parseLong(path.group(1)), device, body);
                    status = 202;
                }
            } catch (GeneralSecurityException e) {
                // not sealed with the device's key
            }
        }
        if (status != 200 && status != 202) {
            print(exchange.getRequestURI() + ": " + status);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private AsymmetricCipherKeyPair generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, random));
        return generator.generateKeyPair();
    }

    /** Answers the phone's point with its own and a signature of the derived key material. */
    private byte[] pair(String id, Device device, byte[] phonePoint) throws IOException {
        AsymmetricCipherKeyPair keyPair = generateKeyPair();
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(keyPair.getPrivate());
        byte[] secret = BigIntegers.asUnsignedByteArray(agreement.calculateAgreement(
                new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(phonePoint), DOMAIN)));

        SHA256Digest digest = new SHA256Digest();
        byte[] keyMaterial = new byte[digest.getDigestSize()];
        byte[] password = device.password.getBytes(StandardCharsets.UTF_8);
        digest.update(password, 0, password.length);
        digest.update(secret, 0, secret.length);
        digest.doFinal(keyMaterial, 0);
        device.clientKey = Arrays.copyOfRange(keyMaterial, 0, 16);
        device.serverKey = Arrays.copyOfRange(keyMaterial, 16, 32);
        device.paired = true;

        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(signingKey.getPrivate(), random));
        BigInteger[] signature = signer.generateSignature(keyMaterial);

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(((ECPublicKeyParameters) keyPair.getPublic()).getQ().getEncoded(false));
        reply.write(new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(signature[0]), new ASN1Integer(signature[1])}).getEncoded());
        print("device " + id + ": paired, keys derived");
        return reply.toByteArray();
    }

    private byte[] answer(long id, Device device, byte[] body) throws GeneralSecurityException {
        byte[] deviceId = ByteBuffer.allocate(8).putLong(id).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(device.clientKey, "AES"),
                new GCMParameterSpec(128, body, 0, 8));
        cipher.updateAAD(deviceId);
        JSONArray requests = new JSONArray(new String(cipher.doFinal(body, 8, body.length - 8),
                StandardCharsets.UTF_8));

        JSONArray answers = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            received.add(request);
            JSONObject answer = answer(device, request);
            print("device " + id + ": " + request + " -> " + answer.getString("type"));
            answers.put(answer);
        }

        byte[] iv = new byte[16];
        random.nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(device.serverKey, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(deviceId);
        byte[] sealed = cipher.doFinal(answers.toString().getBytes(StandardCharsets.UTF_8));
        ByteBuffer reply = ByteBuffer.allocate(iv.length + sealed.length);
        return reply.put(iv).put(sealed).array();
    }

    private JSONObject answer(Device device, JSONObject request) {
        String type = request.getString("type");
        if ("get-all-data".equals(type)) {
            JSONObject answer = new JSONObject(data.getJSONObject("settings").toString());
            answer.put("type", "all-data");
            answer.put("status", 200);
            answer.put("paired", device.paired);
            answer.put("patrolmen", data.getJSONArray("patrolmen"));
            return answer;
        } else if ("login".equals(type)) {
            long patrolmanId = request.getLong("patrolmanId");
            for (Object patrolman : data.getJSONArray("patrolmen")) {
                if (((JSONObject) patrolman).getLong("id") == patrolmanId) {
                    device.patrolmanId = patrolmanId;
                    return type("ok");
                }
            }
            return type("not-found");
        } else if ("logout".equals(type)) {
            device.patrolmanId = null;
            device.patrol = null;
            return type("ok");
        } else if ("check-tag".equals(type)) {
            return checkTag(device, request.getString("tagId"));
        }
        return type("ok");
    }

    private JSONObject checkTag(Device device, String tagId) {
        if (device.patrolmanId == null) {
            return type("no-patrolman");
        }
        if (device.patrol != null) {
            JSONArray checkpoints = device.patrol.getJSONArray("checkpoints");
            if (indexOf(checkpoints, tagId) < 0) {
                return type("tag-unknown");
            }
            device.visited.add(tagId.toUpperCase());
            if (device.visited.size() < checkpoints.length()) {
                return type("checkpoint");
            }
            device.patrol = null;
            return type("patrol-ended");
        }

        List<JSONObject> starting = new ArrayList<>();
        boolean known = false;
        for (Object item : data.getJSONArray("patrols")) {
            JSONObject patrol = (JSONObject) item;
            int index = indexOf(patrol.getJSONArray("checkpoints"), tagId);
            known |= index >= 0;
            if (index == 0) {
                starting.add(patrol);
            }
        }
        if (starting.size() == 1) {
            device.patrol = starting.get(0);
            device.visited = new HashSet<>();
            device.visited.add(tagId.toUpperCase());
            return type("patrol-started")
                    .put("patrolName", device.patrol.getString("name"))
                    .put("checkpoints", device.patrol.getJSONArray("checkpoints"));
        }
        if (starting.size() > 1) {
            return type("multiple-starting-tags");
        }
        return type(known ? "tag-not-starting" : "tag-unknown");
    }

    private static int indexOf(JSONArray checkpoints, String tagId) {
        for (int i = 0; i < checkpoints.length(); i++) {
            if (checkpoints.getJSONObject(i).getString("tagId").equalsIgnoreCase(tagId)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject type(String type) {
        return new JSONObject().put("type", type);
    }
}
