// Stands in for okhttp3.internal.connection.RealCall (OkHttp 4) under its obfuscated name: the call that l.d0 hands out.
package l.n0.g;

import l.f_2;
import okhttp3.Call;

public final class e_2 extends f_2 {

    public e_2(Call call) {
        super(call);
    }
}
