/*
 * Shows the Material 3 pages over the home pager: on the contacts tab (1) an M3ContactsPage is
 * laid over the pager in the pager's parent and refreshed from the tab's native page, whose entry
 * rows it takes over; on any other tab it is hidden. destroy removes it again.
 */
package com.norvivik;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class M3PageHost {
    static final int CONTACTS_TAB = 1;

    private final Activity activity;
    private final View pager;
    private M3ContactsPage contacts;

    M3PageHost(Activity activity, View pager) {
        this.activity = activity;
        this.pager = pager;
    }

    void show(int tab) {
        if (tab != CONTACTS_TAB) {
            if (contacts != null) contacts.setVisibility(View.GONE);
            return;
        }
        if (pager == null || !(pager.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) pager.getParent();
        if (contacts == null) {
            contacts = new M3ContactsPage(activity, contactsTitle());
            parent.addView(contacts, parent.indexOfChild(pager) + 1, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        View nativePage = pager instanceof ViewGroup && ((ViewGroup) pager).getChildCount() > tab
                ? ((ViewGroup) pager).getChildAt(tab) : pager;
        contacts.refresh(nativePage);
        contacts.setVisibility(View.VISIBLE);
    }

    void destroy() {
        if (contacts != null && contacts.getParent() instanceof ViewGroup) {
            ((ViewGroup) contacts.getParent()).removeView(contacts);
        }
        contacts = null;
    }

    private String contactsTitle() {
        String lang = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        if ("zh".equals(lang)) return "通讯录";
        if ("ja".equals(lang)) return "連絡先";
        return "Contacts";
    }
}
