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
    boolean o;
    int a_3;
    private int b;
    private int c;
    private String p;
    private boolean d;
    private boolean e;
    private int f;
    private ArrayList q;
    private double i;
    private double g;
    private int j;
    private int k;
    private int m;
    private int l;
    private PhoneStateListener h;
    private TelephonyManager n;
    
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
        this.q = new ArrayList();
        if (cn.jpush.android.c.a.c(context, z[13])) {
            this.h = new c(this);
            this.n = (TelephonyManager)context.getSystemService(z[12]);
            // 18 = cell location changes (16) | signal strength changes (2)
            this.n.listen(this.h, 18);
        }
    }
    
    static boolean access$700(final b instance, final boolean value) {
        instance.o = false;
        return false;
    }
    
    private int i() {
        if (!this.o) {
            this.j();
        }
        return this.c;
    }
    
    private void j() {
        this.e = false;
        this.d = false;
        this.c = 0;
        this.f = 0;
        this.j = 0;
        this.k = 0;
        CellLocation currentLocation;
        if ((currentLocation = this.n.getCellLocation()) != null) {
            if (this.n.getPhoneType() == 1 && currentLocation instanceof GsmCellLocation) {
                this.e = true;
                final int cid;
                if ((cid = ((GsmCellLocation)currentLocation).getCid()) > 0 && cid != 65535) {
                    this.c = cid;
                    this.f = ((GsmCellLocation)currentLocation).getLac();
                }
            }
            try {
                final String networkOperator;
                if ((networkOperator = this.n.getNetworkOperator()).length() == 5) {
                    this.j = Integer.parseInt(networkOperator.substring(0, 3));
                    this.k = Integer.parseInt(networkOperator.substring(3, networkOperator.length()));
                }
                if (this.n.getPhoneType() == 2) {
                    if (currentLocation instanceof CdmaCellLocation) {
                        if (currentLocation != null) {
                            // base station coordinates are reported in quarter seconds
                            this.g = ((CdmaCellLocation)currentLocation).getBaseStationLatitude() / 14400.0;
                            this.i = ((CdmaCellLocation)currentLocation).getBaseStationLongitude() / 14400.0;
                            this.m = ((CdmaCellLocation)currentLocation).getSystemId();
                            this.b = ((CdmaCellLocation)currentLocation).getBaseStationId();
                            this.l = ((CdmaCellLocation)currentLocation).getNetworkId();
                            final String s = this.m + "";
                            final String s2 = this.b + "";
                            final String s3 = this.l + "";
                            final a cellRecord;
                            (cellRecord = new a()).a(this.b);
                            cellRecord.d(this.l);
                            cellRecord.c(this.m);
                            cellRecord.b(Integer.parseInt(networkOperator.substring(0, 3)));
                            cellRecord.a(z[3]);
                            this.q.add(cellRecord);
                            final String string = cellRecord.a() + "";
                            this.p = cellRecord.toString();
                            this.d = true;
                        }
                    }
                    else {
                        // other location classes are read through reflection
                        final Class<? extends CellLocation> locationClass = currentLocation.getClass();
                        final Class<?>[] parameterTypes = new Class[0];
                        final Method baseStationIdGetter = locationClass.getMethod(z[0], parameterTypes);
                        final Method systemIdGetter = locationClass.getMethod(z[5], parameterTypes);
                        final Method networkIdGetter = locationClass.getMethod(z[4], parameterTypes);
                        final Object[] noArgs = new Object[0];
                        this.b = (Integer)baseStationIdGetter.invoke(currentLocation, noArgs);
                        this.m = (Integer)systemIdGetter.invoke(currentLocation, noArgs);
                        this.l = (Integer)networkIdGetter.invoke(currentLocation, noArgs);
                        final Method latitudeGetter = locationClass.getMethod(z[2], parameterTypes);
                        final Method longitudeGetter = locationClass.getMethod(z[1], parameterTypes);
                        this.g = (Integer)latitudeGetter.invoke(currentLocation, noArgs);
                        this.i = (Integer)longitudeGetter.invoke(currentLocation, noArgs);
                        this.d = true;
                    }
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    public final ArrayList a() {
        return this.q;
    }
    
    public final int b() {
        if (!this.o) {
            this.j();
        }
        return this.b;
    }
    
    public final String c() {
        final CellLocation cellLocation = this.n.getCellLocation();
        try {
            final String networkOperator;
            if ((networkOperator = this.n.getNetworkOperator()).length() == 5) {
                this.j = Integer.parseInt(networkOperator.substring(0, 3));
                this.k = Integer.parseInt(networkOperator.substring(3, networkOperator.length()));
            }
            if (this.n.getPhoneType() == 2) {
                this.o = true;
                if (cellLocation instanceof CdmaCellLocation) {
                    if (cellLocation != null) {
                        this.g = ((CdmaCellLocation)cellLocation).getBaseStationLatitude() / 14400.0;
                        this.i = ((CdmaCellLocation)cellLocation).getBaseStationLongitude() / 14400.0;
                        this.m = ((CdmaCellLocation)cellLocation).getSystemId();
                        this.b = ((CdmaCellLocation)cellLocation).getBaseStationId();
                        this.l = ((CdmaCellLocation)cellLocation).getNetworkId();
                        final String s = this.m + "";
                        final String s2 = this.b + "";
                        final String s3 = this.l + "";
                        final a cellRecord;
                        (cellRecord = new a()).a(this.b);
                        cellRecord.d(this.l);
                        cellRecord.c(this.m);
                        cellRecord.b(Integer.parseInt(networkOperator.substring(0, 3)));
                        cellRecord.a(z[3]);
                        this.q.add(cellRecord);
                        final String string = cellRecord.a() + "";
                        this.p = cellRecord.toString();
                        return this.p;
                    }
                }
            }
        }
        catch (Exception ex) {}
        return null;
    }
    
    public final JSONArray d() {
        JSONArray put = new JSONArray();
        final int[] neighborCellIds = this.e();
        if (!this.o) {
            this.j();
        }
        final double lac = this.f;
        if (!this.o) {
            this.j();
        }
        final int mobileCountryCode = this.j;
        if (!this.o) {
            this.j();
        }
        final int mobileNetworkCode = this.k;
        int[] array;
        if (neighborCellIds == null || neighborCellIds.length < 2) {
            array = new int[] { this.c, -60 };
        }
        else {
            array = neighborCellIds;
        }
        for (int i = 0; i < array.length && i <= 4; i += 2) {
            final int n2 = array[i + 1];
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
        if (this.f() && (cdmaCell = this.c()) != null) {
            try {
                final JSONObject jsonObject = new JSONObject(cdmaCell);
                put = new JSONArray().put(jsonObject);
            }
            catch (JSONException ex2) {}
        }
        return put;
    }
    
    public final int[] e() {
        if (this.i() == 0) {
            return new int[0];
        }
        final List<NeighboringCellInfo> neighboringCellInfo = this.n.getNeighboringCellInfo();
        if (neighboringCellInfo == null || neighboringCellInfo.size() == 0) {
            return new int[] { this.i() };
        }
        final int[] array = new int[neighboringCellInfo.size() * 2 + 2];
        int n = 0;
        array[n++] = this.i();
        array[n++] = this.a_3;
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
    
    public final boolean f() {
        if (!this.o) {
            this.j();
        }
        return this.d;
    }
    
    public final boolean g() {
        if (!this.o) {
            this.j();
        }
        return this.e;
    }
    
    public final float h() {
        if (!this.f() && this.g()) {
            this.e();
        }
        return 1.0653532E9f;
    }
}
