/*
 * Decrypted HTTP reply: status holds the HTTP code, bodyStatus the JSON status field, and -1 means
 * not yet set.
 */
package cz.velverio.tg.network;

public class ResponseDto {

    public int status = -1;

    public String body = null;

    public int bodyStatus = -1;

    public String toString() {
        return "ResponseDto [" +
               "status = " + status +
               ", body = " + body +
               ", bodyStatus = " + bodyStatus +
               "]";
    }

}
