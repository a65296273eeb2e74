package cz.velverio.tg.network;

/**
 * Basic object for plain sending and receiving rough data with HTTP.
 */
public class RawResponseDto {

    /**
     * Stays -1 until a response code has been read.
     */
    public int status = -1;

    public byte[] body = null;

}
