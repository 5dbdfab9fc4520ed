/*
 * Builds an immutable Screen value from a module type, kind and item id, and opening a screen only
 * writes a debug log line naming the calling fragment's class, the module type and the kind.
 * resolve and open do the work: getScreen and buildPath delegate to resolve, and applyScreen and
 * navigate delegate to open, so each name gives the same result.
 */
package com.tapcrowd.app.utils;

import androidx.fragment.app.Fragment;

/** The screen to show (module type, kind, item id); opening one logs it. */
public class Navigator {

    public static class Screen {
        public final String moduleTypeId;
        public final String kind;
        public final String itemId;

        Screen(String moduleTypeId, String kind, String itemId) {
            this.moduleTypeId = moduleTypeId;
            this.kind = kind;
            this.itemId = itemId;
        }
    }

    public static Screen resolve(String moduleTypeId, String kind, String itemId) {
        return new Screen(moduleTypeId, kind, itemId);
    }

    public static Screen getScreen(String moduleTypeId, String kind, String itemId) {
        return resolve(moduleTypeId, kind, itemId);
    }

    public static void open(Fragment fragment, Screen screen) {
        // The item id is carried in the Screen but is not part of the logged text.
        AppUtils.Logger.debug("Navigator", fragment.getClass().getSimpleName() + " shows module " + screen.moduleTypeId + " " + screen.kind);
    }

    public static void applyScreen(Fragment fragment, Screen screen) {
        open(fragment, screen);
    }

    public static Screen buildPath(String moduleTypeId, String kind, String itemId) {
        return resolve(moduleTypeId, kind, itemId);
    }

    public static void navigate(Fragment fragment, Screen screen) {
        open(fragment, screen);
    }
}
