/*
 * Hosts the mask panel, which has two tabbed category pages, a cancel button that acts as Back,
 * and a loading view. Each time the view is created it starts LoadMaskTask, a MaskInstallTask. If
 * the mask directory has fewer entries than MaskDirectory.minCount, the task copies masks_v1.zip
 * from the assets into the files directory and unzips it into the mask directory. A successful
 * result sets installed, which the child MaskListFragment pages read on resume. Pages that are
 * already resumed load through the event LoadMaskTask posts instead.
 */
package com.velvoto.estel.ui.video.mask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.ui.base.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class MaskTabFragment extends BaseFragment {
    /**
     * Found in onViewCreated before the install task starts; LoadMaskTask shows it in onPreExecute
     * and hides it when the task finishes.
     */
    View loadingView;
    /** Set once an install succeeded; pages that resume later load from it. */
    boolean installed;
    private MaskPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_face_mask, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        loadingView = view.findViewById(R.id.loading);
        SmartTabLayout tabLayout = (SmartTabLayout) view.findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // Kept across view recreation. Built on the child fragment manager, so each page's
        // getParentFragment returns this fragment.
        if (pagerAdapter == null) {
            pagerAdapter = new MaskPagerAdapter(getChildFragmentManager());
        }
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        view.findViewById(R.id.cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
        // Runs on every view creation; when the masks are already unpacked, the task returns true
        // without copying, and the pages are told to load.
        AppUtils.executeAsyncTask(new LoadMaskTask(this), new Void[]{});
    }

    static class MaskInstallTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Deletes any earlier copy, then streams the asset into saveDir. On any exception it
         * deletes the partial file and returns null.
         */
        private static File copyAssetZip(File saveDir) {
            File file = new File(saveDir, "masks_v1.zip");

            Source source = null;
            BufferedSink bufferedSink = null;
            try {
                FileUtils.deleteFile(file);

                source = Okio.source(App.getContext()
                                             .getAssets()
                                             .open("masks_v1.zip"));
                bufferedSink = Okio.buffer(Okio.sink(file));
                bufferedSink.writeAll(source);
                // Closing inside the try flushes the buffered sink, so a failed flush is caught
                // and turned into null. The quiet closes in finally cover the paths where an
                // exception skipped these lines.
                source.close();
                bufferedSink.close();
            } catch (Exception e) {
                FileUtils.deleteFile(file);
                e.printStackTrace();

                return null;
            } finally {
                FileUtils.closeQuietly(source);
                FileUtils.closeQuietly(bufferedSink);
            }

            return file;
        }

        /**
         * Writes each entry under outDir and creates folders for directory entries. Returns false
         * at the first exception. The zip is deleted in finally whatever happens, so every install
         * copies it again.
         */
        private static boolean unzip(File zipFile, File outDir) {

            ZipInputStream zis = null;
            FileOutputStream fos = null;

            try {
                zis = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry entry = zis.getNextEntry();
                // One 8192-byte buffer is reused for every entry, and each entry is read until
                // read reports its end.
                byte[] buffer = new byte[8192];

                while (entry != null) {
                    String filename = entry.getName();
                    File outFile = new File(outDir, filename);

                    if (entry.isDirectory()) {
                        outFile.mkdirs();
                        entry = zis.getNextEntry();
                        continue;
                    }

                    fos = new FileOutputStream(outFile);

                    int count;
                    while ((count = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                    // Closed per entry because fos is reassigned for the next file; the finally
                    // only catches a stream left open by an exception.
                    fos.close();
                    entry = zis.getNextEntry();
                }

                zis.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                FileUtils.closeQuietly(fos);
                FileUtils.closeQuietly(zis);
                FileUtils.deleteFile(zipFile);
            }

            return true;
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Returning false here makes LoadMaskTask hide the loading view and show the error
            // toast.
            File maskDirectory = MaskDirectory.getMaskDirectory();
            if (maskDirectory == null || !maskDirectory.exists()) {
                return false;
            }

            // Unpack the bundled masks when fewer entries than categories are present
            String[] childDirs = maskDirectory.list();
            // The count includes .nomedia. With minCount 2, a folder holding only .nomedia (1
            // entry) triggers the install, while .nomedia plus one category folder (2 entries) is
            // treated as installed.
            if (childDirs.length < MaskDirectory.minCount) {
                File filesDir = FileUtils.getFilesDirectory(App.getContext(), false);

                File zipFile = MaskInstallTask.copyAssetZip(filesDir);
                if (zipFile == null || !zipFile.exists()) {
                    return false;
                }

                boolean unzip = MaskInstallTask.unzip(zipFile, maskDirectory);
                if (!unzip) {
                    // Deleting the whole directory after a failed unzip drops partly written
                    // categories, and the next run recreates the folder and installs again.
                    FileUtils.deleteRecursively(maskDirectory);
                }

                return unzip;
            }

            return true;
        }
    }

    /**
     * Two fixed pages. Position 1 opens the cartoon folder and every other position falls back to
     * animal, the same names MaskDirectory counts.
     */
    private final class MaskPagerAdapter extends FragmentPagerAdapter {

        public MaskPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragmentItem;
            switch (position) {
                case 1:
                    fragmentItem = MaskListFragment.newInstance("cartoon");
                    break;
                case 0:
                default:
                    fragmentItem = MaskListFragment.newInstance("animal");
                    break;
            }

            return fragmentItem;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same positions as getItem, and any position other than 0 or 1 gets
            // an empty title.
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.mask_animal_title);
                    break;
                case 1:
                    title = getString(R.string.mask_cartoon_title);
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }
    }
}
