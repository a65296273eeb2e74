/*
 * Parsed pairing reply: the server's public point and two signature integers.
 */
package cz.velverio.tg.network;

import java.math.BigInteger;

public class PairingResponseDto {

    public BigInteger sign1;

    public BigInteger sign2;

    public byte[] dhPublicExponent;

}
