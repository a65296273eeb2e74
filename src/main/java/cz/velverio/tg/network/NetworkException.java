package cz.velverio.tg.network;

/**
 * A NetworkException means that there was a problem with the request itself:
 * maybe a network problem, maybe an error status in an HTTP response.
 */
public class NetworkException extends Exception {
}
