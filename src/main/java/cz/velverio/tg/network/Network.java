/*
 * Sends POST requests to the server and turns the replies into JSON or DTOs. Registration runs the
 * key exchange from Crypto over a raw, unencrypted post and requires HTTP 200. Other requests go
 * out as JSON array text, which Crypto.encrypt encrypts with the stored client key before the
 * byte-level doPost sends it; reply bodies with a status below 300 are decrypted with the stored
 * server key, and sendRequests requires HTTP 202. Both the text-level doPost and sendRequests
 * retry on NetworkException, sleeping between attempts, while a supplied service reports that it
 * is running.
 */
package cz.velverio.tg.network;

import cz.velverio.tg.Log;
import cz.velverio.tg.Utils;
import cz.velverio.tg.crypto.Crypto;
import cz.velverio.tg.service.AbstractService;
import cz.velverio.tg.storage.Patrolman;
import cz.velverio.tg.storage.SettingsStorage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * This class takes care of sending HTTP requests.
 * All public methods are blocking -- use from a separate thread.
 * It throws RuntimeExceptions whenever an error occurs that the application
 * should not handle. Attempt to handle them would just mask a programming error.
 */
public class Network {

    private final static Log log = new Log("Network");

    /**
     * Performs the initial handshake in which both sides create the symmetric keys for following communication.
     */
    public static boolean submitRegisterRequest(long mobileDeviceId, String password) {
        if (log.debugEnabled()) {
            log.d("registering " + mobileDeviceId);
        }

        // createPairingRequest also stores the device id and a fresh private key, which
        // processPairingResponse reads back; the body is the uncompressed public point.
        final byte[] request = Crypto.createPairingRequest(mobileDeviceId);

        RawResponseDto response;
        try {
            response = doPost("http://guard-server.example/api/tgme/" + mobileDeviceId + "/register", request);
        } catch (Exception e) {
            log.e("Failed to send pairing request", e);
            return false;
        }

        // Registration requires exactly 200, unlike sendRequests, which requires 202; any other
        // code fails the pairing.
        if (response.status != 200) {
            log.e("pairing failed");
            return false;
        }

        // Returns false if the reply can't be parsed or its signature fails; keys and the IV
        // counter are stored only on success.
        return Crypto.processPairingResponse(response.body, password);
    }

    /**
     * Wraps one request in a one-element array and returns the first reply object; getJSONObject
     * throws JSONException if that element is missing or is not an object.
     */
    public static JSONObject sendRequest(JSONObject request) throws JSONException, NetworkException {
        final JSONArray requests = new JSONArray();
        requests.put(request);

        final JSONArray responses = sendRequests(requests);

        return responses.getJSONObject(0);
    }

    public static JSONArray sendRequests(JSONArray requests) throws NetworkException {
        // With a null interval and a null monitor, any failure is thrown at once without a retry.
        return sendRequests(requests.toString(), null, null);
    }

    public static JSONArray sendRequests(String requestsStr, Long retryInterval, AbstractService retryMonitor) throws NetworkException {
        ResponseDto responseDto = null;

        // responseDto is null whenever the loop goes round again: it is set to null before the
        // status throw, or left untouched when doPost throws. Continue jumps to the while test, so
        // the body runs again.
        retry_loop:
        do { // if not successfull then retry with the given interval if supplied
            // Each pass calls doPost anew, so the text is encrypted again with a fresh IV from
            // createIV. Transport failures are retried inside doPost, while a wrong status or a
            // decryption failure is retried here. Example: with retryInterval 5000 and a running
            // monitor, a 500 reply waits 5 s and then resends.
            try {
                responseDto = doPost(
                        "http://guard-server.example/" + SettingsStorage.getUrlSuffix(),
                        requestsStr,
                        retryInterval,
                        retryMonitor);

                // HTTP 202 is accepted status
                if (responseDto.status != HttpConnection.HTTP_ACCEPTED) {
                    responseDto = null;
                    throw new NetworkException();
                }
            } catch (NetworkException e) {
                // services are allowed an automatic retry mechanism
                if (retryInterval != null && retryMonitor.isRunning()) {
                    log.d("Error sending request, retrying...", e);
                    Utils.sleep(retryInterval);
                    // A service stopped or replaced during the wait makes no further attempt.
                    if (!retryMonitor.isRunning()) {
                        throw e;
                    }
                    continue retry_loop;
                } else {
                    throw e;
                }
            }
        } while (responseDto == null);

        try {
            // body is never null here; an empty body arrives as "", which JSONArray rejects, and
            // that becomes NetworkException.
            return new JSONArray(responseDto.body);
        } catch (JSONException e) {
            log.e("Can't parse JSONObject", e);
            throw new NetworkException();
        }
    }

    /**
     * Every key is read as required, so a missing or mistyped field throws JSONException, which is
     * turned into NetworkException; a partly filled DTO is never returned.
     */
    public static GetAllDataResponseDto getAllData() throws NetworkException {
        GetAllDataResponseDto responseDto = new GetAllDataResponseDto();

        try {
            final JSONObject request = new JSONObject();
            request.put("type", "get-all-data");

            final JSONObject response = sendRequest(request);

            // bodyStatus is the status field inside the JSON, separate from the HTTP status that
            // was already checked for 202.
            responseDto.bodyStatus =
                    response.getInt("status");
            responseDto.gps =
                    response.getBoolean("gps");
            responseDto.gpsInterval =
                    response.getInt("gpsInterval");
            responseDto.requirePinOnLogout =
                    response.getBoolean("requirePinOnLogout");
            responseDto.paired =
                    response.getBoolean("paired");
            responseDto.soundVolumeRemote =
                    response.getBoolean("soundVolumeRemote");
            responseDto.soundVolume =
                    response.getInt("soundVolume");

            final JSONArray patrolmanJsonArray =
                    response.getJSONArray("patrolmen");

            final int length = patrolmanJsonArray.length();
            // An empty patrolmen array yields an empty Patrolman array, not null.
            responseDto.patrolmanArray = new Patrolman[length];
            for (int i = 0; i < length; i++) {
                final JSONObject patrolmanJsonObject = patrolmanJsonArray.getJSONObject(i);

                responseDto.patrolmanArray[i] = new Patrolman();

                responseDto.patrolmanArray[i].serverId =
                        patrolmanJsonObject.getLong("id");
                // The first and last names are joined by a single space; for example, "A" and "B"
                // give "A B".
                responseDto.patrolmanArray[i].name =
                        patrolmanJsonObject.getString("firstName") +
                        ' ' +
                        patrolmanJsonObject.getString("lastName");
                responseDto.patrolmanArray[i].pin =
                        patrolmanJsonObject.getString("patrolPin");
                responseDto.patrolmanArray[i].card =
                        patrolmanJsonObject.getString("loginCardTagId");
            }
        } catch (JSONException e) {
            log.e("Can't parse JSONObject", e);
            throw new NetworkException();
        }

        return responseDto;
    }

    /**
     * The payload is encrypted once before the loop, so retries here resend the same bytes with
     * the same IV.
     */
    private static ResponseDto doPost(
            String url,
            String payload,
            Long retryInterval,
            AbstractService retryMonitor) throws NetworkException {

        final ResponseDto response = new ResponseDto();

        byte[] requestBytes;
        try {
            requestBytes = Utils.stringToByteArray(payload);
            requestBytes = Crypto.encrypt(requestBytes);
        } catch (InvalidCipherTextException e) {
            // shouldn't get thrown for any plaintext
            throw new RuntimeException("Invalid ciphertext thrown for plaintext");
        }

        try {
            RawResponseDto rawResponse = null;

            // Same loop shape as in sendRequests: rawResponse stays null after a failure, so
            // continue runs the body again.
            retry_loop:
            do { // if not successfull then retry with the given interval if supplied
                try {
                    rawResponse = doPost(url, requestBytes);
                } catch (NetworkException e) {
                    // services are allowed an automatic retry mechanism
                    if (retryInterval != null && retryMonitor.isRunning()) {
                        log.d("Error sending request, retrying...", e);
                        Utils.sleep(retryInterval);
                        // A service stopped or replaced during the wait makes no further attempt.
                        if (!retryMonitor.isRunning()) {
                            throw e;
                        }
                        continue retry_loop;
                    } else {
                        throw e;
                    }
                }
            } while (rawResponse == null);

            // convert raw response to decrypted response

            response.status = rawResponse.status;

            // A null body means the declared length was 0; it becomes the empty string.
            if (rawResponse.body != null) {
                // Only bodies with a status below 300 are decrypted; bodies with 3xx or higher
                // statuses are converted to text as received.
                if (response.status < HttpConnection.HTTP_MULT_CHOICE) { // decrypt only if everything OK
                    rawResponse.body = Crypto.decrypt(rawResponse.body);
                }

                // convert to response string
                response.body = Utils.byteArrayToString(rawResponse.body);
            } else {
                response.body = "";
            }

        } catch (InvalidCipherTextException e) {
            // A tag mismatch or malformed data from the server reaches callers as
            // NetworkException, which sendRequests may retry.
            log.e("Error decrypting response", e);
            throw new NetworkException();
        }

        if (log.debugEnabled()) {
            log.d("response = " + response.body);
        }

        return response;
    }

    /**
     * Sends the bytes as given and reads the body using the declared length. Any IOException
     * becomes NetworkException after the finally block has closed the streams and the connection.
     */
    private static RawResponseDto doPost(String url, byte[] requestBytes) throws NetworkException {
        final RawResponseDto response = new RawResponseDto();

        HttpConnection httpConn = null;
        DataInputStream is = null;
        OutputStream os = null;

        try {
            httpConn = (HttpConnection) Connector.open(url);

            httpConn.setRequestMethod(HttpConnection.POST);
            httpConn.setRequestProperty(
                    "User-Agent",
                    "Profile/MIDP-2.0 Confirguration/CLDC-1.1");
            httpConn.setRequestProperty(
                    "Content-Type",
                    "application/octet-stream");
            httpConn.setRequestProperty(
                    "Content-Length",
                    Integer.toString(requestBytes.length));

            os = httpConn.openOutputStream();
            os.write(requestBytes);

            // getLength gives -1 when the length is unknown, for example with chunked transfer,
            // and that case is rejected below.
            final int responseLen = (int) httpConn.getLength();

            is = httpConn.openDataInputStream();

            if (responseLen < 0) { // transfer-encoding: chunked (-1)
                // responses without a content length are not read, treat them as network error
                log.w("Missing content-length, treating as network error");

                throw new NetworkException();
            }

            byte[] responseBuf = null;
            // A declared length of 0 leaves the body null, which the text-level doPost maps to "".
            if (responseLen > 0) {
                // avoid possible 0 byte allocation
                responseBuf = new byte[responseLen];
                // readFully blocks until exactly responseLen bytes have arrived, and throws
                // EOFException, an IOException, if the stream ends first.
                is.readFully(responseBuf);
            }

            // The status and body are set only after the whole body has been read, so the DTO is
            // returned only when both are present.
            response.status = httpConn.getResponseCode();
            response.body = responseBuf;

        } catch (IOException e) {
            log.w("Error sending request", e);

            throw new NetworkException();
        } finally {
            // Both streams are closed before the connection, and close failures are only logged,
            // so they never replace the result or the exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.e("Error closing input stream", e);
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    log.w("Error closing output stream", e);
                }
            }

            if (httpConn != null) {
                try {
                    httpConn.close();
                } catch (IOException e) {
                    log.e("Error closing http connection", e);
                }
            }
        }
        return response;
    }

}
