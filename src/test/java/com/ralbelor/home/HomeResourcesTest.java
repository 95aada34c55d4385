/*
 * Robolectric test of resource downloads after sign-in. It stores by hand a resource the server
 * lacks, runs the DownloadService the sign-in started, and waits until nothing is pending. It then
 * checks ResourceStatusActivity's grouped list, each file's status and the progress count, and
 * opens an image in the viewer.
 */
package com.ralbelor.home;

import static com.ralbelor.AppTestSupport.*;
import static com.ralbelor.home.HomeSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.ResourceStatusActivity;
import com.ralbelor.activity.ResourceViewerActivity;
import com.ralbelor.db.model.Resource;
import com.ralbelor.db.model.Upload;
import com.ralbelor.service.DownloadService;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.IOUtil;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** After sign-in the resources of the login reply are downloaded and listed; one the server lacks shows as an error. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeSupport.PostingWebView.class)
public class HomeResourcesTest {
    @Test
    public void resourcesAreDownloadedListedAndOpened() throws Exception {
        HomeActivity home = signInHome("alice", "alice-pass-1");
        assertTrue(home.findViewById(R.id.imgDownload).isShown());
        // A resource whose URL the server does not have; saved as pending, it must end up listed
        // with an error.
        String missing = ActivityUtil.getCustomerUrl(RuntimeEnvironment.getApplication()) + "files/resources/missing.pdf";
        new Resource(Upload.Status.WRITING, 0, "", 0, new Date(), new Date(0), IOUtil.createNameFromURL(missing),
                "missing.pdf", missing, "alice", "PDF").save();

        // peek leaves the start recorded; Robolectric does not run services itself, so the test
        // builds this one and sends it a start command.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        waitFor("the downloads", () -> Resource.getPendingResources("alice").isEmpty());
        // The user's first stored resource is the welcome text, and its downloaded file must start
        // with the expected greeting.
        String welcome = Resource.getByUsername("alice").get(0).url;
        assertTrue(new String(Files.readAllBytes(IOUtil.getResourceFileByUrl(welcome).toPath())).startsWith("Welcome to Riverside Clinic."));

        // setup() takes the status screen through create, start and resume so its list is filled.
        ActivityController<ResourceStatusActivity> screen = Robolectric.buildActivity(ResourceStatusActivity.class).setup();
        ResourceStatusActivity status = screen.get();
        ListView list = status.findViewById(R.id.resource_listview);
        // Category headers come first, each followed by its files with their status; the resource
        // that could not be fetched sits under "Not Download" as "error delay".
        assertEquals(List.of("Pending|", "PDF|", "Image|", "care-chart.png|finished|", "Video|", "Audio|", "Other|",
                "checklist.txt|finished|", "welcome.txt|finished|", "Not Download|", "missing.pdf|error delay|"), rows(list));
        // Three of the four resources download and the missing one fails, giving "3 of 4".
        waitFor("the progress", () -> text(status.findViewById(R.id.resource_progress_number)).equals("3 of 4 files downloaded|"));

        clickRow(list, "care-chart.png");
        Activity viewer = next(status);
        assertTrue(viewer instanceof ResourceViewerActivity);
        assertTrue(viewer.findViewById(R.id.resourceViewer_imageView).isShown());
        // Destroys the status screen built by the controller once the checks are done.
        screen.destroy();
    }
}
