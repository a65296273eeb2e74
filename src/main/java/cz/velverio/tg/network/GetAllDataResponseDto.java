/*
 * Parsed get-all-data reply: the patrolmen list plus GPS, logout PIN, pairing and sound-volume
 * settings.
 */
package cz.velverio.tg.network;

import cz.velverio.tg.storage.Patrolman;

public class GetAllDataResponseDto extends ResponseDto {

    public Patrolman[] patrolmanArray;

    public boolean gps;

    public int gpsInterval;

    public boolean requirePinOnLogout;

    public boolean paired;

    public boolean soundVolumeRemote;

    public int soundVolume;

}
