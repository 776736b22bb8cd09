/*
 * Serializable wrapper around an AltBeacon beacon whose identity is its three identifiers: id1 is
 * read as the UUID, id2 as major and id3 as minor. The getters read straight through to the
 * wrapped beacon, so they throw NullPointerException when no beacon is set.
 */
package com.zenmeria.syvolor.beaconsdk;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class Beacon implements Serializable {
    public Beacon() {

    }

    public Beacon(Beacon decodedBeacon) {
        // Both wrappers then refer to the same AltBeacon object instead of a copy.
        this.internalBeacon = decodedBeacon.internalBeacon;
    }

    protected org.altbeacon.beacon.Beacon internalBeacon;

    public Beacon(org.altbeacon.beacon.Beacon internalBeacon) {
        this.internalBeacon = internalBeacon;
    }

    public void setInternalBeacon(org.altbeacon.beacon.Beacon internalBeacon) {
        this.internalBeacon = internalBeacon;
    }

    @Override
    public boolean equals(Object otherBeacon) {
        if(otherBeacon instanceof Beacon)
        {
            // A wrapper with no beacon equals nothing, not even itself, while hashCode gives it 0.
            if (this.internalBeacon != null && (((Beacon)otherBeacon).internalBeacon != null))
            {
                if (this.internalBeacon.getId1().equals(((Beacon)otherBeacon).internalBeacon.getId1()) &&
                        this.internalBeacon.getId2().equals(((Beacon)otherBeacon).internalBeacon.getId2()) &&
                        this.internalBeacon.getId3().equals(((Beacon)otherBeacon).internalBeacon.getId3()))
                    return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three identifiers that equals compares, so equal wrappers get equal
        // hashes.
        return internalBeacon == null ? 0 : Objects.hash(internalBeacon.getId1(), internalBeacon.getId2(), internalBeacon.getId3());
    }

    public double getDistance() {
        return this.internalBeacon.getDistance();
    }

    public org.altbeacon.beacon.Beacon getInternalBeacon() {
        return this.internalBeacon;
    }

    public int getMajor() {
        return this.internalBeacon.getId2().toInt();
    }

    public int getMinor() {
        return this.internalBeacon.getId3().toInt();
    }

    public int getRssi() {
        return this.internalBeacon.getRssi();
    }

    public long getUID() {
        // Built from major and minor only, so beacons that differ only in UUID get the same UID.
        return BeaconHelper.getNonEncryptedUID(getMajor(), getMinor());
    }

    public UUID getUUID() {
        return this.internalBeacon.getId1().toUuid();
    }
}
