// Stands in for androidx.core.app.ShareCompat.IntentBuilder under its obfuscated name: the fields the callers read, with the real builder's intent.
package d.i.e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ShareCompat;

import java.util.ArrayList;

public final class p {

    /** mContext */
    public final Context a;
    /** mIntent: ACTION_SEND with the calling package and activity, as ShareCompat makes it. */
    public final Intent b;
    /** mToAddresses, mCcAddresses, mBccAddresses */
    public ArrayList<String> c;
    public ArrayList<String> d;
    public ArrayList<String> e;

    public p(Activity activity) {
        this.a = activity;
        this.b = ShareCompat.IntentBuilder.from(activity).getIntent();
    }

    /** combineArrayExtra: the given addresses go before those the extra already holds. */
    public void a(String extra, ArrayList<String> add) {
        String[] current = b.getStringArrayExtra(extra);
        ArrayList<String> all = new ArrayList<>(add);
        if (current != null) {
            for (String s : current) {
                all.add(s);
            }
        }
        b.putExtra(extra, all.toArray(new String[0]));
    }
}
