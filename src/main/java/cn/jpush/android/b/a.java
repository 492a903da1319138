package cn.jpush.android.b;

public final class a {
    private static final String z;
    private int a;
    private int b;
    private int c;
    private int d;
    private String e;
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
        return this.a;
    }

    public final void a(final int baseStationId) {
        this.a = baseStationId;
    }

    public final void a(final String radioType) {
        this.e = radioType;
    }

    public final int b() {
        return this.b;
    }

    public final void b(final int mcc) {
        this.b = mcc;
    }

    public final int c() {
        return this.c;
    }

    public final void c(final int systemId) {
        this.c = systemId;
    }

    public final int d() {
        return this.d;
    }

    public final void d(final int networkId) {
        this.d = networkId;
    }

    public final String e() {
        return this.e;
    }

    @Override
    public final String toString() {
        String format = "";
        try {
            format = String.format(z, this.a, this.b, this.d, this.c, this.e, this.f, this.g);
        }
        catch (Exception ex) {}
        return format;
    }
}
