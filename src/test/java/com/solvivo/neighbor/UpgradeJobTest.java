/*
 * Robolectric tests of the upgrade path. When the server reports a newer version, the new-user
 * guide leads on to UpgradeDialog, whose offer opens UpgradeDownload. A finished download opens
 * UpgradeInstall, which hands the saved neighbor.apk to the package installer. A refused download
 * shows a toast and starts nothing, and a reply without a length is still saved in full.
 * throughTheGuide and download do the shared launching and waiting.
 */
package com.solvivo.neighbor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.solvivo.util.common.HttpClientUtils;
import com.solvivo.util.entity.Upgrade;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.BasicHttpEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {
    @Before
    public void setUp() {
        AppDriver.prepare();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        List<Intent> opened = throughTheGuide();
        // With a newer version on offer, the last screen the guide starts is the upgrade dialog,
        // not the tabs.
        assertEquals(UpgradeDialog.class.getName(), opened.get(opened.size() - 1).getComponent().getClassName());
        AppDriver.start(opened.get(opened.size() - 1));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1，是否现在升级？", shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UpgradeDownload download = AppDriver.open(UpgradeDownload.class);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // The download runs off the main thread, so the test polls up to 200 times at 20 ms, about
        // 4 s, settling each time until the screen finishes.
        for (int i = 0; i < 200 && !download.isFinishing(); i++) {
            Thread.sleep(20);
            AppDriver.settle();
        }
        UpgradeInstall install = AppDriver.open(UpgradeInstall.class);
        // The first started intent is the installer's view of the saved file.
        Intent installer = AppDriver.started().get(0);
        File apk = new File(install.getFilesDir(), "neighbor.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The saved file must match, byte for byte, the Neighbor_1.1.apk read from disk.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server-files/Neighbor_1.1.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aDownloadTheServerRefusesIsReportedAndNothingIsInstalled() throws Exception {
        // The server refuses this address, so the download screen shows a toast and hands nothing
        // to the installer.
        download("http://client.download.example/Neighbor_9.9.apk");
        assertEquals("抱歉，下载失败， 请稍后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.started().isEmpty());
    }

    @Test
    public void aDownloadOfUnstatedLengthIsSavedWholeAndInstalled() throws Exception {
        // Marks every reply's length as unknown (-1), so the download must read until the stream
        // ends.
        HttpResponseInterceptor unsized = (response, context) -> ((BasicHttpEntity) response.getEntity()).setContentLength(-1);
        HttpClientUtils.getHttpClient().addResponseInterceptor(unsized);
        try {
            download("http://client.download.example/Neighbor_1.1.apk");
        } finally {
            // Removed in finally because the HTTP client is shared, so the interceptor would
            // otherwise reach later tests.
            HttpClientUtils.getHttpClient().removeResponseInterceptorByClass(unsized.getClass());
        }
        UpgradeInstall install = AppDriver.open(UpgradeInstall.class);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server-files/Neighbor_1.1.apk").toPath()),
                Files.readAllBytes(new File(install.getFilesDir(), "neighbor.apk").toPath()));
    }

    @Test
    public void theSameVersionAsTheAppsOpensNothing() {
        // Sets the installed version to 1.1, the one on offer, and then reruns the application's
        // onCreate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1";
        RuntimeEnvironment.getApplication().onCreate();
        List<Intent> opened = throughTheGuide();
        // With equal versions, the guide ends at the tab host and no upgrade dialog opens.
        assertEquals(NeighborTabActivity.class.getName(), opened.get(opened.size() - 1).getComponent().getClassName());
    }

    /** Opens the download screen for the version at this address and waits until it closes. */
    private static void download(String url) throws InterruptedException {
        Upgrade upgrade = new Upgrade();
        // Only newversion, isupdate and url are set; this is the Upgrade extra the download screen
        // reads.
        upgrade.newversion = "1.1";
        upgrade.isupdate = "0";
        upgrade.url = url;
        Activity download = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), UpgradeDownload.class)
                .putExtra("upgrade", upgrade));
        // The same wait as above: at most 200 polls of 20 ms, stopping early once the screen
        // finishes.
        for (int i = 0; i < 200 && !download.isFinishing(); i++) {
            Thread.sleep(20);
            AppDriver.settle();
        }
    }

    /** A new phone starts the app and the user taps through the new-user guide to the main tabs. */
    private static List<Intent> throughTheGuide() {
        AppDriver.launch();
        Activity guide = AppDriver.open(NewUserActivity.class);
        // Four taps close the guide, so the returned list ends with whatever the guide opened
        // next.
        for (int tap = 0; tap < 4; tap++) {
            guide.findViewById(R.id.ImageView_Splash).performClick();
        }
        return AppDriver.started();
    }
}
