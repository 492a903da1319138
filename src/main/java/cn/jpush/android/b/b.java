/*
 * Reads the serving cell from TelephonyManager: the GSM cell id and area code, or the CDMA base
 * station, system and network ids and coordinates, plus country and network codes parsed from the
 * operator string. It turns them into a JSON array of up to three cell entries. Cached fields are
 * refreshed by readCellLocation whenever cellDataFresh is false; only c() sets that flag true and
 * access$700 clears it, so most getters re-read the cell on every call. Each CDMA reading appends
 * an a record to cellRecords and keeps that record's text in cellRecordText.
 */
package cn.jpush.android.b;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class b
{
    private static final String[] z;
    /**
     * While false, each getter calls readCellLocation before returning its field; it is set true
     * only by c() on a phone of type 2 and cleared by access$700.
     */
    boolean cellDataFresh;
    /**
     * Reported by e() as the serving cell's signal value; it is not assigned anywhere in this
     * class.
     */
    int signalStrength;
    private int baseStationId;
    private int cellId;
    private String cellRecordText;
    private boolean hasCdmaCell;
    private boolean hasGsmCell;
    private int locationAreaCode;
    /**
     * Grows by one a record per CDMA reading and is never cleared here, so repeated reads of the
     * same cell add duplicate records.
     */
    private ArrayList cellRecords;
    private double longitude;
    private double latitude;
    private int mobileCountryCode;
    private int mobileNetworkCode;
    private int systemId;
    private int networkId;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;
    
    static {
        final String[] strings = new String[14];
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            final char[] charArray = encoded[index].toCharArray();
            final int length = charArray.length;
            int n = 0;
            // XOR-decodes the string with a five-value rotating key
            do {
                charArray[n] = (char)(charArray[n] ^ ((n % 5 != 0) ? ((n % 5 != 1) ? ((n % 5 != 2) ? ((n % 5 != 3) ? 91 : 31) : 109) : 64) : 60));
                ++n;
            } while (length > n);
            strings[index] = new String(charArray).intern();
        }
        z = strings;
    }
    
    public b(final Context context) {
        this.cellRecords = new ArrayList();
        // The listener and telephonyManager are created only when cn.jpush.android.c.a.c accepts
        // the context; otherwise telephonyManager stays null.
        if (cn.jpush.android.c.a.c(context, z[13])) {
            this.phoneStateListener = new c(this);
            this.telephonyManager = (TelephonyManager)context.getSystemService(z[12]);
            // 18 = cell location changes (16) | signal strength changes (2)
            this.telephonyManager.listen(this.phoneStateListener, 18);
        }
    }
    
    /**
     * Ignores value, clears cellDataFresh so the next getter re-reads the cell, and always returns
     * false.
     */
    static boolean access$700(final b instance, final boolean value) {
        instance.cellDataFresh = false;
        return false;
    }
    
    private int getCellId() {
        if (!this.cellDataFresh) {
            this.readCellLocation();
        }
        return this.cellId;
    }
    
    private void readCellLocation() {
        // The flags and GSM fields are reset first, so a failed or partial read leaves zeros
        // rather than earlier values; the CDMA ids and coordinates are not reset.
        this.hasGsmCell = false;
        this.hasCdmaCell = false;
        this.cellId = 0;
        this.locationAreaCode = 0;
        this.mobileCountryCode = 0;
        this.mobileNetworkCode = 0;
        CellLocation currentLocation;
        if ((currentLocation = this.telephonyManager.getCellLocation()) != null) {
            if (this.telephonyManager.getPhoneType() == 1 && currentLocation instanceof GsmCellLocation) {
                this.hasGsmCell = true;
                final int cid;
                // A cell id of 65535 or below 1 counts as unknown and leaves cellId and
                // locationAreaCode at 0, while hasGsmCell stays true.
                if ((cid = ((GsmCellLocation)currentLocation).getCid()) > 0 && cid != 65535) {
                    this.cellId = cid;
                    this.locationAreaCode = ((GsmCellLocation)currentLocation).getLac();
                }
            }
            try {
                final String networkOperator;
                // Only a five-character operator string is split: for "12345" the country code is
                // 123 and the network code is 45. Any other length leaves both codes at 0.
                if ((networkOperator = this.telephonyManager.getNetworkOperator()).length() == 5) {
                    this.mobileCountryCode = Integer.parseInt(networkOperator.substring(0, 3));
                    this.mobileNetworkCode = Integer.parseInt(networkOperator.substring(3, networkOperator.length()));
                }
                if (this.telephonyManager.getPhoneType() == 2) {
                    if (currentLocation instanceof CdmaCellLocation) {
                        if (currentLocation != null) {
                            // base station coordinates are reported in quarter seconds
                            this.latitude = ((CdmaCellLocation)currentLocation).getBaseStationLatitude() / 14400.0;
                            // For example, 576000 quarter seconds divided by 14400 gives 40.0
                            // degrees; longitude uses the same scale.
                            this.longitude = ((CdmaCellLocation)currentLocation).getBaseStationLongitude() / 14400.0;
                            this.systemId = ((CdmaCellLocation)currentLocation).getSystemId();
                            this.baseStationId = ((CdmaCellLocation)currentLocation).getBaseStationId();
                            this.networkId = ((CdmaCellLocation)currentLocation).getNetworkId();
                            final String s = this.systemId + "";
                            final String s2 = this.baseStationId + "";
                            final String s3 = this.networkId + "";
                            final a cellRecord;
                            (cellRecord = new a()).a(this.baseStationId);
                            cellRecord.d(this.networkId);
                            cellRecord.c(this.systemId);
                            // The country code is parsed again from the operator's first three
                            // characters whatever the string's length. An operator string shorter
                            // than three characters throws here, and the catch below abandons the
                            // rest of the read.
                            cellRecord.b(Integer.parseInt(networkOperator.substring(0, 3)));
                            cellRecord.a(z[3]);
                            this.cellRecords.add(cellRecord);
                            final String string = cellRecord.a() + "";
                            this.cellRecordText = cellRecord.toString();
                            this.hasCdmaCell = true;
                        }
                    }
                    else {
                        // other location classes are read through reflection
                        final Class<? extends CellLocation> locationClass = currentLocation.getClass();
                        final Class<?>[] parameterTypes = new Class[0];
                        // Each getter is looked up by a name from z with no parameters. If a
                        // method is missing, getMethod throws and the catch leaves hasCdmaCell
                        // false.
                        final Method baseStationIdGetter = locationClass.getMethod(z[0], parameterTypes);
                        final Method systemIdGetter = locationClass.getMethod(z[5], parameterTypes);
                        final Method networkIdGetter = locationClass.getMethod(z[4], parameterTypes);
                        final Object[] noArgs = new Object[0];
                        this.baseStationId = (Integer)baseStationIdGetter.invoke(currentLocation, noArgs);
                        this.systemId = (Integer)systemIdGetter.invoke(currentLocation, noArgs);
                        this.networkId = (Integer)networkIdGetter.invoke(currentLocation, noArgs);
                        final Method latitudeGetter = locationClass.getMethod(z[2], parameterTypes);
                        final Method longitudeGetter = locationClass.getMethod(z[1], parameterTypes);
                        this.latitude = (Integer)latitudeGetter.invoke(currentLocation, noArgs);
                        this.longitude = (Integer)longitudeGetter.invoke(currentLocation, noArgs);
                        this.hasCdmaCell = true;
                    }
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Returns the list field itself, so callers also see records added by later reads.
     */
    public final ArrayList a() {
        return this.cellRecords;
    }
    
    public final int b() {
        if (!this.cellDataFresh) {
            this.readCellLocation();
        }
        return this.baseStationId;
    }
    
    /**
     * Unlike readCellLocation, this reads the location directly without resetting any fields. It
     * returns the record text only for a phone of type 2 with a CdmaCellLocation; every other
     * case, including any exception, returns null.
     */
    public final String c() {
        final CellLocation cellLocation = this.telephonyManager.getCellLocation();
        try {
            final String networkOperator;
            if ((networkOperator = this.telephonyManager.getNetworkOperator()).length() == 5) {
                this.mobileCountryCode = Integer.parseInt(networkOperator.substring(0, 3));
                this.mobileNetworkCode = Integer.parseInt(networkOperator.substring(3, networkOperator.length()));
            }
            if (this.telephonyManager.getPhoneType() == 2) {
                // The data is marked fresh before the location type is checked. A non-CDMA
                // location on a CDMA phone therefore also stops later getters from re-reading
                // until access$700 clears the flag.
                this.cellDataFresh = true;
                if (cellLocation instanceof CdmaCellLocation) {
                    if (cellLocation != null) {
                        this.latitude = ((CdmaCellLocation)cellLocation).getBaseStationLatitude() / 14400.0;
                        this.longitude = ((CdmaCellLocation)cellLocation).getBaseStationLongitude() / 14400.0;
                        this.systemId = ((CdmaCellLocation)cellLocation).getSystemId();
                        this.baseStationId = ((CdmaCellLocation)cellLocation).getBaseStationId();
                        this.networkId = ((CdmaCellLocation)cellLocation).getNetworkId();
                        final String s = this.systemId + "";
                        final String s2 = this.baseStationId + "";
                        final String s3 = this.networkId + "";
                        final a cellRecord;
                        (cellRecord = new a()).a(this.baseStationId);
                        cellRecord.d(this.networkId);
                        cellRecord.c(this.systemId);
                        cellRecord.b(Integer.parseInt(networkOperator.substring(0, 3)));
                        cellRecord.a(z[3]);
                        this.cellRecords.add(cellRecord);
                        final String string = cellRecord.a() + "";
                        this.cellRecordText = cellRecord.toString();
                        return this.cellRecordText;
                    }
                }
            }
        }
        catch (Exception ex) {}
        return null;
    }
    
    /**
     * Takes e()'s pairs of cell id and signal value, reads the area, country and network codes
     * through the lazy refresh, and emits one JSON object per pair.
     */
    public final JSONArray d() {
        JSONArray put = new JSONArray();
        final int[] neighborCellIds = this.e();
        if (!this.cellDataFresh) {
            this.readCellLocation();
        }
        // The area code is held as a double, so it is written to the JSON as a floating-point
        // value.
        final double lac = this.locationAreaCode;
        if (!this.cellDataFresh) {
            this.readCellLocation();
        }
        final int mobileCountryCode = this.mobileCountryCode;
        if (!this.cellDataFresh) {
            this.readCellLocation();
        }
        final int mobileNetworkCode = this.mobileNetworkCode;
        int[] array;
        // When e() returns zero or one value, there is no usable pair, so the serving cell is used
        // alone. It is paired with -60, which the conversion below maps to 0.
        if (neighborCellIds == null || neighborCellIds.length < 2) {
            array = new int[] { this.cellId, -60 };
        }
        else {
            array = neighborCellIds;
        }
        // Stepping by two and stopping after i = 4 caps the output at three cells: an eight-value
        // array yields entries for indices 0, 2 and 4 only.
        for (int i = 0; i < array.length && i <= 4; i += 2) {
            final int n2 = array[i + 1];
            // Values 0 to 31 map linearly onto -113 to -51; for example, 31 becomes 31 * 2 - 113 =
            // -51 and 10 becomes -93. Anything outside that range is written as 0.
            final int n3 = (n2 < 0 || n2 > 31) ? 0 : (n2 * 2 - 113);
            try {
                final JSONObject line;
                (line = new JSONObject()).put(z[6], array[i]);
                line.put(z[11], lac);
                line.put(z[8], mobileCountryCode);
                line.put(z[10], mobileNetworkCode);
                line.put(z[7], n3);
                line.put(z[9], 0);
                put.put(line);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        final String cdmaCell;
        // On a CDMA device, the entries built above are replaced by a one-element array holding
        // the record text from c(), parsed as JSON. If that parse fails, the array built above is
        // returned.
        if (this.f() && (cdmaCell = this.c()) != null) {
            try {
                final JSONObject jsonObject = new JSONObject(cdmaCell);
                put = new JSONArray().put(jsonObject);
            }
            catch (JSONException ex2) {}
        }
        return put;
    }
    
    /**
     * Returns a flat array that alternates cell id and signal value, serving cell first. An
     * unknown serving cell gives an empty array, and an empty neighbour list gives just the
     * serving cell id without a signal.
     */
    public final int[] e() {
        if (this.getCellId() == 0) {
            return new int[0];
        }
        final List<NeighboringCellInfo> neighboringCellInfo = this.telephonyManager.getNeighboringCellInfo();
        if (neighboringCellInfo == null || neighboringCellInfo.size() == 0) {
            return new int[] { this.getCellId() };
        }
        // The array is sized for every neighbour plus the serving pair. Neighbours with an id of
        // 65535 or below 1 are skipped and the array is trimmed to the filled length, so three
        // neighbours with one invalid id give 6 values, not 8.
        final int[] array = new int[neighboringCellInfo.size() * 2 + 2];
        int n = 0;
        array[n++] = this.getCellId();
        array[n++] = this.signalStrength;
        for (final NeighboringCellInfo neighboringCellInfo2 : neighboringCellInfo) {
            final int cid;
            if ((cid = neighboringCellInfo2.getCid()) > 0 && cid != 65535) {
                array[n++] = cid;
                array[n++] = neighboringCellInfo2.getRssi();
            }
        }
        final int[] array2 = new int[n];
        System.arraycopy(array, 0, array2, 0, n);
        return array2;
    }
    
    /**
     * True when the latest read found CDMA data; the cell is re-read first unless cellDataFresh is
     * set.
     */
    public final boolean f() {
        if (!this.cellDataFresh) {
            this.readCellLocation();
        }
        return this.hasCdmaCell;
    }
    
    public final boolean g() {
        if (!this.cellDataFresh) {
            this.readCellLocation();
        }
        return this.hasGsmCell;
    }
    
    /**
     * Always returns the same constant. When the device has a GSM cell but no CDMA cell, it first
     * calls e() and discards the result; that call still refreshes the cell data and queries the
     * neighbour list.
     */
    public final float h() {
        if (!this.f() && this.g()) {
            this.e();
        }
        return 1.0653532E9f;
    }
}
