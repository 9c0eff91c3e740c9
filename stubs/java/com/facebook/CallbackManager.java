// Stand-in for the Facebook SDK's CallbackManager: sign-in reports at once, so no activity result is used.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Always false here, unlike the SDK's manager, which passes the activity result to the
            // registered login callback.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
