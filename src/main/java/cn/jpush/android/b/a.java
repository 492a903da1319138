/*
 * Holds one cell record (base station id, country code, system and network ids, and a radio type
 * label) that b fills through the setters in its CDMA branches and renders with toString, whose
 * text b.d parses back as a JSON object.
 */
package cn.jpush.android.b;

public final class a {
    /**
     * Format pattern for toString, built once by the static block below.
     */
    private static final String z;
    private int baseStationId;
    private int mobileCountryCode;
    private int systemId;
    private int networkId;
    private String radioType;
    private double f;
    private double g;

    static {
        final char[] array = "".toCharArray();
        final int length = array.length;
        int n = 0;
        // XOR-decodes the string with a five-value rotating key
        do {
            array[n] = (char)(array[n] ^ ((n % 5 != 0) ? ((n % 5 != 1) ? ((n % 5 != 2) ? ((n % 5 != 3) ? 32 : 37) : 77) : 106) : 118));
            ++n;
        } while (length > n);
        z = new String(array).intern();
    }

    public final int a() {
        return this.baseStationId;
    }

    public final void a(final int baseStationId) {
        this.baseStationId = baseStationId;
    }

    public final void a(final String radioType) {
        this.radioType = radioType;
    }

    public final int b() {
        return this.mobileCountryCode;
    }

    public final void b(final int mcc) {
        this.mobileCountryCode = mcc;
    }

    public final int c() {
        return this.systemId;
    }

    public final void c(final int systemId) {
        this.systemId = systemId;
    }

    public final int d() {
        return this.networkId;
    }

    public final void d(final int networkId) {
        this.networkId = networkId;
    }

    public final String e() {
        return this.radioType;
    }

    @Override
    public final String toString() {
        // Any formatting failure, such as a pattern that does not fit the seven arguments, is
        // swallowed, so the method returns "" instead of throwing.
        String format = "";
        try {
            format = String.format(z, this.baseStationId, this.mobileCountryCode, this.networkId, this.systemId, this.radioType, this.f, this.g);
        }
        catch (Exception ex) {}
        return format;
    }
}
