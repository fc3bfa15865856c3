// Stand-in for the Zopim chat screen (not served): an empty screen, no chat service behind it.
package com.zopim.android.sdk.prechat;

import android.app.Activity;

public class ZopimChatActivity extends Activity {
}
