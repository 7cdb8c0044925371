/*
 * Runs one permission request inside a headless fragment: setData has to be called before the
 * fragment is attached, because onCreate immediately reads the stored permissions. onCreate splits
 * the permissions into first-time and previously asked ones; first-time ones are only marked as
 * requested, and when every permission is first-time the system prompt is shown directly.
 * Otherwise a purpose dialog appears first, offering the system prompt or, for permanently denied
 * permissions, the app settings page. Each path ends by passing statuses to the listener's
 * onSuccess and removing the fragment.
 */
package com.priterex.permissionskit;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.priterex.permissionskit.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Headless fragment that runs one permission request in onCreate and removes itself once the
 * system result arrives or the purpose dialog is closed without asking the system.
 */
public class PermissionRequestFragment extends Fragment {

    /**
     * Set in onCreate from getActivity, so helpers that use it only work once the fragment is
     * attached.
     */
    private Context                    context;
    private IPermissionRequestListener m_listener;
    private Permission[]               m_permissions;
    private boolean                    m_showApplicationSettingsIfDeniedOrRestricted;
    private String                     m_purposeDescription;
    /**
     * Marks this fragment's own request so onRequestPermissionsResult can tell its result apart.
     */
    final int PERMISSIONS_REQUEST_CODE = 111;
    HashMap<String, Boolean> beforeRequestRationale = new HashMap<>(); HashMap<String, Boolean> afterRequestRationale = new HashMap<>();

    public PermissionRequestFragment() { }

    /**
     * Must run before onCreate; a null m_permissions there would make the loop in
     * handlePermissionsRequest throw.
     */
    public void setData(Permission[] permissions, String purposeDescription, boolean applicationSettings, IPermissionRequestListener listener) {
        m_permissions = permissions;
        m_purposeDescription = purposeDescription;
        m_showApplicationSettingsIfDeniedOrRestricted = applicationSettings;
        m_listener = listener;
    }
        
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        
        context = getActivity();

        handlePermissionsRequest();
    }

    private void handlePermissionsRequest() {

        ArrayList<Boolean> permenantlyDeniedList = new ArrayList<Boolean>();
        for (Permission permission : m_permissions) {
            String manifestPermission = PermissionUtility.toManifestPermission(permission);
            // First-time means no stored requested flag exists yet; the flag is stored right away,
            // so the next request treats this permission as a repeat.
            boolean isFirstTimeRequest = !PermissionUtility.isPermissionsRequestedEarlier(context, manifestPermission);
            // Permanently denied means asked before, not granted, and the system no longer offers a
            // rationale, so its prompt will not appear again.
            boolean isPermenantlyDenied = !isFirstTimeRequest && !shouldShowRequestPermissionRationale(manifestPermission)
                    && context.checkSelfPermission(manifestPermission) != PackageManager.PERMISSION_GRANTED;

            Logger.Default.debug("Should show request permission rationale!" + permission +" [isPermenantlyDenied!!!! : "+isPermenantlyDenied+"]" + " Is first time request: "+isFirstTimeRequest);
            if (isFirstTimeRequest) {
                PermissionUtility.setPermissionsAsRequested(getActivity(), manifestPermission);
            }
            else {
                // Only repeat requests enter the list, so its size counts previously asked
                // permissions and a true entry marks one the system will not prompt for again.
                permenantlyDeniedList.add(isPermenantlyDenied);
            }
        }

        // Example: with two permissions, one first-time and one asked before and still denied
        // without a rationale, the list is [true], so the purpose dialog is shown and may offer
        // Settings.
        if (permenantlyDeniedList.size() > 0) {
            presentPurposeMessage(permenantlyDeniedList);
        }
        else {
            handlePermissionsRequestInternal();
        }
    }

    private void presentPurposeMessage(ArrayList<Boolean> permenantlyDeniedList) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Settings replaces Ok only when some permission is permanently denied and the caller
        // enabled settings; otherwise Ok goes on to the system prompt.
        boolean needsToOpenSettings = needsToOpenSettings(permenantlyDeniedList);
        
        builder.setMessage(m_purposeDescription);

        // Set up the buttons
        if(needsToOpenSettings && m_showApplicationSettingsIfDeniedOrRestricted) {
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override 
                public void onClick(DialogInterface dialog, int which) {
                    openApplicationSettings();
                    // Statuses are read right after the settings screen is started, so they
                    // reflect the state before the user changes anything there.
                    reportCurrentStatusesAndRemove();
                }
            });
        }
        else {
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override 
                public void onClick(DialogInterface dialog, int which) {
                    handlePermissionsRequestInternal();
                }
            });
        }
        
        // Cancel, back and a touch outside still report through onSuccess with the current
        // statuses; there is no separate failure callback.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override 
                public void onClick(DialogInterface dialog, int which) {
                    reportCurrentStatusesAndRemove();
                }
            });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    reportCurrentStatusesAndRemove();
                }
            });

        builder.create().show();
    }
    
    private void openApplicationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's own details page in system settings.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
    
    /**
     * True as soon as any entry is true; an empty list gives false, though the only caller passes
     * a non-empty one.
     */
    private boolean needsToOpenSettings(ArrayList<Boolean> permenantlyDeniedList){
        boolean isOpenSettings = false;
        for(Boolean isDenied : permenantlyDeniedList) {
            if (isDenied) {
                isOpenSettings = true;
                break;
            }
        }

        return isOpenSettings;
    }

    private void handlePermissionsRequestInternal() {
        // The result returns through onRequestPermissionsResult carrying PERMISSIONS_REQUEST_CODE.
        requestPermissions(PermissionUtility.toManifestPermissions(m_permissions), PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Relay results to the listener that was passed when this fragment
        // is instantiated.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            reportPermissionStatusesToListener(m_permissions, getStatuses(m_permissions, permissions, grantResults));
        }

        // Commit the fragment removal
        final FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }
    
    private void reportCurrentStatusesAndRemove() {
        // Statuses here come from a fresh check of each permission instead of a system result.
        reportPermissionStatusesToListener(m_permissions, getStatuses());
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    private void reportPermissionStatusesToListener(Permission[] permissions, PermissionStatus[] statuses) {
        if(m_listener != null) {
            m_listener.onSuccess(permissions, statuses);
        }
    }

    /**
     * Stores, per manifest permission name, whether the system currently offers a rationale,
     * overwriting any earlier entry for the same name.
     */
    void updateRequestRationaleStatus(HashMap<String, Boolean> list, String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(permissions[i]);
            list.put(permissions[i], shouldShowRequestPermissionRationale);
        }
    }

    /**
     * Statuses pair with the requested permissions by index, on the assumption that grant results
     * follow the order of m_permissions; indexes past the end of grantResults, as with an empty
     * array from an interrupted request, stay Unknown.
     */
    private PermissionStatus[] getStatuses(Permission[] requestedPermissions, String[] manifestPermissions, int[] grantResults) {
        PermissionStatus[] statuses = new PermissionStatus[requestedPermissions.length];

        Logger.Default.error("TODO: Check once if permissions match the passed order or not here!");

        for(int i = 0; i < requestedPermissions.length; i++) {

            PermissionStatus rootPermissionStatus = PermissionStatus.Unknown;
            if(i < grantResults.length) {
                rootPermissionStatus = toPermissionStatusFromPermissionGrantResult(rootPermissionStatus, grantResults[i]);
            }

            statuses[i] = rootPermissionStatus;
        }

        return statuses;
    }

    /**
     * Any code other than granted or denied falls back to the given default status.
     */
    private static PermissionStatus toPermissionStatusFromPermissionGrantResult(PermissionStatus defaultStatus, int permissionGrantResult) {
        switch (permissionGrantResult) {
            case PackageManager.PERMISSION_GRANTED:
                return PermissionStatus.Authorized;
            case PackageManager.PERMISSION_DENIED:
                return PermissionStatus.Denied;
            default:
                return defaultStatus;
        }
    }

    private PermissionStatus[] getStatuses() {
        PermissionStatus[] statuses = new PermissionStatus[m_permissions.length];
        for(int i = 0; i < m_permissions.length; i++) {
            statuses[i] = PermissionUtility.getStatus(context, m_permissions[i]);
        }
        return statuses;
    }

}
