// Stands in for okhttp3.Callback (OkHttp 4) under its obfuscated name: a real Callback whose methods carry the short names.
package l;

import java.io.IOException;

import l.n0.g.e_2;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public interface g_2 extends Callback {

    /** onResponse */
    void a(f_2 call, i0 response) throws IOException;

    /** onFailure */
    void b(f_2 call, IOException e);

    @Override
    default void onResponse(Call call, Response response) throws IOException {
        a(new e_2(call), new i0(response));
    }

    @Override
    default void onFailure(Call call, IOException e) {
        b(new e_2(call), e);
    }
}
