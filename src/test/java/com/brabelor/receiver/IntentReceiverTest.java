/*
 * Checks that the manifest routes package-added broadcasts to IntentReceiver, and that the
 * receiver acts only on packages named in the "PackageList" preferences the packadd command
 * writes. A listed package sets both packageName and mPm; an unlisted one leaves mPm null, and a
 * broadcast with no package data leaves packageName null.
 */
package com.brabelor.receiver;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest {

    @Test
    public void packageAddedBroadcastIsMatchedAgainstTheStoredList() {
        Context context = RuntimeEnvironment.getApplication();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.a"));
        // Only the first resolved receiver is checked, and it must be IntentReceiver.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(added, 0);
        assertEquals(IntentReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // As the packadd command stores it.
        context.getSharedPreferences("PackageList", 0).edit().putInt("PL_size", 2)
                .putString("PN_0", "com.b").putString("PN_1", "com.a").commit();
        // The match sits at index 1, so the lookup must scan past PN_0 rather than read only the
        // first entry.
        IntentReceiver receiver = new IntentReceiver();
        receiver.onReceive(context, added);
        assertEquals("com.a", receiver.packageName);
        assertNotNull(receiver.mPm);

        IntentReceiver other = new IntentReceiver();
        other.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.c")));
        assertNull(other.mPm);
        IntentReceiver noData = new IntentReceiver();
        noData.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED));
        assertNull(noData.packageName);
    }
}
