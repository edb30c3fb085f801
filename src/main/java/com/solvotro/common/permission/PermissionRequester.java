/*
 * Requests Android runtime permissions in groups and reports a single granted-or-denied outcome.
 * request checks every permission first and calls onGranted at once, on the caller's thread, when
 * all of them are held. Otherwise it attaches a RequestFragment with no UI, which asks the system
 * and turns the answer into one callback. The public methods only choose which permission group to
 * pass.
 */
package com.solvotro.common.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 运行时权限申请：已有权限直接 onGranted，否则向系统申请，结果回调
 */
public class PermissionRequester {

    public static void requestStoragePermission(Activity activity, PermissionCallback callback) {
        request(activity, callback, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestLocationPermission(Activity activity, PermissionCallback callback) {
        request(activity, callback, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void requestPhoneState(Activity activity, PermissionCallback callback) {
        request(activity, callback, Manifest.permission.READ_PHONE_STATE);
    }

    private static void request(Activity activity, PermissionCallback callback, String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // One missing permission makes the whole group count as not granted.
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
            return;
        }
        // The activity must be a FragmentActivity, because it is cast to one to add the fragment.
        // The fields are set before commitNow because the fragment's onCreate reads them during
        // that commit.
        RequestFragment fragment = new RequestFragment();
        fragment.callback = callback;
        fragment.permissions = permissions;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, "permission").commitNow();
    }

    public static class RequestFragment extends Fragment {
        private PermissionCallback callback;
        private String[] permissions;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // These fields are not saved. A fragment that the fragment manager re-creates by
            // itself therefore has none, and it removes itself without asking.
            if (permissions == null) {
                requireFragmentManager().beginTransaction().remove(this).commit();
                return;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // An empty result array counts as denied. One refusal among several also gives
            // onDenied, for example fine location refused while coarse location is allowed.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            requireFragmentManager().beginTransaction().remove(this).commit();
            if (granted) {
                callback.onGranted();
            } else {
                callback.onDenied();
            }
        }
    }

    public static void requestLocationAndStoragePermission(Activity activity, PermissionCallback callback) {
        request(activity, callback, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
