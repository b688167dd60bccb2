// Stands in for kotlin.jvm.internal.Intrinsics under its obfuscated name: hands on to the real checks.
package k.k.b;

import kotlin.jvm.internal.Intrinsics;

public final class d_2 {

    private d_2() {
    }

    /** areEqual */
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    /** checkNotNullExpressionValue */
    public static void c(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** checkNotNullParameter */
    public static void d(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }
}
