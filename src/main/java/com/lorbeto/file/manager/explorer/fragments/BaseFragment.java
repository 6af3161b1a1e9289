/*
 * Common parent fragment whose onDestroy registers the instance with the RefWatcher from FileApp,
 * and skips that step when FileApp returns no watcher; subclasses that override onDestroy must
 * call super for it to run.
 */
package com.lorbeto.file.manager.explorer.fragments;

import android.support.v4.app.Fragment;

import com.lorbeto.file.manager.explorer.FileApp;
import com.squareup.leakcanary.RefWatcher;

public class BaseFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Let LeakCanary check that this fragment gets garbage collected
        RefWatcher refWatcher = FileApp.getRefWatcher();
        if (refWatcher!=null) {
            refWatcher.watch(this);
        }
    }

}
