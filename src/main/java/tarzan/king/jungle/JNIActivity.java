/*
 * Creates the activity through TfActivity's two-argument onCreate, passing saved state and the
 * package name string.
 */
package tarzan.king.jungle;

import android.os.Bundle;

import com.alnetia.tf.TfActivity;

public class JNIActivity extends TfActivity
{
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle, "tarzan.king.jungle");
    }
}
