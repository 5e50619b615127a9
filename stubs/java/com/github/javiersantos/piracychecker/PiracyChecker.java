/*
 * Stand-in for the PiracyChecker library, its installed-app check: start() looks each app up in
 * the PackageManager; when one is installed, a dialog that can't be cancelled names it, and its
 * button finishes the activity. The check stays in force: nothing here passes it.
 */
package com.github.javiersantos.piracychecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.github.javiersantos.piracychecker.enums.PirateApp;

import java.util.ArrayList;
import java.util.List;

public class PiracyChecker {
    private final Context context;
    private final List<PirateApp> apps = new ArrayList<>();

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker addAppToCheck(PirateApp app) {
        apps.add(app);
        return this;
    }

    public void start() {
        for (PirateApp app : apps) {
            try {
                context.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                continue;
            }
            new AlertDialog.Builder(context)
                .setTitle("Not allowed")
                .setMessage(String.format("Uninstall %s (%s) to use this app.", app.getName(), app.getPackageName()))
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                })
                .show();
            return;
        }
    }
}
