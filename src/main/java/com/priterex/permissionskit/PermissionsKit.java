/*
 * Checks permissions and either answers at once or hands the request to a
 * PermissionRequestFragment that reports later. The constructor replaces the shared Logger.Default
 * that the other classes log through. request calls onSuccess with every status Authorized when
 * nothing needs asking; otherwise it adds the fragment on the UI thread.
 */
package com.priterex.permissionskit;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;

import com.priterex.permissionskit.common.Logger;

public class PermissionsKit {
    
    /**
     * Must be an Activity whenever a request needs the fragment, because the launch casts it.
     */
    private Context context;
    
    
    public PermissionsKit(Context context) {
        this.context = context;
        Logger.Default = new Logger("Permissions Kit");
    }
    
    public void request(Permission[] permissions, String purposeDescription, boolean applicationSettings, IPermissionRequestListener listener) {

        // Null entries are skipped in this check but still passed on in the arrays given to the
        // fragment or listener.
        for (Permission permission : permissions) {
            if (permission != null && getStatus(permission) != PermissionStatus.Authorized) {
                launchPermissionRequestFragment(listener, permissions, purposeDescription, applicationSettings);
                return;
            }
        }
        
        // Reached only when every non-null entry is already Authorized; an empty array gives empty
        // arrays to onSuccess.
        reportPermissionStatusesToListener(listener, permissions, getSuccessStatuses(permissions));
    }

    private void launchPermissionRequestFragment(IPermissionRequestListener listener, Permission[] permissions, String purposeDescription, boolean applicationSettings) {

        //Launch request permissions fragment.
        final PermissionRequestFragment requestFragment = new PermissionRequestFragment();
        requestFragment.setData(permissions, purposeDescription, applicationSettings, listener);

        Activity context = (Activity)this.context;
        // The transaction runs later on the UI thread, so request can return before the fragment
        // starts its prompt.
        context.runOnUiThread(() -> {
            FragmentTransaction transaction = context.getFragmentManager().beginTransaction();
            // Container id 0 adds the fragment without attaching it to any view.
            transaction.add(0, requestFragment);
            transaction.commit();
        });
    }

    public PermissionStatus getStatus(Permission rootPermission) {
        return PermissionUtility.getStatus(context, rootPermission);
    }

    private PermissionStatus[] getSuccessStatuses(Permission[] rootPermissions) {

        PermissionStatus[] statuses = new PermissionStatus[rootPermissions.length];
        for(int i = 0; i < rootPermissions.length; i++) {
            statuses[i] = PermissionStatus.Authorized;
        }
        return statuses;
    }
    
    private void reportPermissionStatusesToListener(IPermissionRequestListener listener, Permission[] permissions, PermissionStatus[] statuses) {
        if(listener != null) {
            listener.onSuccess(permissions, statuses);
        }
    }
}
