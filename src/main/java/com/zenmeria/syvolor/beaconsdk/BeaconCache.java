/*
 * Keeps a list of cache entries and mirrors it to a file in the app's cache directory. Each entry
 * holds a raw beacon, an optional decoded Beacon and an expiry time in epoch milliseconds. The
 * constructor loads the file, and each add method appends one entry and rewrites the whole file.
 * filterBeaconsForServerDecode splits scanned beacons into cached decoded ones, cached unknown
 * ones and the rest, which it returns for server decoding. Expired entries are dropped from memory
 * only during filtering, and the file keeps them until the next add rewrites it.
 */
package com.zenmeria.syvolor.beaconsdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

public class BeaconCache {

    private ArrayList<BeaconCacheEntry> entries;
    private Context context;
    private String cacheFileName;
    /**
     * The cap is checked before each add, and an entry is dropped only when the list already
     * exceeds it, so a list built by the add methods tops out at 1001 entries.
     */
    private int maxEntries = 1000;

    public void addInvalidBeaconIntoCache(org.altbeacon.beacon.Beacon beacon)
    {
        // default cache invalid beacon for 60 minutes
        addInvalidBeaconIntoCache(beacon,60 * 60);
    }

    public void addValidBeaconIntoCache(Beacon beacon)
    {
        // default cache valid beacon for 60 minutes
        addValidBeaconIntoCache(beacon, 60*60);
    }

    public void addInvalidBeaconIntoCache(org.altbeacon.beacon.Beacon beacon, int locktimeInSeconds)
    {
        // skip beacons already in the cache
        boolean hasUnknownEntry = false;
        // Matching uses compareTo on all three identifiers and stops at the first match, whether
        // that entry is decoded or unknown.
        for (BeaconCacheEntry cacheEntry : entries)
        {
            if (beacon.getId1().compareTo(cacheEntry.getBeacon().getId1()) == 0 &&
                    beacon.getId2().compareTo(cacheEntry.getBeacon().getId2()) == 0 && beacon.getId3().compareTo(cacheEntry.getBeacon().getId3()) == 0) {
                hasUnknownEntry = true;
                break;
            }
        }
        if (hasUnknownEntry)
            return;

        // limit size of entries
        if (this.entries.size() > this.maxEntries){
            // Index 0 holds the oldest entry, because new entries are appended at the end.
            this.entries.remove(0);
        }

        // A null decoded beacon marks the entry as unknown; with the default 3600 seconds, the
        // entry expires 3,600,000 ms after now.
        this.entries.add(new BeaconCacheEntry(beacon,null, System.currentTimeMillis() + locktimeInSeconds*1000));

        // save cache into file
        File cacheFile = getCacheFile();
        if (cacheFile != null)
        {
            try {
                // Rewrites the whole list each time; only FileNotFoundException is caught, so a
                // SerializationException from writing reaches the caller.
                SerializationUtils.serialize(this.entries,  new FileOutputStream(cacheFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void addValidBeaconIntoCache(Beacon decodedBeacon, int locktimeInSeconds)
    {
        // Null is ignored; a non-null wrapper must hold a beacon, because its identifiers are read
        // below.
        if (decodedBeacon == null)
            return;

        org.altbeacon.beacon.Beacon beacon = decodedBeacon.getInternalBeacon();

        // skip beacons already in the cache
        for (BeaconCacheEntry cacheEntry : entries)
        {
            if (beacon.getId1().compareTo(cacheEntry.getBeacon().getId1()) == 0 &&
                    beacon.getId2().compareTo(cacheEntry.getBeacon().getId2()) == 0 && beacon.getId3().compareTo(cacheEntry.getBeacon().getId3()) == 0) {
                return;
            }
        }


        // limit size of entries
        if (this.entries.size() > this.maxEntries){
            this.entries.remove(0);
        }

        this.entries.add(new BeaconCacheEntry(beacon, decodedBeacon, System.currentTimeMillis() + locktimeInSeconds*1000));

        File cacheFile = getCacheFile();
        if (cacheFile != null)
        {
            try {
                SerializationUtils.serialize(this.entries,  new FileOutputStream(cacheFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    public BeaconCache(Context context, String key)
    {
        this.context = context;
        // The key "store" gives signal_store.cache, and a null or empty key gives signal.cache, so
        // instances created with the same key share one file.
        if (key != null && key.length() > 0)
            this.cacheFileName = "signal_" + key + ".cache";
        else
            this.cacheFileName = "signal.cache";

        File cacheFile = getCacheFile();
        if (cacheFile != null)
        {
            try {
                if (cacheFile.exists())
                {
                    byte[] fileBytes = FileUtils.readFileToByteArray(cacheFile);

                    // An empty file is skipped and leaves the cache empty.
                    if (fileBytes.length != 0)
                    {
                        ArrayList<BeaconCacheEntry> entries = (ArrayList<BeaconCacheEntry>)SerializationUtils.deserialize(fileBytes);
                        if (entries != null)
                            this.entries = entries;
                    }
                }
            } catch (IOException e) {

            } catch (SerializationException e) {
                // A file that cannot be deserialized is deleted, while read errors leave the file
                // in place; in both cases the cache starts with an empty list.
                if (cacheFile.exists())
                    cacheFile.delete();
            }
        }

        if (this.entries == null)
            this.entries = new ArrayList<>();
    }

    private File getCacheFile() {
        // Without a context there is no file: loading and saving are skipped and the cache lives
        // in memory only.
        if (this.context == null)
            return null;
        return new File(this.context.getCacheDir(), this.cacheFileName);
    }

    public Collection<org.altbeacon.beacon.Beacon> filterBeaconsForServerDecode(Collection<org.altbeacon.beacon.Beacon> inputBeacons, Collection<Beacon> beaconsCacheDecoded, Collection<org.altbeacon.beacon.Beacon> unknownCacheBeacons) {
        // clone for free to edit
        ArrayList<BeaconCacheEntry> cacheCopyEntries = new ArrayList<>(this.entries);

        Collection<org.altbeacon.beacon.Beacon> filteredBeacons = new ArrayList<org.altbeacon.beacon.Beacon>();

        // The label lets a match inside the entry loop move straight to the next input beacon
        // without adding the current one to the result.
        NextBeacon:
        for (org.altbeacon.beacon.Beacon beacon : inputBeacons){

            // Beacons with RSSI 0 are logged and left out of all three outputs.
            if(beacon.getRssi()==0){
                Log.d(BeaconCache.class.getName(), String.format( "Bypass invalid beacon(UUID:%s, major:%d, minor:%d)",
                        beacon.getId1().toUuid().toString(),
                        beacon.getId2().toInt(),
                        beacon.getId3().toInt()));
                continue;
            }

            for (int i = 0; i < cacheCopyEntries.size(); i++)
            {
                BeaconCacheEntry cacheEntry = cacheCopyEntries.get(i);

                if (cacheEntry == null)
                    continue;

                if (cacheEntry.isExpired())
                {
                    // remove expired entry from the copy and from memory
                    cacheCopyEntries.remove(i);
                    // The i-- keeps the index on the entry that shifts into the removed slot.
                    this.entries.remove(cacheEntry);
                    i--;
                    continue;
                }
                org.altbeacon.beacon.Beacon cachedBeacon = cacheEntry.getBeacon();
                if ((beacon.getId1().compareTo(cachedBeacon.getId1()) == 0
                        && beacon.getId2().compareTo(cachedBeacon.getId2()) == 0
                        && beacon.getId3().compareTo(cachedBeacon.getId3()) == 0)) {
                    if (cacheEntry.getDecodedBeacon()!=null){
                        // Puts the fresh scan into the cached decoded wrapper, which is the same
                        // object held in entries, so that wrapper's RSSI and distance now reflect
                        // this scan.
                        cacheEntry.getDecodedBeacon().setInternalBeacon(beacon);
                        beaconsCacheDecoded.add(cacheEntry.getDecodedBeacon());
                        // Removing the entry from the copy means a second input beacon with the
                        // same identifiers finds no match and is returned for decoding.
                        cacheCopyEntries.remove(i);
                        Log.d(BeaconCache.class.getName(), "Use cached beacon(UUID:" + beacon.getId1().toString() + ", major:" + beacon.getId2().toInt() + ", minor:" + beacon.getId3().toInt() + ", UID:" + cacheEntry.getDecodedBeacon().getUID() + ")");
                    }
                    else {
                        // Adds the cached beacon, not the scanned one.
                        unknownCacheBeacons.add(cacheEntry.getBeacon());
                        cacheCopyEntries.remove(i);
                    }
                    continue NextBeacon;
                }

            }

            // Reached only when no unexpired entry matched.
            filteredBeacons.add(beacon);
        }

        return filteredBeacons;
    }
}
